/*
 * Fills a read-only detail page from string extras of the starting intent, one TextView per field,
 * and finishes on back. Nothing is fetched here. A missing extra makes getStringExtra return null.
 * In the quantity line that null is concatenated as text, so quantity "3" with no unit extra reads
 * "3null".
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

/**
 * Shows one complaint of the complaint query's results, from the fields OrderQueryResultActivity
 * puts in the intent.
 */
public class ComplainQueryDetailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_complain_query_detail);
		// Every field comes from this intent and nothing is saved, so the page shows the values
		// the list held when it was opened.
		Intent intent = this.getIntent();
		TextView tvTitle = (TextView) this.findViewById(R.id.tv_title);
		tvTitle.setText("投诉详情");
		ImageButton btnBack = (ImageButton) this.findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_complain_type)).setText(intent.getStringExtra("complainType"));
		((TextView) findViewById(R.id.tv_product)).setText(intent.getStringExtra("product"));
		// The layout has no unit of its own: the unit follows the quantity.
		((TextView) findViewById(R.id.tv_quantity)).setText(intent.getStringExtra("quantity") + intent.getStringExtra("unit"));
		((TextView) findViewById(R.id.tv_factory)).setText(intent.getStringExtra("factory"));
		((TextView) findViewById(R.id.tv_matter)).setText(intent.getStringExtra("matter"));
		((TextView) findViewById(R.id.tv_remark)).setText(intent.getStringExtra("remark"));
		((TextView) findViewById(R.id.tv_status)).setText(intent.getStringExtra("status"));
		((TextView) findViewById(R.id.tv_checkSuggestion)).setText(intent.getStringExtra("checkSuggestion"));
		((TextView) findViewById(R.id.tv_payPrice)).setText(intent.getStringExtra("payPrice"));
		((TextView) findViewById(R.id.tv_payQuantity)).setText(intent.getStringExtra("payQuantity"));
		((TextView) findViewById(R.id.tv_payAmount)).setText(intent.getStringExtra("payAmount"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session start, paired with onPause below.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
