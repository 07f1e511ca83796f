/*
 * Runs the sign-in screen. It pre-fills saved credentials, checks for an app update when the login
 * button is pressed, and only when no update is offered posts the credentials to the server on a
 * worker thread. On a successful reply the same worker thread pulls products and categories into
 * the local database and pulls reminder times and user details into shared preferences. It then
 * hands control back to the UI thread through the Handler to dismiss the progress dialog, schedule
 * the notice and reminder alarms, save the credentials and open MainActivity. The "setting"
 * preferences hold login data, while "application" and "userInfo" hold synced data.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dratavel.babiandroid.util.DbService;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	CheckBox cbRememberPwd;
	EditText etPwd;
	EditText etUserId;
	/**
	 * Created in login() before the worker thread starts; every outcome of that thread posts a
	 * dismiss of it, so no path leaves it showing.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Constructed with the activity on the UI thread, so runnables posted to it from the login
	 * worker thread run on the UI thread, where dialogs, toasts and activity changes are made.
	 */
	private Handler handler = new Handler();
	/**
	 * Used only by syncProduct, which closes it in its finally block after each sync.
	 */
	private DbService dbService = new DbService(this);
	/**
	 * The "setting" file, separate from the "application" and "userInfo" files written by the sync
	 * methods; it is read here and written back only after a successful login.
	 */
	SharedPreferences preferences;
	boolean rememberPwd;
	String userId;
	String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every request URL below is built from Global.getBaseUrl(), so this must run before any
		// login attempt.
		Global.setBaseUrl(getString(R.string.login_IP));
		MobclickAgent.onError(this);
		// 之前界面留下的更新监听不应答本界面的更新检查
		UmengUpdateAgent.setUpdateListener(null);
		// 手动触发更新
		UmengUpdateAgent.update(this);
		// 设置为非wifi网络是否可以更新
		UmengUpdateAgent.setUpdateOnlyWifi(false);

		setContentView(R.layout.activity_login);

		// 获取保存的用户名和密码
		preferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
		// On first run the defaults apply: not remembered, and empty user id and password.
		rememberPwd = preferences.getBoolean("rememberPwd", false);
		userId = preferences.getString("userId", "");
		password = preferences.getString("password", "");
		cbRememberPwd = (CheckBox) findViewById(R.id.cb_remember_pwd);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		etUserId = (EditText) findViewById(R.id.et_userId);

		// The saved password is shown only when remembering was on; the user id below is restored
		// either way.
		if (rememberPwd) {
			cbRememberPwd.setChecked(true);
			etPwd.setText(password);
		}
		etUserId.setText(userId);

		// 登录
		ImageButton btnLogin = (ImageButton) findViewById(R.id.btn_login);
		// Each press starts an update check with the automatic popup off. Update status 0 shows
		// the update dialog and skips the login; any other status goes on to login().
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengUpdateAgent.setUpdateAutoPopup(false);// 不自动弹出 需手动触发才弹出
				UmengUpdateAgent.update(LoginActivity.this);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {

					@Override
					public void onUpdateReturned(int updateStatus,
							UpdateResponse updateInfo) {
						if (updateStatus == 0) { // has update
							UmengUpdateAgent.showUpdateDialog(LoginActivity.this,
									updateInfo);
						} else {
							login();
						}
					}
				});
			}
		});

	}

	/**
	 * 登录
	 */
	void login() {

		// Empty fields stop here before any network call, focusing the first empty field; the user
		// id is checked before the password.
		if (etUserId.getText().length() == 0) {
			etUserId.requestFocus();
			ToastUtil.showToast(LoginActivity.this, "请输入用户名");
			return;
		} else if (etPwd.getText().length() == 0) {
			etPwd.requestFocus();
			ToastUtil.showToast(LoginActivity.this, "请输入密码");
			return;
		}
		// Shown on the UI thread before the worker starts, so the user sees it while all requests
		// and syncs below run.
		progressDialog = ProgressDialog.show(this, null, "正在登录");

		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = HttpClientUtil
						.getHttpClient(LoginActivity.this);

				// 用户名和密码放在请求体中，不放在URL中
				String url = Global.getBaseUrl() + "/login.htm";
				// The credentials go as a UTF-8 form body, together with the device id derived by
				// getUniqueId.
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("userId", etUserId.getText().toString()));
				params.add(new BasicNameValuePair("password", etPwd.getText().toString()));
				params.add(new BasicNameValuePair("uniqueId", getUniqueId()));

				HttpPost httpPost = new HttpPost(url);
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
					HttpResponse response = httpClient.execute(httpPost);

					// Only HTTP 200 is parsed. The reply is expected to carry result, and on
					// success type, deviceStatus and lastLoginTime, or message on failure.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						final JSONObject jsonObject = new JSONObject(
								EntityUtils.toString(response.getEntity()));
						// 登錄成功
						if (jsonObject.getString("result").equalsIgnoreCase(
								"true")) {

							// 更新数据
							String type = jsonObject.getString("type");
							// These syncs run one after another on this worker thread, before
							// anything is posted to the UI. Each catches its own failures, so
							// login continues even if one fails. syncParam must finish before the
							// alarm code below reads the reminder times it stores.
							syncProduct(type);
							syncParam();
							getUserInfo();

							String deviceStatus = jsonObject
									.getString("deviceStatus");
							final String lastLoginTime = jsonObject
									.getString("lastLoginTime");

							// 其他设备登錄
							if (deviceStatus.equals("1")) {
								// deviceStatus "1" shows a non-cancelable warning with
								// lastLoginTime. The rest of the success flow waits until the user
								// presses the button.
								handler.post(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(
												LoginActivity.this)
												.setTitle("提醒")
												.setMessage(
														lastLoginTime
																+ " 在另外一台设备登录，如果不是你登录，请及时修改密码。")
												.setCancelable(false)
												.setNegativeButton(
														"确定",
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {

																// The click already arrives on the UI thread;
																// posting just runs the finishing steps after the
																// dialog's click handling returns.
																handler.post(new Runnable() {
																	@Override
																	public void run() {

																		progressDialog
																				.dismiss();
																		
																		// 开启广播每四分钟获取公告
																		AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
																		// Cancelling and then rescheduling the same
																		// PendingIntent (NoticeReceiver, request code 0)
																		// replaces any earlier schedule, so repeated logins
																		// don't stack alarms. The first broadcast fires now,
																		// then every 1000*60*4 = 240000 ms.
																		PendingIntent mAlarmSender = PendingIntent
																				.getBroadcast(
																						LoginActivity.this,
																						0,
																						new Intent(
																								LoginActivity.this,
																								NoticeReceiver.class),
																						0);
																		am.cancel(mAlarmSender);
																		am.setRepeating(
																				AlarmManager.ELAPSED_REALTIME_WAKEUP,
																				SystemClock
																						.elapsedRealtime(),
																				1000 * 60 * 4,
																				mAlarmSender);
																		
																		//向上级上报数据提醒
																		SharedPreferences preferences=getSharedPreferences("application", Context.MODE_PRIVATE);
                                                                        // Read from the "application" file that syncParam
                                                                        // has just updated on the worker thread; if that
                                                                        // sync failed, the earlier stored values are used.
                                                                        String  orderWaiGouTime=	preferences.getString("orderWaiGouTime", "");
                                                                         addAlarm(am,"orderWaiGouTime",orderWaiGouTime);
                                                                         
                                                                         String  orderFeiWaiGouTime=	preferences.getString("orderFeiWaiGouTime", "");
                                                                         addAlarm(am,"orderFeiWaiGouTime",orderFeiWaiGouTime);
                                                                        
																		// 保存用户名密码
																		LoginActivity.this.preferences
																				.edit()
																				.putBoolean(
																						"rememberPwd",
																						cbRememberPwd
																								.isChecked())
																				.putString(
																						"userId",
																						etUserId.getText()
																								.toString())
																				.putString(
																						"password",
																						etPwd.getText()
																								.toString())
																				.commit();

																		// 进入主页
																		LoginActivity.this
																				.finish();
																		// finish() comes before starting MainActivity, so
																		// the login screen is not left behind it in the back
																		// stack.
																		Intent intent = new Intent(
																				LoginActivity.this,
																				MainActivity.class);
																		startActivity(intent);
																	}
																});
															}
														}).create().show();
									}
								});

								// 此设备登錄
							} else {
								// Same finishing steps as the warning path, run at once because no
								// other-device login was reported.
								handler.post(new Runnable() {
									@Override
									public void run() {
										progressDialog.dismiss();

										// 开启广播每四分钟获取公告
										AlarmManager am = (AlarmManager) getSystemService(Activity.ALARM_SERVICE);
										PendingIntent mAlarmSender = PendingIntent
												.getBroadcast(
														LoginActivity.this,
														0,
														new Intent(
																LoginActivity.this,
																NoticeReceiver.class),
														0);
										am.cancel(mAlarmSender);
										am.setRepeating(
												AlarmManager.ELAPSED_REALTIME_WAKEUP,
												SystemClock.elapsedRealtime(),
												1000 * 60 * 4,
												mAlarmSender);
										
										//向上级上报数据提醒
										SharedPreferences preferences=getSharedPreferences("application", Context.MODE_PRIVATE);
                                        String  orderWaiGouTime=	preferences.getString("orderWaiGouTime", "");
                                         addAlarm(am,"orderWaiGouTime",orderWaiGouTime);
                                         
                                         String  orderFeiWaiGouTime=	preferences.getString("orderFeiWaiGouTime", "");
                                         addAlarm(am,"orderFeiWaiGouTime",orderFeiWaiGouTime);

										// 保存用户名密码
										LoginActivity.this.preferences
												.edit()
												.putBoolean(
														"rememberPwd",
														cbRememberPwd
																.isChecked())
												.putString(
														"userId",
														etUserId.getText()
																.toString())
												.putString(
														"password",
														etPwd.getText()
																.toString()).commit();

										// 进入主页
										LoginActivity.this.finish();
										Intent intent = new Intent(
												LoginActivity.this,
												MainActivity.class);
										startActivity(intent);
									}
								});
							}
						} else {
							// A result other than "true" shows the server's message. If the
							// message field is missing, the JSONException is only printed and no
							// toast appears, but the dialog is still dismissed.
							handler.post(new Runnable() {
								@Override
								public void run() {
									progressDialog.dismiss();
									try {
										ToastUtil.showToast(LoginActivity.this,
												jsonObject.getString("message"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							});
						}

					} else {
						// Aborting releases the connection, since the response body is never read
						// on this path.
						httpPost.abort();
						handler.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								ToastUtil.showToast(LoginActivity.this,
										"服务器故障,请稍后重试");
							}
						});
					}
				} catch (Exception e) {
					// Reached on a network failure, and also on an unparsable body or a missing
					// result, type, deviceStatus or lastLoginTime field. All of these show the
					// same network error toast.
					httpPost.abort();
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							ToastUtil.showToast(LoginActivity.this, "登录失败，请检查网络连接");
						}
					});
				}
			}
		}).start();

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

	/**
	 * The type picks the receiver: "orderWaiGouTime" gives RemindWaigouReceiver and anything else
	 * gives RemindFeiWaigouReceiver. Each has its own PendingIntent, so the two reminders never
	 * cancel each other.
	 */
	private void addAlarm(AlarmManager am,String type,String time) {
		Intent intent;
		if(type.equals("orderWaiGouTime"))
			intent=new Intent(LoginActivity.this, RemindWaigouReceiver.class);
		else
			intent=new Intent(LoginActivity.this, RemindFeiWaigouReceiver.class);

		PendingIntent  mAlarmSender =PendingIntent.getBroadcast(LoginActivity.this, 0, intent,0);

		Calendar calendar=Calendar.getInstance();
		try {
			// The time is expected as hour:minute, e.g. "17:30" gives hour 17 and minute 30. With
			// an empty string, indexOf returns -1 and substring(0,-1) throws. A non-numeric part
			// throws NumberFormatException. Both are RuntimeExceptions, caught below.
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0,time.indexOf(":"))));
			calendar.set(Calendar.MINUTE, Integer.parseInt(time.substring(time.indexOf(":")+1)));
		} catch (RuntimeException e) { // 没有同步到截止时间，不提醒
			// An earlier reminder of this type is cancelled, so no stale reminder keeps firing
			// when no time is known.
			am.cancel(mAlarmSender);
			return;
		}
		// The alarm goes off 30 minutes before the given time, e.g. "17:30" gives 17:00 and
		// "00:10" rolls back to 23:40 of the previous day. Seconds and milliseconds keep the
		// current values because only hour and minute were set.
		calendar.add(Calendar.MINUTE, -30);
		// Repeats every AlarmManager.INTERVAL_DAY from that first time, waking the device.
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),AlarmManager.INTERVAL_DAY, mAlarmSender);
	}

	/**
	 * 同步产品
	 */
	private void syncProduct(String type) {
		HttpClient httpClient = HttpClientUtil.getHttpClient(this);

		SharedPreferences preferences = getSharedPreferences("application", Context.MODE_PRIVATE);

		String productUpdateTime = preferences.getString("productUpdateTime",
				"");
		String categoryUpdateTime = preferences.getString(
				"categoryUpdateTime", "");
		String typeSaved = preferences.getString("type", "");

		if (!typeSaved.equalsIgnoreCase(type)) { // 类型变化时清空本地数据并全量更新
			dbService.getWritableDatabase().delete("product", null, null);
			dbService.getWritableDatabase().delete("product_store", null, null);
			dbService.getWritableDatabase().delete("product_factory", null,
					null);
			dbService.getWritableDatabase().delete("category", null, null);
			productUpdateTime = "";
			categoryUpdateTime = "";
		}

		// Empty times are sent as empty parameters, which is how a full download is requested
		// after a reset.
		String url = Global.getBaseUrl()
				+ "/sync/syncProduct.htm?productUpdateTime="
				+ URLEncoder.encode(productUpdateTime)
				+ "&categoryUpdateTime="
				+ URLEncoder.encode(categoryUpdateTime);

		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject jsonObject = new JSONObject(
						EntityUtils.toString(response.getEntity()));

				// 增加或更新产品信息
				JSONArray productArray = jsonObject.getJSONArray("product");
				if (productArray != null) {
					for (int i = 0; i < productArray.length(); i++) {
						JSONObject object = productArray.getJSONObject(i);
						Integer id = object.getInt("id");
						String active = object.getString("active");
						String code = object.getString("code");
						Integer count_limit = object.getInt("countLimit");
						Integer multiple = object.getInt("multiple");
						String name = object.getString("name");
						String unit = object.getString("unit");
						String update_time = object.getString("updateTime");
						String category = object.getString("category");
						Integer category_id = object.getInt("categoryId");
						String is_select_store = object
								.getString("isSelectStore");

						// 更新产品更新时间
						if (update_time.compareTo(productUpdateTime) > 0) {
							productUpdateTime = update_time;
						}

						// Upsert: a failed insert, such as one rejected for an existing id, falls
						// back to an update keyed by id with the same values.
						try {
							dbService
									.getWritableDatabase()
									.execSQL(
											"insert into product(id,active,code,count_limit,multiple,name,unit,update_time,category,category_id,is_select_store) values(?,?,?,?,?,?,?,?,?,?,?)",
											new Object[] { id, active, code,
													count_limit, multiple, name,
													unit, update_time, category,
													category_id,
													is_select_store });

						} catch (Exception e) {
							// 产品已经存在，更新产品信息
							e.printStackTrace();
							dbService
									.getWritableDatabase()
									.execSQL(
											"update product set active=?,code=?,count_limit=?,multiple=?,name=?,unit=?,update_time=?,category=?,category_id=?,is_select_store=? where id=?",
											new Object[] { active, code,
													count_limit, multiple, name,
													unit, update_time, category,
													category_id,
													is_select_store, id });

							Log.e("LoginActivity",
									code + "...." + name + "..."
											+ is_select_store + "..."
											+ category_id);

						}

						// 更新产品仓库
						JSONArray storeIds = object.getJSONArray("storeIds");
						// 先删除之前的仓库，再加入新的仓库
						dbService
								.getWritableDatabase()
								.execSQL(
										"delete from product_store where product_id= ?",
										new Object[] { id });
						for (int j = 0; j < storeIds.length(); j++) {
							int storeId = storeIds.getInt(j);
							dbService
									.getWritableDatabase()
									.execSQL(
											"insert into product_store(product_id,store_id) values(?,?) ",
											new Object[] { id, storeId });
						}

						// 更新产品工厂
						JSONArray factoryIds = object.getJSONArray("factoryIds");
						// 先删除之前的工厂，再加入新的工厂
						dbService
								.getWritableDatabase()
								.execSQL(
										"delete from product_factory where product_id= ?",
										new Object[] { id });
						for (int j = 0; j < factoryIds.length(); j++) {
							int factoryId = factoryIds.getInt(j);
							dbService
									.getWritableDatabase()
									.execSQL(
											"insert into product_factory(product_id,factory_id) values(?,?) ",
											new Object[] { id, factoryId });
						}

						Log.e("LoginActivity",
								code + "...." + name);

					}
					// The time is committed only after the whole loop. If an exception cuts the
					// loop short, the next sync asks again from the old time, and the rows already
					// written are simply upserted again.
					preferences.edit()
							.putString("productUpdateTime", productUpdateTime)
							.commit();
				}

				// 增加或更新产品类别
				JSONArray categoryArray = jsonObject.getJSONArray("category");

				if (categoryArray != null) {
					for (int i = 0; i < categoryArray.length(); i++) {
						JSONObject object = categoryArray.getJSONObject(i);
						Integer id = object.getInt("id");
						String is_leaf = object.getString("isLeaf");
						String name = object.getString("name");
						String update_time = object.getString("updateTime");
						String parent_id = object.getString("parentId");

						// 更新类别更新时间
						if (update_time.compareTo(categoryUpdateTime) > 0) {
							categoryUpdateTime = update_time;
						}

						try {
							dbService
									.getWritableDatabase()
									.execSQL(
											"insert into category(id,name,update_time,parent_id,is_leaf) values(?,?,?,?,?)",
											new Object[] { id, name,
													update_time, parent_id,
													is_leaf });

						} catch (Exception e) {
							// 类别已经存在，更新类别
							e.printStackTrace();
							dbService
									.getWritableDatabase()
									.execSQL(
											"update category set name=?,update_time=?,parent_id=?,is_leaf=? where id=?",
											new Object[] { name, update_time,
													parent_id, is_leaf, id });
						}

					}
					preferences.edit()
							.putString("categoryUpdateTime", categoryUpdateTime)
							.commit();
				}

				// The type is saved last, only after both sections succeed. After a failed sync
				// the old type stays, so a changed type triggers the wipe again on the next login.
				preferences.edit().putString("type", type).commit();

			} else {
				// 关闭连接
				httpGet.abort();
			}

		} catch (Exception e) {
			// 关闭连接
			httpGet.abort();
		} finally {
			// Runs on success, failure and non-200 alike, so the database opened during the sync
			// is always closed.
			dbService.close();
		}
	}

	/**
	 * 同步参数
	 */
	private void syncParam() {
		HttpClient httpClient = HttpClientUtil.getHttpClient(this);
		SharedPreferences preferences = getSharedPreferences("application", Context.MODE_PRIVATE);
		String url = Global.getBaseUrl() + "/sync/syncParam.htm";
		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject jsonObject = new JSONObject(
						EntityUtils.toString(response.getEntity()));
				preferences
						.edit()
						.putString("orderWaiGouTime",
								jsonObject.getString("orderWaiGouTime"))
						.putString("orderFeiWaiGouTime",
								jsonObject.getString("orderFeiWaiGouTime"))
						.commit();
			} else {
				// 关闭连接
				httpGet.abort();
			}
		} catch (Exception e) {
			// 关闭连接
			httpGet.abort();
		}
	}

	/**
	 * 获取用户信息
	 */
	private void getUserInfo() {
		HttpClient httpClient = HttpClientUtil.getHttpClient(this);

		String url = Global.getBaseUrl() + "/getUserInfo.htm";
		HttpGet httpGet = new HttpGet(url);

		try {
			HttpResponse response = httpClient.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject user = new JSONObject(
						EntityUtils.toString(response.getEntity()))
						.getJSONObject("userInfo");
				this.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit()
						.putInt("storeId", user.getInt("storeId"))
						.putString("storeCode", user.getString("storeCode"))
						.putString("storeName", user.getString("storeName"))
						.putString("user_id", user.getString("user_id"))
						.putString("user_name", user.getString("user_name"))
						.putString("user_phone", user.getString("user_phone"))
						.putString("supervisor", user.getString("supervisor"))
						.putString("supervisor_phone", user.getString("supervisor_phone"))
						.putString("report_sale", user.getString("report_sale"))
						.putString("report_fee", user.getString("report_fee"))
						.putString("report_stock", user.getString("report_stock"))
						.putString("store_type", user.getString("storeType"))
						.putString("org_path", user.getString("orgPath"))
						.putInt("roleId", user.getInt("role_id"))
						.putString("roleName", user.getString("role_name"))
						.commit();

			} else {
				// 关闭连接
				httpGet.abort();
			}
		} catch (Exception e) {
			// 关闭连接
			httpGet.abort();
		}
	}

	public void updatePasswordWarn(String lastLoginTime) {

	}

	/**
	 * Builds a per-device id from ANDROID_ID, the device id and the SIM serial. String
	 * concatenation with "" turns a null value into "null", so hashCode never meets null.
	 */
	public String getUniqueId() {
		final TelephonyManager tm = (TelephonyManager) getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();

		androidId = ""
				+ Settings.Secure.getString(getContentResolver(),
						Settings.Secure.ANDROID_ID);
		Log.e("LoginActivity",tmDevice);

		// The high 64 bits come from the ANDROID_ID hash and the low 64 bits from the device id
		// hash shifted up 32 and ORed with the SIM serial hash. The result stays the same across
		// calls while those three inputs are unchanged.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		return deviceUuid.toString();
	}
}
