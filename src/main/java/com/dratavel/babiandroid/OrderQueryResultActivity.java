/*
 * Shows the results of one report query chosen by the "type" extra. It builds a query URL from
 * either a list of complaint ids or a date range and status, fetches JSON on a background thread,
 * maps each record of the "result" array to a row map, and builds an adapter whose layout depends
 * on the type. The adapter, dates and status are fields set in onCreate or on the worker thread
 * and read by the runnables posted through the handler. List binding and toasts run on the main
 * thread through those posts. A 403 response sends the user to the login screen; any other failure
 * shows a toast.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dratavel.babiandroid.util.DateUtil;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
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

public class OrderQueryResultActivity extends Activity {

	/**
	 * Assigned on the worker thread before the handler post that attaches it, so the posted
	 * runnable always binds the adapter built for this response.
	 */
	SimpleAdapter adapter;
	private Handler handler = new Handler();
	/**
	 * When present, the query asks for exactly these complaint ids and the date and status fields
	 * stay unset; when absent, the query runs by date range and status.
	 */
	private int[] complainId;
	/**
	 * Stays null for an id-based query, which is why the settled-totals check below tests for null
	 * first.
	 */
	private String status;
	private String startDate;
	private String endDate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_order_query_result);
		Intent intent = this.getIntent();
		this.complainId = intent.getIntArrayExtra("complainId");
		final String type = intent.getStringExtra("type");
		TextView tvTitle = (TextView) this.findViewById(R.id.tv_title);
		String title;
		// Any type other than the four named ones, including "complain", falls through to the
		// complaint title; the query action and adapter choice below use the same fallback.
		if (type.equals("order"))
			title = "订单上报查询结果";
		else if (type.equals("sale"))
			title = "销量上报查询结果";
		else if (type.equals("stock"))
			title = "库存上报查询结果";
		else if (type.equals("fee"))
			title = "费用上报查询结果";
		else
			title = "投诉建议查询结果";
		tvTitle.setText(title);
		ImageButton btnClose = (ImageButton) this.findViewById(R.id.btn_back);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageButton btnSearch = (ImageButton) this.findViewById(R.id.btn_search);
		// Opens the criteria screen for the same type, so the user can run a new query from the
		// results.
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), OrderQueryActivity.class);
				intent.putExtra("type", type);
				startActivity(intent);
			}
		});
		if (this.complainId == null) {
			// A missing status extra means all statuses ("全部").
			this.status = intent.getStringExtra("status") == null ? "全部" : intent.getStringExtra("status");
			Date today = new Date();
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			this.startDate = intent.getStringExtra("startDate");
			// A missing start date defaults to today, or for orders to the date
			// DateUtil.dateAdd(today, 1) yields; the end date below follows the same rule, so a
			// default query covers a single day.
			if (this.startDate == null) {
				this.startDate = format.format(today);
				if (type.equals("order")) {
					this.startDate = format.format(DateUtil.dateAdd(today, 1));
				}
			}
			this.endDate = intent.getStringExtra("endDate");
			if (this.endDate == null) {
				this.endDate = format.format(today);
				if (type.equals("order")) {
					this.endDate = format.format(DateUtil.dateAdd(today, 1));
				}
			}
			TextView tvDate = (TextView) this.findViewById(R.id.tv_date);
			tvDate.setText("查询日期:" + this.startDate + "至" + this.endDate);
		} else {
			// Id-based queries have no date range to show.
			this.findViewById(R.id.tv_date).setVisibility(View.GONE);
		}
		// The HTTP request runs off the main thread; results reach the views only through handler
		// posts.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = HttpClientUtil.getHttpClient(getContext());
				String action;
				if (type.equals("order"))
					action = "queryOrder";
				else if (type.equals("sale"))
					action = "querySale";
				else if (type.equals("stock"))
					action = "queryStock";
				else if (type.equals("fee"))
					action = "queryFee";
				else
					action = "queryComplain";
				String url;
				if (complainId != null) {
					// Repeats the parameter once per id, e.g. ids {3, 7, 9} give
					// "complainId=3&complainId=7&complainId=9".
					String ids = "complainId=" + complainId[0];
					for (int i = 1; i < complainId.length; i++) {
						ids += "&complainId=" + complainId[i];
					}
					url = Global.getBaseUrl() + "/query/" + action + ".htm?" + ids;
				} else {
					// The three values are appended to the query string as they are.
					url = Global.getBaseUrl() + "/query/" + action + ".htm?startDate=" + startDate + "&endDate="
							+ endDate + "&status=" + status;
				}
				HttpGet get = new HttpGet(url);
				try {
					HttpResponse response = httpClient.execute(get);
					// Only a 200 response is parsed; 403 and other codes take the branches below.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
						JSONArray array = json.getJSONArray("result");
						final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject record = array.getJSONObject(i);
							Map<String, Object> m = new HashMap<String, Object>();
							if (type.equals("order") || type.equals("sale") || type.equals("stock")) {
								if (type.equals("order")) {
									String create_time = record.getString("create_time");
									String update_time = record.getString("update_time");
									Log.i("updateTime", update_time);
									String flag = "";
									// Characters 11–15 are read as the HH:mm part of a "yyyy-MM-dd
									// HH:mm" timestamp, and zero-padded times compare correctly as
									// strings. A create time of 13:05 is past 12:00, so the row is
									// flagged as an added order. Otherwise, an update time such as
									// 09:40 against a create time of 08:15 flags the row as
									// modified. The "null" string check covers org.json returning
									// "null" for a JSON null.
									if (create_time.substring(11, 16).compareTo("12:00") > 0) {
										flag = "[加单]";
									} else if (update_time != null && !update_time.equals("null")
											&& update_time.substring(11, 16).compareTo(create_time.substring(11, 16)) > 0) {
										flag = "[修改]";
									}
									// Only order rows carry a flag; it is empty when neither
									// condition holds.
									m.put("flag", flag);

								}
								m.put("product", record.get("product"));
								m.put("quantity", record.get("quantity"));
								m.put("unit", record.get("unit"));
							} else if (type.equals("fee")) {
								m.put("product", record.get("product"));
								m.put("money", record.get("money"));
							} else {
								// Complaint fields pass through the helper below so JSON nulls
								// become empty strings, which the detail intent and totals rely
								// on.
								m.put("complainType", toString(record.get("complainType")));
								m.put("product", toString(record.get("product")));
								// Keeps only the first 10 characters, the date part; this field
								// bypasses the null mapping.
								m.put("createTime", String.valueOf(record.get("createTime")).substring(0, 10));
								m.put("quantity", toString(record.get("quantity")));
								m.put("unit", toString(record.get("unit")));
								m.put("factory", toString(record.get("factory")));
								m.put("matter", toString(record.get("matter")));
								m.put("remark", toString(record.get("remark")));
								m.put("status", toString(record.get("status")));
								m.put("checkSuggestion", toString(record.get("checkSuggestion")));
								m.put("payPrice", toString(record.get("payPrice")));
								m.put("payQuantity", toString(record.get("payQuantity")));
								m.put("payAmount", toString(record.get("payAmount")));
								m.put("payResult", toString(record.get("payResult")));
							}
							data.add(m);
						}
						if (type.equals("order") || type.equals("sale") || type.equals("stock")) {
							// Only an order query whose start and end dates are the same uses the
							// layout with the flag column. Sale, stock and multi-day order queries
							// use the plain three-column layout.
							if (type.equals("order") && startDate.equals(endDate)) {
								adapter = new SimpleAdapter(getContext(), data, R.layout.view_order_today_query_item, new String[] {
										"product", "quantity", "unit", "flag" }, new int[] { R.id.tv_name, R.id.tv_num,
										R.id.tv_unit, R.id.tv_flag });
							} else {
								adapter = new SimpleAdapter(getContext(), data, R.layout.view_query_item, new String[] {
										"product", "quantity", "unit" }, new int[] { R.id.tv_name, R.id.tv_num, R.id.tv_unit });
							}
						} else if (type.equals("fee")) {
							adapter = new SimpleAdapter(getContext(), data, R.layout.view_query_item_fee, new String[] {
									"product", "money" }, new int[] { R.id.tv_name, R.id.tv_money });
						} else {
							// Complaint rows use the adapter subclass that colours the status
							// text.
							adapter = new ComplainAdapter(getContext(), data, R.layout.view_query_item_complain, new String[] {
									"createTime", "product", "status", "quantity", "payQuantity", "payAmount" }, new int[] {
									R.id.tv_date, R.id.tv_product, R.id.tv_status, R.id.tv_complain_quantity_value,
									R.id.tv_pay_quantity_value, R.id.tv_pay_amount_value });

						}
						// The handler was created on the main thread with the activity, so this
						// runnable binds the list there.
						handler.post(new Runnable() {
							@Override
							public void run() {
								ListView lv = (ListView) findViewById(R.id.lv_result);
								lv.setVisibility(View.VISIBLE);

								findViewById(R.id.progressBar1).setVisibility(View.GONE);
								lv.setAdapter(adapter);
								// Shows the empty-state text when the result array had no records.
								lv.setEmptyView(findViewById(R.id.tv_empty));
								// Only the exact type "complain" gets detail navigation and
								// totals, even though other unknown types share the complaint
								// adapter.
								if (type.equals("complain")) {
									lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											// Complaint row values were all stored as strings by
											// the helper, so each toString here receives a
											// non-null value.
											Map<String, Object> m = data.get(position);
											Intent intent = new Intent(getContext(), ComplainQueryDetailActivity.class);
											intent.putExtra("complainType", m.get("complainType").toString());
											intent.putExtra("product", m.get("product").toString());
											intent.putExtra("quantity", m.get("quantity").toString());
											intent.putExtra("factory", m.get("factory").toString());
											intent.putExtra("matter", m.get("matter").toString());
											intent.putExtra("remark", m.get("remark").toString());
											intent.putExtra("status", m.get("status").toString());
											intent.putExtra("unit", m.get("unit").toString());
											intent.putExtra("checkSuggestion", m.get("checkSuggestion").toString());
											intent.putExtra("payPrice", m.get("payPrice").toString());
											intent.putExtra("payQuantity", m.get("payQuantity").toString());
											intent.putExtra("payAmount", m.get("payAmount").toString());
											intent.putExtra("payResult", m.get("payResult").toString());
											startActivity(intent);
										}

									});

									// Totals appear only for a date-range query filtered to
									// settled ("已结算") with at least one row. Empty strings count
									// as zero; for example, quantities "3", "" and "5" sum to 8.
									if (status != null && status.equals("已结算") && data.size() > 0) {
										int quantity = 0;
										int payQuantity = 0;
										float payAmount = 0.00f;
										for (Map<String, Object> m : data) {
											quantity += Integer.parseInt(((String) m.get("quantity")).equals("") ? "0"
													: (String) m.get("quantity"));
											payQuantity += Integer.parseInt(((String) m.get("payQuantity")).equals("") ? "0"
													: (String) m.get("payQuantity"));
											payAmount += Float.parseFloat(((String) m.get("payAmount")).equals("") ? "0.0"
													: (String) m.get("payAmount"));
										}
										findViewById(R.id.rl_total).setVisibility(View.VISIBLE);
										((TextView) findViewById(R.id.tv_complain_quantity_value)).setText(String
												.valueOf(quantity));
										((TextView) findViewById(R.id.tv_pay_quantity_value)).setText(String
												.valueOf(payQuantity));
										((TextView) findViewById(R.id.tv_pay_amount_value)).setText(String
												.valueOf(payAmount));
									}
								}
							}
						});
					} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						// Aborting releases the connection, since the entity is not read on this
						// path.
						get.abort();
						handler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(getContext(), "登录超时，请重新登录。");
							}
						});
						// CLEAR_TOP removes activities stacked above an existing login screen;
						// this intent is started directly from the worker thread.
						Intent intent = new Intent(getContext(), LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} else {
						get.abort();
						Log.i("OrderQueryResult", String.valueOf(response.getStatusLine().getStatusCode()));
						handler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(getContext(), "服务器故障,请稍后重试");
							}
						});
					}
				} catch (Exception e) {
					// Any exception, including JSON or substring errors, ends here with the
					// network-failure toast, and the progress bar is not hidden on this path.
					get.abort();
					e.printStackTrace();
					handler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showToast(getContext(), "查询失败，请检查网络连接");
						}
					});
				}
			}

			// Maps Java null, JSON null and the literal string "null" to ""; any other value
			// becomes its String.valueOf form, e.g. 12 becomes "12".
			private String toString(Object object) {
				String result = String.valueOf(object);
				if (String.valueOf(object).equals("null")) {
					result = "";
				}
				return result;
			}

		}).start();
	}

	/**
	 * Inside a tab group the parent activity is the context for adapters, toasts and intents; stand-alone,
	 * the activity itself is used.
	 */
	private Context getContext() {
		return this.getParent() != null ? this.getParent() : this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library records this screen's session time.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Sets the status text colour on each bound row by its status value.
	 */
	private class ComplainAdapter extends SimpleAdapter {

		public ComplainAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView tvStatus = (TextView) v.findViewById(R.id.tv_status);
			// Every branch sets a colour, so a recycled row view never keeps the colour of its
			// previous status; unlisted statuses get light grey.
			if (tvStatus.getText().equals("待核实")) {
				tvStatus.setTextColor(Color.RED);
			} else if (tvStatus.getText().equals("待处理")) {
				tvStatus.setTextColor(Color.BLUE);
			} else if (tvStatus.getText().equals("待审核")) {
				tvStatus.setTextColor(Color.MAGENTA);
			} else if (tvStatus.getText().equals("待结算")) {
				tvStatus.setTextColor(Color.GREEN);
			} else {
				tvStatus.setTextColor(Color.LTGRAY);
			}
			return v;
		}
	}

}
