/*
 * On each broadcast it received, polls the server for new notices, failed reports and updated
 * complaints, and turns any results into status-bar notifications. onReceive stores the
 * NotificationManager and starts one worker thread, which runs the three checks in order. Each
 * check has its own HttpGet and catches its own errors, so a failure in one does not skip the
 * next. New notices are saved to the local notice table before the user is told. A non-OK reply in
 * any check cancels the alarm through AlarmUtil, while exceptions are only printed.
 */
package com.dratavel.babiandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dratavel.babiandroid.util.AlarmUtil;
import com.dratavel.babiandroid.util.DbService;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeReceiver extends BroadcastReceiver {

	/**
	 * Set in onReceive before the thread starts, and used by all three checks.
	 */
	NotificationManager notificationManager;

	@Override
	public void onReceive(final Context context, Intent intent) {
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sequential: each check, including its sleeps, finishes before the next request
				// starts.
				checkNotice(context);
				checkReportStatus(context);
				checkComplainStatus(context);
			}
		}).start();
	}

	// 检查通知
	private void checkNotice(Context context) {
		final HttpClient httpClient = HttpClientUtil.getHttpClient(context);
		String url = Global.getBaseUrl() + "/notice/checkNotice.htm";
		final HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity());
				Log.i("checkNotice", strResult);
				JSONObject jsonObject = new JSONObject(strResult);

				JSONArray result = jsonObject.getJSONArray("result");
				DbService dbService = new DbService(context);
				SQLiteDatabase db = dbService.getWritableDatabase();
				// One row per notice, stored unread (is_read 0) under the saved storeId, or under
				// 0 when none is saved.
				for ( int i = 0; i < result.length(); i++ ) {
					JSONObject item = result.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("title", item.getString("title"));
					values.put("url", item.getString("url"));
					// publish_time is cut at its last colon, so "10:20:30" is stored as "10:20". A
					// value with no colon throws, which ends the loop in the catch; rows already
					// inserted stay.
					values.put("publish_time", item.getString("publishTime").substring(0, item.getString("publishTime").lastIndexOf(":")));
					SharedPreferences sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
					values.put("store_id", sp.getInt("storeId", 0));
					values.put("is_read", 0);
					db.insert("notice", null, values);
				}
				dbService.close();
				
				// However many notices arrive, there is one notification under id 10000, which
				// replaces any earlier one; tapping it opens NoticeActivity.
				if ( result.length() > 0 ) {
					Notification notification = new Notification(R.drawable.ic_launcher, "您有新的通知", System.currentTimeMillis());
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL; // 震动和声音
					Intent intentNotice = new Intent(context, NoticeActivity.class);
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentNotice, 0); 
					notification.setLatestEventInfo(context, "您有新的通知", "点击查看", contentIntent); 
					notificationManager.notify(10000, notification);
					// Holds the worker thread for three seconds before checkReportStatus runs.
					Thread.sleep(3000);
				}
			} else {
				Log.i("NoticeReceiver", "checkNotice:" + response.getStatusLine().getStatusCode());
				httpGet.abort();
				// Any status other than 200, not only 403, cancels the alarm.
				AlarmUtil.cancelAlarm(context);
			}
		} catch (Exception e) {
			httpGet.abort();
			e.printStackTrace();
		}
	}

	// 检查上报
	private void checkReportStatus(Context context) {
		final HttpClient httpClient = HttpClientUtil.getHttpClient(context);
		String url = Global.getBaseUrl() + "/notice/checkReportStatus.htm";
		final HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity());
				Log.i("checkReportStatus", strResult);
				
				JSONObject jsonObject = new JSONObject(strResult);
				JSONArray result = jsonObject.getJSONArray("result");
				
				// Each failed report gets id 20000 + index, so entries within one reply do not
				// replace each other; the same index in a later poll does replace the earlier one.
				for ( int i = 0; i < result.length(); i++ ) {
					JSONObject item = result.getJSONObject(i);
					Notification notification = new Notification(R.drawable.ic_launcher, "上报异常", System.currentTimeMillis());
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL; // 震动和声音
					String title = "上报异常";
					String detail = item.getString("reportType") + "失败，请重试";
					Intent intentReport = new Intent();
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentReport, 0);
					notification.setLatestEventInfo(context, title, detail, contentIntent);
					notificationManager.notify(i + 20000, notification);
					// Three seconds between notifications, so a reply with n items delays the
					// complaint check by 3n seconds.
					Thread.sleep(3000);
				}
			} else {
				Log.i("NoticeReceiver", "checkReportStatus:" + response.getStatusLine().getStatusCode());
				httpGet.abort();
				AlarmUtil.cancelAlarm(context);
			}
		} catch (Exception e) {
			httpGet.abort();
			e.printStackTrace();
		}
	}

	// 检查投诉
	private void checkComplainStatus(Context context) {
		final HttpClient httpClient = HttpClientUtil.getHttpClient(context);
		String url = Global.getBaseUrl() + "/notice/checkComplainStatus.htm";
		final HttpGet httpGet = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String strResult = EntityUtils.toString(response.getEntity());
				Log.i("checkComplainStatus", strResult);
				
				JSONObject jsonObject = new JSONObject(strResult);
				final JSONArray complainIds = jsonObject.getJSONArray("complainIds");
				
				if (complainIds.length() > 0) {
					// The complaint ids are copied into an int array so they can travel as a
					// single extra to OrderQueryResultActivity, together with type "complain".
					int[] ids = new int[complainIds.length()];
					for (int i = 0; i < complainIds.length(); i++) {
						ids[i] = complainIds.getInt(i);
					}
					Notification notification = new Notification(R.drawable.ic_launcher, "投诉状态有更新", System.currentTimeMillis());
					notification.flags = Notification.FLAG_AUTO_CANCEL;
					notification.defaults = Notification.DEFAULT_ALL; // 震动和声音
					Intent intentComplain = new Intent(context, OrderQueryResultActivity.class);
					intentComplain.putExtra("type", "complain");
					intentComplain.putExtra("complainId", ids);
					// 之前的通知还在时，用这次的投诉id更新它
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentComplain, PendingIntent.FLAG_UPDATE_CURRENT); 
					notification.setLatestEventInfo(context, "投诉状态有更新", "点击查看", contentIntent); 
					// One notification under id 30000 covers all updated complaints in this reply.
					notificationManager.notify(30000, notification);
				}
				
			} else {
				// Unlike the other two checks, this one does not log the status before cancelling
				// the alarm.
				httpGet.abort();
				AlarmUtil.cancelAlarm(context);
			}
		} catch (Exception e) {
			httpGet.abort();
			e.printStackTrace();
		}
	}

}
