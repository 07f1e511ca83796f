/*
 * Loads the url extra into the layout's WebView and finishes on back. No WebSettings are changed,
 * so the page runs with WebView's defaults.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.umeng.analytics.MobclickAgent;

/**
 * Shows the page at the "url" extra (a settlement report, a notice) in a WebView. It runs outside
 * the tab groups (TabGroupActivity starts it as a screen of its own).
 */
public class HtmlActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_html);
		ImageButton btnBack = (ImageButton) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The WebView is looked up once. The loaded page lives only as long as this activity.
		WebView webView = (WebView) this.findViewById(R.id.webview);
		// Links and redirects of the page stay in this WebView.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(this.getIntent().getStringExtra("url"));
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
