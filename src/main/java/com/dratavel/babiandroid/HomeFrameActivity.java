/*
 * Hosts the home screen: on creation it starts HomeActivity as a child under the key
 * "homeActivity".
 */
package com.dratavel.babiandroid;

import android.content.Intent;
import android.os.Bundle;

public class HomeFrameActivity extends TabGroupActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=new Intent(HomeFrameActivity.this,HomeActivity.class);
		startChildActivity("homeActivity", intent);
	}
	
}
