/*
 * Shows the signed-in user's profile fields read from the "userInfo" preferences, opens several
 * other screens from clickable rows, and offers logout and an update check. Logout calls
 * AccountHttp.logout on a worker thread. On a "true" result it finishes, cancels the alarm through
 * AlarmUtil and exits the process; otherwise it posts the server message back to the UI thread
 * through the shared handler. During creation it also counts unread notices for the stored store
 * id in the local database, and shows a badge when that count is above zero.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavel.babiandroid.http.AccountHttp;
import com.dratavel.babiandroid.util.AlarmUtil;
import com.dratavel.babiandroid.util.DbService;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.Map;

/**
 * 个人信息界面
 * 
 */
public class UserActivity extends Activity {

	/**
	 * Created on the UI thread when the activity is constructed, so runnables the logout worker
	 * thread posts to it run on the UI thread, where toasts can be shown.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_user);
		// Every profile field defaults to an empty string when its key is absent, so a missing
		// entry leaves its text view blank.
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);

		TextView storeNameTV = (TextView) this.findViewById(R.id.tv_store_name);
		storeNameTV.setText(sharedPreferences.getString("storeName", ""));

		TextView userNameTV = (TextView) this.findViewById(R.id.tv_user_name);
		userNameTV.setText(sharedPreferences.getString("user_name", ""));

		TextView userPhoneTV = (TextView) this.findViewById(R.id.tv_user_phone);
		userPhoneTV.setText(sharedPreferences.getString("user_phone", ""));

		TextView supervisorTV = (TextView) this.findViewById(R.id.tv_supervisor);
		supervisorTV.setText(sharedPreferences.getString("supervisor", ""));

		TextView supervisorPhoneTV = (TextView) this
				.findViewById(R.id.tv_supervisor_phone);
		supervisorPhoneTV.setText(sharedPreferences.getString(
				"supervisor_phone", ""));

		// 退出事件
		findViewById(R.id.btn_exit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The confirm dialog is built on the parent activity rather than on this
						// one; the update callbacks below do the same.
						new AlertDialog.Builder(UserActivity.this.getParent())
								.setTitle("提醒").setMessage("确定要退出吗？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Logout makes a blocking HTTP request, which
												// Android forbids on the main thread, so it runs on
												// a new thread.
												new Thread(new Runnable() {
													@Override
													public void run() {
														final Map<String, String> map = AccountHttp
																.logout(UserActivity.this);
														// logout always puts a "result" key, so get never
														// returns null here; only the exact string "true"
														// counts as success.
														if (map.get("result")
																.equals("true")) {
															UserActivity.this
																	.finish();
															// The alarm is cancelled after finish and before
															// System.exit(0), which ends the process, so nothing
															// placed after the exit would run.
															AlarmUtil
																	.cancelAlarm(UserActivity.this);
															System.exit(0);
														} else {
															// This branch runs on the worker thread, so the
															// failure message is handed to the UI thread before
															// the toast is shown.
															handler.post(new Runnable(){
																@Override
																public void run(){
																	ToastUtil
																			.showToast(
																					UserActivity.this,
																					map.get("message"));
																}
															});
														}
													}
												}).start();
											}
										}).setNegativeButton("取消", null)
								.create().show();
					}
				});

		// 跳转公告
		findViewById(R.id.rl_user_notice).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserActivity.this.startActivity(new Intent(
								UserActivity.this, NoticeActivity.class));
					}
				});

		// 跳转挂单
		findViewById(R.id.rl_store_marking).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserActivity.this.startActivity(new Intent(
								UserActivity.this, MarkingHomeActivity.class));
					}
				});

		// 查看门店信息
		findViewById(R.id.rl_user_store_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserActivity.this.startActivity(new Intent(
								UserActivity.this, StoreInfoActivity.class));
					}
				});
		
		// 查看个人信息
		findViewById(R.id.rl_user_info).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserActivity.this.startActivity(new Intent(
								UserActivity.this, UserInfoActivity.class));
					}
				});
		
		// 修改密码
		this.findViewById(R.id.rl_user_modify_pwd).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserActivity.this.startActivity(new Intent(
								UserActivity.this, ModifyPwdActivity.class));
					}
				});

		// If the version name cannot be read, getAppVersionName returns an empty string and the
		// label ends with a bare "V".
		TextView versionTV = (TextView) this.findViewById(R.id.tv_check_update);
		versionTV.setText("检查新版本:  V" + getAppVersionName(this));

		// 检查更新
		this.findViewById(R.id.rl_check_update).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The check is started before the flags and the listener are set on the
						// following lines, and a new listener is registered on every click.
						UmengUpdateAgent.update(UserActivity.this.getParent());
						UmengUpdateAgent.setUpdateAutoPopup(false);
						UmengUpdateAgent.setUpdateOnlyWifi(false);
						UmengUpdateAgent
								.setUpdateListener(new UmengUpdateListener() {
									@Override
									public void onUpdateReturned(
											int updateStatus,
											UpdateResponse updateInfo) {
										// Only status codes 0 to 3 are handled; any other status
										// shows nothing.
										switch (updateStatus) {
										case 0: // has update
											UmengUpdateAgent
													.showUpdateDialog(
															UserActivity.this
																	.getParent(),
															updateInfo);
											break;
										case 1: // has no update
											Toast.makeText(
													UserActivity.this
															.getParent(),
													"没有更新", Toast.LENGTH_SHORT)
													.show();
											break;
										case 2: // none wifi
											Toast.makeText(
													UserActivity.this
															.getParent(),
													"没有wifi连接， 只在wifi下更新",
													Toast.LENGTH_SHORT).show();
											break;
										case 3: // time out
											Toast.makeText(
													UserActivity.this
															.getParent(),
													"超时", Toast.LENGTH_SHORT)
													.show();
											break;
										}
									}
								});
					}
				});
		
		DbService dbService = new DbService(this);
		SQLiteDatabase sqLiteDatabase = dbService.getReadableDatabase();
		// Counts notices with is_read = 0 for the current store; a missing storeId defaults to 0,
		// so the query then looks for store 0.
		Cursor cursor = sqLiteDatabase.rawQuery("select count(*) from notice where is_read= 0 and store_id= ?", 
				new String[]{String.valueOf(sharedPreferences.getInt("storeId", 0))});
		// A count(*) query always returns exactly one row, so moveToFirst succeeds even when no
		// notice matches, and getInt then yields 0.
		cursor.moveToFirst();
		int unReadNum = cursor.getInt(0);
		// When nothing is unread, the badge image and number keep the visibility set in the
		// layout.
		if(unReadNum>0){
			this.findViewById(R.id.iv_notice_num).setVisibility(View.VISIBLE);
			TextView noticeNumTV = (TextView)this.findViewById(R.id.tv_notice_num);
			noticeNumTV.setVisibility(View.VISIBLE);
			noticeNumTV.setText(String.valueOf(unReadNum));
		}
		cursor.close();
		dbService.close();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 获取APP版本号
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppVersionName(Context context) {
		// Asks the package manager for this package's versionName. A null or empty name returns an
		// empty string, and so does any lookup failure, which is logged under "VersionInfo".
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName == null || versionName.length() <= 0) {
				return "";
			}
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}
		return versionName;
	}
}
