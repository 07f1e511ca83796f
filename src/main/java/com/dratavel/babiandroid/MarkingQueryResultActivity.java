/*
 * Shows the scoring records for one month, fetched from the server's queryMarking endpoint.
 * onCreate reads the "status" label and an optional "startDate" from the launching intent, maps
 * the label to a numeric kind and fills in the current month when none is given. It then starts a
 * worker thread for the HTTP GET. That thread parses the JSON "result" array into row maps and
 * builds the adapter, and only the view changes are posted back through the handler. A 403 reply
 * opens LoginActivity; any other failure shows a toast.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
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

public class MarkingQueryResultActivity extends Activity {

	/**
	 * Assigned on the worker thread and read in the posted runnable; the post comes after the
	 * assignment, so the list always receives the finished adapter.
	 */
	SimpleAdapter adapter;
	private String type;
	/**
	 * Either 1 or 2, sent to the server as the gener query parameter.
	 */
	private int status;
	/**
	 * Month in yyyy-MM form, taken from the intent or built in onCreate; also sent as the month
	 * query parameter.
	 */
	private String startDate;
	/**
	 * Created during onCreate on the main thread, so runnables posted from the worker thread run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marking_query_result);
		
		Intent intent=getIntent();
		
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		
		// The "status" extra must be present: if it is null, the equals call on the next line
		// throws.
		type=intent.getStringExtra("status");
		// Only an exact match with the first label gives 1 and the first title; every other label
		// gives 2 and the second title.
		status = type.equals("配送评分") ? 1 : 2;
		String title = type.equals("配送评分") ? "配送评分查询结果" : "督导评分查询结果";
		tvTitle.setText(title);

		// title的返回按钮
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				return;
			}
		});
		
		startDate = intent.getStringExtra("startDate");
		
		// Without a startDate extra the current month is used, padded to two digits: month 3
		// becomes "03" and month 11 stays "11".
		if (startDate == null) {
			Calendar ca = Calendar.getInstance();
			ca.setTime(new Date());
			int year = ca.get(Calendar.YEAR);
			int month = ca.get(Calendar.MONTH) + 1;// Calendar.MONTH 从0开始计数
			startDate = year + "-" + (month >= 10 ? month : "0" + month);
		}
		
		String date = startDate + " " + type + "信息：";
		
		TextView tvDate = (TextView) findViewById(R.id.tv_date);
		tvDate.setText(date);
		
		// The request runs off the main thread; views are touched only inside handler.post.
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				final HttpClient httpClient = HttpClientUtil.getHttpClient(getContext());
				
				String url = Global.getBaseUrl() + "/query/queryMarking.htm?gener="+MarkingQueryResultActivity.this.status+"&month="+MarkingQueryResultActivity.this.startDate;
				final HttpGet httpGet = new HttpGet(url);
				Log.e("RUL查询路径------------------------------",url );
				
				try {
					HttpResponse response = httpClient.execute(httpGet);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
						final JSONArray result = jsonObject.getJSONArray("result");
						
						List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
						// Declared final so the posted runnable can read the count.
						final int quantity = result.length();
						for (int i = 0; i < quantity; i++) {
							JSONObject item = result.getJSONObject(i);
							Map<String, Object> map = new HashMap<String, Object>();
							String createTime  = item.get("create_time").toString() ;  
							// Rows are numbered from 1 and the last two characters of create_time
							// are dropped, so "10:20:30.0" at index 0 shows as "1. 10:20:30". A
							// value shorter than two characters throws and ends in the catch
							// toast.
							map.put("create_time", (i + 1) + ". " + createTime.substring(0, createTime.length() - 2));
							map.put("score", "评分：" +  item.get("score"));
							map.put("remark", item.get("remark"));
							list.add(map);
						}
						// The key order matches the view id order, so create_time, score and
						// remark fill the three TextViews of each row.
						adapter = new SimpleAdapter(getContext(), list, R.layout.view_query_item_marking, 
								new String[] { "create_time", "score", "remark" }, 
								new int[] { R.id.create_time,	R.id.score,	R.id.remark });
						handler.post(new Runnable() {
							@Override
							public void run() {
								ListView lv = (ListView) findViewById(R.id.lv_result);
								lv.setVisibility(View.VISIBLE);
								findViewById(R.id.progressBar1).setVisibility(View.GONE);
								// For an empty result the total bar stays hidden, and setEmptyView
								// shows tv_empty in place of the list.
								if (quantity > 0) {
									findViewById(R.id.rl_total).setVisibility(View.VISIBLE);
									TextView tv = (TextView) findViewById(R.id.marking_quantity);
									tv.setText("总共 " + quantity + " 条");
								}
								lv.setAdapter(adapter);
								lv.setEmptyView(findViewById(R.id.tv_empty));
							}
						});
					} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						// On 403 the request is aborted, a toast is queued for the UI thread, and
						// LoginActivity is started with CLEAR_TOP from this worker thread.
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
						// Any other status is only logged and reported to the user as a server
						// failure.
						httpGet.abort();
						Log.i("OrderQueryResult", response.getStatusLine().getStatusCode() + "");
						handler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(getParent(), "服务器故障,请稍后重试");
							}
						});
					}
				} catch (Exception e) {
					// Network, JSON and substring errors from the try block all end here.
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

			private String toString(Object object) {
				String string = String.valueOf(object);
				if(String.valueOf(object).equals("null")){
					string= "";
				}
				return string;
		}
			
		}).start();
	}
	//有parent就取parent，没有就当前。
	private Context getContext(){
		return this.getParent()!=null?this.getParent():this;
	}
	
/** 友盟统计关键代码增加部分    */
	
	 public void onResume() 
	 {
		  super.onResume();
		  MobclickAgent.onResume(this);
	}
	 
	public void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
