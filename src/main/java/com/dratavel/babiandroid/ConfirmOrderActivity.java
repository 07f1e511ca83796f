/*
 * Shows yesterday's order lines, fetched from /query/getYesterdayReportOrder.htm on a worker
 * thread, and lets the shop answer correct or wrong. Either answer writes a flag for the store and
 * today's date into the order_confirm preferences and closes the screen. Once the reply is parsed,
 * the list replaces the progress bar through the handler. Errors become toasts, and a 403 sends
 * the user to LoginActivity. The two buttons work before the list loads, so a flag can be saved
 * without the lines having been shown.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dratavel.babiandroid.util.DateUtil;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 确认昨日订单：列出昨日订单，门店确认正确或有差异，结果存在 order_confirm 的
 * correctFlag_门店id_今天 里，首页订货按钮据此放行或要求先投诉。
 */
public class ConfirmOrderActivity extends Activity {

	/**
	 * The adapter is built on the worker thread and handed to the ListView in the posted runnable.
	 * It stays null unless a 200 reply parses fully.
	 */
	SimpleAdapter adapter;
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText("确认昨日订单");
		TextView tvDate = (TextView) findViewById(R.id.tv_date);
		// dateAdd with -1 gives yesterday through Calendar. On the first day of a month the date
		// shown is the last day of the previous month.
		tvDate.setText("订货日期:" + DateUtil.convertDateToString(DateUtil.dateAdd(new Date(), -1)));

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_correct).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is saved before finish. commit writes synchronously, so a screen
				// reading the key right after this one closes already sees it.
				saveCorrectFlag("correct");
				finish();
			}
		});

		findViewById(R.id.btn_wrong).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCorrectFlag("wrong");
				finish();
			}
		});

		new Thread(new Runnable() {
			@Override
			public void run() {
				// getContext gives the group parent when there is one. The shared client's getter
				// does not use it.
				HttpClient httpClient = HttpClientUtil.getHttpClient(getContext());
				String url = Global.getBaseUrl() + "/query/getYesterdayReportOrder.htm";
				final HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse response = httpClient.execute(httpGet);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
						// getJSONArray throws if result is absent or not an array, which ends in
						// the catch. An empty array gives an empty list, not an error.
						JSONArray result = jsonObject.getJSONArray("result");
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < result.length(); i++) {
							JSONObject item = result.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							// item.get throws JSONException when a key is missing, so one
							// incomplete line fails the whole load.
							map.put("product", item.get("product"));
							map.put("quantity", item.get("quantity"));
							map.put("unit", item.get("unit"));
							list.add(map);
						}
						// SimpleAdapter binds by position in the two arrays: product to tv_name,
						// quantity to tv_num, unit to tv_unit. Each value is shown through its
						// string form.
						adapter = new SimpleAdapter(getContext(), list, R.layout.view_confirm_order_item,
								new String[] { "product", "quantity", "unit" },
								new int[] { R.id.tv_name, R.id.tv_num, R.id.tv_unit });
						handler.post(new Runnable() {
							@Override
							public void run() {
								ListView lv = (ListView) findViewById(R.id.lv_result);
								lv.setVisibility(View.VISIBLE);
								// The progress bar is hidden only on this success path. On every
								// error branch it stays visible behind the toast.
								findViewById(R.id.progressBar1).setVisibility(View.GONE);
								lv.setAdapter(adapter);
							}
						});
					} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						httpGet.abort();
						handler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(getParent(), "登录超时，请重新登录。");
							}
						});
						Intent intent = new Intent(getContext(), LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						httpGet.abort();
						handler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(getParent(), "服务器故障,请稍后重试");
							}
						});
					}
				} catch (Exception e) {
					httpGet.abort();
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showToast(getParent(), "查询失败，请检查网络连接");
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 与 HomeActivity.doYesterdayReportOrder 读取的键相同：correctFlag_门店id_yyyy-MM-dd。
	 */
	private void saveCorrectFlag(String flag) {
		SharedPreferences prefs = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// The key uses today's date, not yesterday's: the answer about yesterday's orders counts
		// for the current day. For example, store 7 answering on day D writes correctFlag_7_D. A
		// missing storeId gives 0 in the key.
		String today = DateUtil.convertDateToString(new Date());
		getSharedPreferences("order_confirm", Context.MODE_PRIVATE).edit()
				.putString("correctFlag_" + prefs.getInt("storeId", 0) + "_" + today, flag).commit();
	}

	//有parent就取parent，没有就当前。
	private Context getContext() {
		// Dialogs, toasts and adapters need the group parent when this screen is embedded in a tab
		// group. When it is started on its own, the activity itself serves.
		return this.getParent() != null ? this.getParent() : this;
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
