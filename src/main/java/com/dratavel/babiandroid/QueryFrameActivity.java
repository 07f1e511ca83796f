/*
 * Query tab container that starts QueryActivity as its first child under the id "queryActivity".
 */
package com.dratavel.babiandroid;

import android.content.Intent;
import android.os.Bundle;

public class QueryFrameActivity extends TabGroupActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.startChildActivity("queryActivity", new Intent(this, QueryActivity.class));
	}
}
