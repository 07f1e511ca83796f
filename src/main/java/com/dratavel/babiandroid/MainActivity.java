/*
 * Shows the main screen after login as four tabs, each hosting its own activity. The screens are,
 * in order, home, query, complain and user center, each with an icon tab. The first tab added is
 * the one shown when the screen opens.
 */
package com.dratavel.babiandroid;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

public class MainActivity extends ActivityGroup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = getLayoutInflater();

		RelativeLayout rl = (RelativeLayout) inflater.inflate(
				R.layout.activity_main, null);
		TabHost tabHost = (TabHost) rl.findViewById(android.R.id.tabhost);
		// Tabs whose content is an Intent need the local activity manager passed to setup before
		// any addTab call.
		tabHost.setup(this.getLocalActivityManager());

		// A fresh indicator view is inflated for each tab, because one view can't be attached to
		// two tabs.
		View tabView = inflater.inflate(R.layout.view_tab, null);
		((ImageView) tabView.findViewById(R.id.tab_img))
				.setBackgroundResource(R.drawable.x_tab_home);

		TabSpec tab1 = tabHost.newTabSpec("tab1").setIndicator(tabView)
				.setContent(new Intent(this, HomeFrameActivity.class));
		tabHost.addTab(tab1);

		tabView = inflater.inflate(R.layout.view_tab, null);
		((ImageView) tabView.findViewById(R.id.tab_img))
				.setBackgroundResource(R.drawable.x_tab_search);

		TabSpec tab2 = tabHost.newTabSpec("tab2").setIndicator(tabView)
				.setContent(new Intent(this, QueryFrameActivity.class));
		tabHost.addTab(tab2);

		tabView = inflater.inflate(R.layout.view_tab, null);
		((ImageView) tabView.findViewById(R.id.tab_img))
				.setBackgroundResource(R.drawable.x_tab_complain);

		TabSpec tab3 = tabHost.newTabSpec("tab3").setIndicator(tabView)
				.setContent(new Intent(this, ComplainFrameActivity.class));
		tabHost.addTab(tab3);

		tabView = inflater.inflate(R.layout.view_tab, null);
		((ImageView) tabView.findViewById(R.id.tab_img))
				.setBackgroundResource(R.drawable.x_tab_usercenter);

		TabSpec tab4 = tabHost.newTabSpec("tab4").setIndicator(tabView)
				.setContent(new Intent(this, UserFrameActivity.class));
		tabHost.addTab(tab4);

		// The layout is attached only after all four tabs are added to the tab host.
		setContentView(rl);

	}

}
