/*
 * Builds the query menu inside the query tab group; its entries open the results screen for a
 * type, or the settlement and marking screens. Entries are hidden by the report flags and role
 * stored in the "userInfo" preferences. The exit button confirms first, then logs out on a
 * background thread; on success it cancels the alarm and ends the process, and on failure it shows
 * the server's message. Intents and the dialog use getParent(), the tab group that starts this
 * activity as a child.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dratavel.babiandroid.http.AccountHttp;
import com.dratavel.babiandroid.util.AlarmUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

public class QueryActivity extends Activity {

	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_query);

		// Preferences are read once here, so flag or role changes take effect only when this
		// screen is recreated.
		final SharedPreferences preferences = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getParent()).setTitle("提醒").setMessage("确定要退出吗？")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new Thread(new Runnable() {
									@Override
									public void run() {
										// Logout is a network call, so it runs off the main
										// thread; success is signalled by the "result" value
										// "true".
										final Map<String, String> map = AccountHttp.logout(QueryActivity.this);
										if (map.get("result").equals("true")) {
											finish();
											AlarmUtil.cancelAlarm(QueryActivity.this);
											// Ends the whole process, not just this tab, after the
											// alarm is cancelled.
											System.exit(0);
										} else {
											// The failure message comes from the same map and is
											// shown on the main thread.
											handler.post(new Runnable() {
												@Override
												public void run() {
													ToastUtil.showToast(QueryActivity.this, map.get("message"));
												}
											});
										}
									}
								}).start();
							}
						}).setNegativeButton("取消", null).create().show();
			}
		});
		findViewById(R.id.rl_query_order).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getParent(), OrderQueryResultActivity.class);
				intent.putExtra("type", "order");
				startActivity(intent);
			}
		});
		// A "n" flag (any case) hides the entry; a missing key reads as "" and leaves it shown
		// with its click handler. Fee and stock follow the same rule.
		if (preferences.getString("report_sale", "").equalsIgnoreCase("n")) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_query_sale);
			rl.setVisibility(View.GONE);
		} else {
			findViewById(R.id.rl_query_sale).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getParent(), OrderQueryResultActivity.class);
					intent.putExtra("type", "sale");
					startActivity(intent);
				}
			});
		}
		if (preferences.getString("report_fee", "").equalsIgnoreCase("n")) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_query_fee);
			rl.setVisibility(View.GONE);
		} else {
			findViewById(R.id.rl_query_fee).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getParent(), OrderQueryResultActivity.class);
					intent.putExtra("type", "fee");
					startActivity(intent);
				}
			});
		}
		if (preferences.getString("report_stock", "").equalsIgnoreCase("n")) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_query_stock);
			rl.setVisibility(View.GONE);
		} else {
			findViewById(R.id.rl_query_stock).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getParent(), OrderQueryResultActivity.class);
					intent.putExtra("type", "stock");
					startActivity(intent);
				}
			});
		}
		findViewById(R.id.rl_query_complain).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getParent(), OrderQueryResultActivity.class);
				intent.putExtra("type", "complain");
				startActivity(intent);
			}
		});
		// A missing roleId reads as 0, which hides settlement the same way role 5 does.
		int roleId = preferences.getInt("roleId", 0);
		// 角色5或未设置角色时隐藏结算查询
		if (5 == roleId || roleId == 0) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl_query_settle);
			rl.setVisibility(View.GONE);
			ImageView iv = (ImageView) findViewById(R.id.img_settle);
			iv.setVisibility(View.GONE);
		} else {
			findViewById(R.id.rl_query_settle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Below Ice Cream Sandwich the older settlement screen is used; both screens
					// receive type "complain".
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						Intent intent = new Intent(getParent(), SettleQueryActivity.class);
						intent.putExtra("type", "complain");
						startActivity(intent);
					} else {
						Intent intent = new Intent(getParent(), SettleQueryActivity4.class);
						intent.putExtra("type", "complain");
						startActivity(intent);
					}
				}
			});
		}
		findViewById(R.id.rl_query_marking).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both branches open the same marking screen.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Intent intent = new Intent(getParent(), MarkingQueryActivity.class);
					startActivity(intent);
				} else {
					Intent intent = new Intent(getParent(), MarkingQueryActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
