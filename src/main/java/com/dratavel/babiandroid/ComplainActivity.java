/*
 * Shows the complaint menu. The exit button asks for confirmation, then logs out on a worker
 * thread and, on success, cancels the alarm and ends the process. Three rows open the category or
 * non-product complaint screens. Dialogs and started screens use the hosting parent activity as
 * context, and page views are reported to MobclickAgent in onResume and onPause.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.dratavel.babiandroid.http.AccountHttp;
import com.dratavel.babiandroid.util.AlarmUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class ComplainActivity extends Activity {
	/**
	 * Created on the UI thread, so the logout failure toast posted from the worker thread shows
	 * there.
	 */
	private Handler	handler	= new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complain);

		findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Built on getParent(), the activity hosting this embedded child, instead of on
				// this activity.
				new AlertDialog.Builder(ComplainActivity.this.getParent()).setTitle("提醒").setMessage("确定要退出吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// logout is a network call, so it runs off the UI thread. Its map
								// carries a "result" flag, and a "message" that is shown on
								// failure.
								new Thread(new Runnable() {
									@Override
									public void run() {
										final Map<String, String> map = AccountHttp.logout(ComplainActivity.this);
										// 注销不用检查会话超时
										if (map.get("result").equals("true")) {
											// On "true" the activity finishes, the alarm is
											// cancelled and System.exit(0) ends the process.
											ComplainActivity.this.finish();
											AlarmUtil.cancelAlarm(ComplainActivity.this);
											System.exit(0);
										} else {
											handler.post(new Runnable() {
												@Override
												public void run() {
													ToastUtil.showToast(ComplainActivity.this, map.get("message"));
												}
											});
										}
									}
								}).start();
							}
						}).setNegativeButton("取消", null).create().show();
			}
		});

		findViewById(R.id.rl_complain_normal).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ComplainActivity.this.getParent(), ComplainCategoryActivity.class);
				// Flag 0 here and flag 1 below both open the categories under parent "1".
				// ComplainCategoryActivity carries the flag on to the final complaint screen.
				intent.putExtra("flag", 0);
				intent.putExtra("parentId", "1");
				startActivity(intent);
			}
		});

		findViewById(R.id.rl_complain_foreign_matter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ComplainActivity.this.getParent(), ComplainCategoryActivity.class);
				intent.putExtra("flag", 1);
				intent.putExtra("parentId", "1");
				startActivity(intent);
			}
		});

		findViewById(R.id.rl_complain_not_product).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ComplainActivity.this.getParent(), ComplainNotProductActivity.class);
				startActivity(intent);
			}
		});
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
