/*
 * Hosts the complaint tab by passing ComplainActivity to startChildActivity under the key
 * "complainActivity" on creation.
 */
package com.dratavel.babiandroid;

import android.content.Intent;
import android.os.Bundle;

public class ComplainFrameActivity extends TabGroupActivity {

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		startChildActivity("complainActivity", new Intent(this, ComplainActivity.class));
	}

}
