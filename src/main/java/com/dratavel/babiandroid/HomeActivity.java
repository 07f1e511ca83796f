/*
 * Home screen for a store user: it shows the profile saved in the "userInfo" preferences, offers
 * logout, and has a data-report entry gated by three report flags and an order entry guarded by
 * server checks. Tapping the order button shows a progress dialog. On Saturday, a worker thread
 * then runs the two weekly rating queries and, if both are done, the yesterday-order check; on
 * other days the order check runs at once. Network calls run on background threads and hand
 * dialogs and toasts back through handler. isWeekendMarking1, isWeekendMarking2 and
 * doYesterdayReportOrder share the httpClient, httpGet, response and jsonObject fields, while
 * isTodayComplained uses its own locals.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dratavel.babiandroid.http.AccountHttp;
import com.dratavel.babiandroid.util.AlarmUtil;
import com.dratavel.babiandroid.util.DateUtil;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HomeActivity extends Activity{

	/**
	 * Built in the constructor, which runs on the main thread, so runnables posted to it run on
	 * the UI thread; worker threads use it for dialogs, toasts and dismissing progressDialog, but
	 * the 403 branches call startActivity directly from the worker.
	 */
	private Handler handler;
	/**
	 * Set by the order button's click; the branches that end the order flow dismiss it, so any new
	 * branch in that flow must also dismiss it or the dialog stays on screen.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Request, response and parsed body of the latest query on the shared client; each marking
	 * query and doYesterdayReportOrder overwrites them, and within one tap these run one after
	 * another.
	 */
	private HttpGet httpGet;
	private HttpResponse response;
	private JSONObject jsonObject;
	private HttpClient httpClient;
	
	/**
	 * Field initializers, including calendar = null declared further down, run before this body,
	 * so the Calendar assigned here is the value that stays.
	 */
	public HomeActivity(){
		handler = new Handler();
		calendar=Calendar.getInstance();
		// Shared client used by isWeekendMarking1, isWeekendMarking2 and doYesterdayReportOrder.
		httpClient=HttpClientUtil.getHttpClient(HomeActivity.this.getParent());
	}
	
	/**
	 * Resets calendar to the current time before reading the weekday. It is true only on Saturday by the
	 * device clock and locale calendar.
	 */
	public boolean isWeekMarkingDay(){
		boolean isWeekMarkingDay=false;
		calendar.setTime(new Date());
		if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY){
			isWeekMarkingDay=true;
		}
		return isWeekMarkingDay;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		// Each profile value falls back to "", so a missing key leaves its text view empty.
		SharedPreferences prefs=this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		
		TextView tvStoreName=(TextView)findViewById(R.id.tv_store_name);
		tvStoreName.setText(prefs.getString("storeName", ""));
		TextView tvUserName=(TextView)findViewById(R.id.tv_user_name);
		tvUserName.setText(prefs.getString("user_name", ""));
		TextView tvUserPhone=(TextView)findViewById(R.id.tv_user_phone);
		tvUserPhone.setText(prefs.getString("user_phone", ""));
		TextView tvSupervisor=(TextView)findViewById(R.id.tv_supervisor);
		tvSupervisor.setText(prefs.getString("supervisor", ""));
		TextView tvSupervisorPhone=(TextView)findViewById(R.id.tv_supervisor_phone);
		tvSupervisorPhone.setText(prefs.getString("supervisor_phone", ""));
		
		findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(HomeActivity.this.getParent()).setTitle("提醒").setMessage("确定要退出吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The logout request runs off the UI thread; only the failure toast is
						// posted back through handler.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								final Map<String, String> map=AccountHttp.logout(HomeActivity.this);
								// On a "true" result the activity finishes, its alarm is cancelled
								// and the process exits; any other result shows the server's
								// "message" as a toast.
								if(map.get("result").equals("true")){
									HomeActivity.this.finish();
									AlarmUtil.cancelAlarm(HomeActivity.this);
									System.exit(0);
								}else{
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											ToastUtil.showToast(HomeActivity.this,map.get("message"));
										}
									});
								}
							}
						}).start();
					}
				}).setNegativeButton("取消", null).create().show();
			}
		});
		
		//判断有没有报表权限
		String report_sale=prefs.getString("report_sale", "");
		String report_fee=prefs.getString("report_fee", "");
		String report_stock=prefs.getString("report_stock", "");
		
		// Example: flags "n", "N", "n" hide the button, since the check ignores case. A missing
		// flag reads as "", which is not "n", so the button stays shown and clickable. INVISIBLE
		// keeps the button's space in the layout.
		if(report_sale.equalsIgnoreCase("n")&&report_fee.equalsIgnoreCase("n")&&report_stock.equalsIgnoreCase("n")){
			ImageButton btn=(ImageButton) findViewById(R.id.btn_data_report);
			btn.setVisibility(View.INVISIBLE);
		}else{
			findViewById(R.id.btn_data_report).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(HomeActivity.this,HomeDataReportActivity.class));
				}
			});
		}
		
		findViewById(R.id.btn_order_report).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shown before the weekday test, so both the Saturday path and the direct order
				// check are covered by it.
				progressDialog=ProgressDialog.show(HomeActivity.this.getParent(), null, "请稍候");
				//先判断是不是星期六
					if(isWeekMarkingDay()){
					//是
						new
							Thread(new Runnable() {
									
									@Override
									public void run() {
										// The gener=1 rating is checked before gener=2, and the
										// second query runs only if the first returns false. A
										// failed query also returns false after its toast, so
										// errors let the flow move on to the next check.
										if(isWeekendMarking1()){
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													progressDialog.dismiss();
													new AlertDialog.Builder(HomeActivity.this.getParent()).setTitle("提醒").setMessage("本周尚未进行配送评分，请先去评分")
														.setPositiveButton("确定", new DialogInterface.OnClickListener() {
															
															@Override
															public void onClick(DialogInterface dialog, int which) {
															}
														}).show();
												}
											});
										}else if(isWeekendMarking2()){
											handler.post(new Runnable() {
												
												@Override
												public void run() {
													progressDialog.dismiss();
													new AlertDialog.Builder(HomeActivity.this.getParent()).setTitle("提醒").setMessage("本周尚未进行督导评分，请先去评分")
														.setPositiveButton("确定", new DialogInterface.OnClickListener() {
															
															@Override
															public void onClick(DialogInterface dialog, int which) {
															}
														}).show();
												}
											});
									}	else{//如果本周两项都已评过分，再去查昨日订单
											// Called from this worker thread;
											// doYesterdayReportOrder starts its own thread for the
											// order query.
											doYesterdayReportOrder();
									}
								}
							}).start();
						}else{
							//不是星期六，直接去查订单
							doYesterdayReportOrder();
						}
					}
			});
	}
	
	/**
	 * Order gate. It fetches yesterday's report orders, and an empty "result" array goes straight
	 * to the order category screen with parentId "1". Otherwise it reads today's confirmation flag
	 * for this store: an unset flag opens ConfirmOrderActivity, "wrong" requires a complaint filed
	 * today before going on, and any other value goes on. Each of these branches dismisses the
	 * progress dialog on the UI thread.
	 */
	public void doYesterdayReportOrder(){
		// Final so the worker thread can read storeId from it when building the flag key.
		final SharedPreferences prefs=this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url=Global.getBaseUrl()+"/query/getYesterdayReportOrder.htm";
				httpGet=new HttpGet(url);
				try {
					response=httpClient.execute(httpGet);
					if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
						jsonObject=new JSONObject(EntityUtils.toString(response.getEntity()));
						JSONArray jsonArray=jsonObject.getJSONArray("result");
						if(jsonArray.length()==0){
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									progressDialog.dismiss();
									Intent intent=new Intent(HomeActivity.this.getParent(),OrderCategoryActivity.class);
									intent.putExtra("parentId", "1");
									startActivity(intent);
								}
							});
						}else{
							SharedPreferences confirmPrefs=getSharedPreferences("order_confirm", Context.MODE_PRIVATE);
							String today=DateUtil.convertDateToString(new Date());
							// Example: storeId 12 gives "correctFlag_12_" followed by today's date
							// string, and a missing storeId reads as 0. Because the key holds the
							// date, each day looks up a new key.
							final String correctFlag=confirmPrefs.getString("correctFlag_"+prefs.getInt("storeId", 0)+"_"+today, "");
							if(correctFlag.equals("")){//还没检查昨日订单
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										progressDialog.dismiss();
										Intent intent=new Intent(HomeActivity.this,ConfirmOrderActivity.class);
										startActivity(intent);
									}
								});
							}else if(correctFlag.equals("wrong")){//检查过订单，有差异
								// Blocks this worker thread on a second network call; it does not
								// touch the UI thread.
								if(isTodayComplained()){//是否已经投过诉了，投过就往下走
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											progressDialog.dismiss();
											Intent intent=new Intent(HomeActivity.this.getParent(),OrderCategoryActivity.class);
											intent.putExtra("parentId", "1");
											startActivity(intent);
										}
									});
								}else{//没投过诉
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											progressDialog.dismiss();
											new AlertDialog.Builder(HomeActivity.this.getParent()).setTitle("提醒").setMessage("昨日订单有差异，请先去投诉")
												.setPositiveButton("确定", new DialogInterface.OnClickListener() {
													
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												}).show();
										}
									});
								}
							}else{//检查过订单，没有差异
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										progressDialog.dismiss();
										Intent intent=new Intent(HomeActivity.this.getParent(),OrderCategoryActivity.class);
										intent.putExtra("parentId", "1");
										startActivity(intent);
									}
								});
							}
						}
					}else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_FORBIDDEN){//登录超时
						// The toast is posted to the UI thread, while LoginActivity is started
						// right here on the worker with FLAG_ACTIVITY_CLEAR_TOP.
						httpGet.abort();
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								progressDialog.dismiss();
								ToastUtil.showToast(HomeActivity.this.getParent(), "登录超时，请重新登录。");
							}
						});
						Intent intent=new Intent(HomeActivity.this.getParent(),LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					}else{
						httpGet.abort();
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								progressDialog.dismiss();
								ToastUtil.showToast(HomeActivity.this.getParent(), "服务器故障,请稍后重试");
							}
						});
					}
				} catch (Exception e) {
					// Any exception lands here, whether from the network, a body that is not JSON
					// or a missing "result" array, and shows the connection-failure toast.
					httpGet.abort();
					e.printStackTrace();
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							progressDialog.dismiss();
							ToastUtil.showToast(HomeActivity.this.getParent(), "查询失败，请检查网络连接");
						}
					});
				}
			}
		}).start();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Starts the analytics page session; it is paired with the MobclickAgent.onPause call in
		// onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * The constructor replaces this null, and isWeekMarkingDay resets the time before every read,
	 * so the time set at construction never matters.
	 */
	Calendar calendar=null;

	/**
	 * Runs synchronously on the caller's thread. It returns true only when the complaint query for
	 * today, with start and end date both today, returns a non-empty "result" array. A non-200
	 * status or an exception shows a toast and returns false, which doYesterdayReportOrder treats
	 * as "not complained", so it shows the complain-first dialog.
	 */
	public boolean isTodayComplained(){
		boolean istodayComplained=false;
		HttpClient httpClient= HttpClientUtil.getHttpClient(HomeActivity.this.getParent());
		String today=DateUtil.convertDateToString(new Date());
		String url=Global.getBaseUrl()+"/query/queryComplain.htm?startDate="+today+"&endDate="+today+"&status=全部";
		final HttpGet httpGet=new HttpGet(url);
		try {
			HttpResponse response=httpClient.execute(httpGet);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				JSONObject jsonObject=new JSONObject(EntityUtils.toString(response.getEntity()));
				JSONArray jsonArray=jsonObject.getJSONArray("result");
				if(jsonArray.length()!=0){//今天已有投诉
					istodayComplained=true;
				}
			}else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_FORBIDDEN){
				httpGet.abort();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						ToastUtil.showToast(HomeActivity.this.getParent(), "登录超时，请重新登录。");
					}
				});
				Intent intent=new Intent(HomeActivity.this.getParent(),LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				httpGet.abort();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						ToastUtil.showToast(HomeActivity.this.getParent(), "服务器故障,请稍后重试");
					}
				});
			}
		} catch (Exception e) {
			httpGet.abort();
			e.printStackTrace();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					ToastUtil.showToast(HomeActivity.this.getParent(), "查询失败，请检查网络连接");
				}
			});
		}
		return istodayComplained;
	}
	

	/**
	 * Returns true when the server reports no gener=1 ratings this week. Any failure returns false
	 * after a toast, so an error does not stop the order flow at this check.
	 */
	public boolean isWeekendMarking1(){
		boolean isWeekendMarking1=false;
		String url=Global.getBaseUrl()+"/query/markingTimesInWeek.htm?gener=1";
		httpGet=new HttpGet(url);
		try {
			response=httpClient.execute(httpGet);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				jsonObject=new JSONObject(EntityUtils.toString(response.getEntity()));
				int currentTimes=jsonObject.getInt("times");
				// A count of 0, or a negative one, counts as not yet rated.
				if(currentTimes<=0){//一次都没评分
					isWeekendMarking1=true;
				}
			}else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_FORBIDDEN){
				httpGet.abort();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						ToastUtil.showToast(HomeActivity.this.getParent(), "登录超时，请重新登录。");
					}
				});
				Intent intent=new Intent(HomeActivity.this.getParent(),LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				httpGet.abort();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						ToastUtil.showToast(HomeActivity.this.getParent(), "服务器故障,请稍后重试");
					}
				});
			}
		} catch (Exception e) {
			httpGet.abort();
			e.printStackTrace();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					ToastUtil.showToast(HomeActivity.this.getParent(), "查询失败，请检查网络连接");
				}
			});
		}
		Log.e("本周配送评分提醒！---------------------", "TUESDAY");
		return isWeekendMarking1;
	}
	
	/**
	 * Same query as isWeekendMarking1 with gener=2; the Saturday path calls it only after
	 * isWeekendMarking1 returns false.
	 */
	public boolean isWeekendMarking2(){
		boolean isWeekendMarking2=false;
		String url=Global.getBaseUrl()+"/query/markingTimesInWeek.htm?gener=2";
		httpGet=new HttpGet(url);
		try {
			response=httpClient.execute(httpGet);
			if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				jsonObject=new JSONObject(EntityUtils.toString(response.getEntity()));
				int currentTimes=jsonObject.getInt("times");
				if(currentTimes<=0){//一次都没评分
					isWeekendMarking2=true;
				}
			}else if(response.getStatusLine().getStatusCode()==HttpStatus.SC_FORBIDDEN){
				httpGet.abort();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						ToastUtil.showToast(HomeActivity.this.getParent(), "登录超时，请重新登录。");
					}
				});
				Intent intent=new Intent(HomeActivity.this.getParent(),LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				httpGet.abort();
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						ToastUtil.showToast(HomeActivity.this.getParent(), "服务器故障,请稍后重试");
					}
				});
			}
		} catch (Exception e) {
			httpGet.abort();
			e.printStackTrace();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					ToastUtil.showToast(HomeActivity.this.getParent(), "查询失败，请检查网络连接");
				}
			});
		}
		Log.e("本周督导评分提醒！---------------------", "TUESDAY");
		return isWeekendMarking2;
	}
}
