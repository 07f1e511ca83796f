/*
 * Shows the signed-in store and contact details saved in the "userInfo" preferences. Two buttons
 * each open MarkingDataActivity with a different "marking_type" extra, and a back button closes
 * this screen. Analytics session calls bracket its visible time.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class MarkingHomeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marking_home);

		// Reads from the same private "userInfo" file for all fields; any key not yet stored is
		// shown as an empty string.
		SharedPreferences preferences = this.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);

		TextView tvStoreName = (TextView) this.findViewById(R.id.tv_store_name);
		tvStoreName.setText(preferences.getString("storeName", ""));

		TextView tvUserName = (TextView) this.findViewById(R.id.tv_user_name);
		tvUserName.setText(preferences.getString("user_name", ""));

		TextView tvUserPhone = (TextView) this.findViewById(R.id.tv_user_phone);
		tvUserPhone.setText(preferences.getString("user_phone", ""));

		TextView tvSupervisor = (TextView) this.findViewById(R.id.tv_supervisor);
		tvSupervisor.setText(preferences.getString("supervisor", ""));

		TextView tvSupervisorPhone = (TextView) this.findViewById(R.id.tv_supervisor_phone);
		tvSupervisorPhone.setText(preferences.getString("supervisor_phone", ""));

		ImageButton imbtnBack = (ImageButton) this.findViewById(R.id.btn_back);
		imbtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkingHomeActivity.this.finish();
			}
		});

		ImageButton btnDistribution = (ImageButton) this.findViewById(R.id.btn_marking_1);
		btnDistribution.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extra decides MarkingDataActivity's branch: "1" queries and submits with
				// gener=1, while "2" falls into its else branch and uses gener=2.
				Intent intent = new Intent(MarkingHomeActivity.this.getParent(), MarkingDataActivity.class);
				intent.putExtra("marking_type", "1");
				MarkingHomeActivity.this.startActivity(intent);
			}
		});

		ImageButton btnSupervisor = (ImageButton) this.findViewById(R.id.btn_marking_2);
		btnSupervisor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MarkingHomeActivity.this.getParent(), MarkingDataActivity.class);
				intent.putExtra("marking_type", "2");
				MarkingHomeActivity.this.startActivity(intent);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call so the analytics library records when this screen is shown
		// and left.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
