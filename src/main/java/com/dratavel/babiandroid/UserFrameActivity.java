/*
 * Hosts the user profile screen inside the tab group, starting UserActivity under the id
 * "userActivity" as soon as it is created.
 */
package com.dratavel.babiandroid;

import android.content.Intent;
import android.os.Bundle;

/**
 * 个人信息界面
 * 
 */
public class UserFrameActivity extends TabGroupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity("userActivity", new Intent(UserFrameActivity.this,
				UserActivity.class));
	}
}
