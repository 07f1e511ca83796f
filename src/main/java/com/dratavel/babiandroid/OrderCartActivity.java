/*
 * Shows the server-side "order_cart" as product rows grouped by category, lets the user edit and
 * tick quantities, and submits the ticked rows as an order. On create, a worker thread fetches the
 * cart (product id to quantity) and the previous day's report. It then posts back to build the
 * rows from the local product table and attach the submit handler. Every network call runs on a
 * new thread and hands view changes to handler; itemMap, cartData and yesterdayData are read by
 * the row and submit listeners after that load. Submitting first saves the quantities to the cart,
 * reloads itemMap, and only then posts the order report.
 */
package com.dratavel.babiandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavel.babiandroid.exception.ClientNetException;
import com.dratavel.babiandroid.exception.SessionTimeoutException;
import com.dratavel.babiandroid.http.CartHttp;
import com.dratavel.babiandroid.util.DbService;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;
import com.dratavel.babiandroid.util.StringUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Runs inside a parent activity; dialogs, toasts, intents and CartHttp all use getParent() as
 * their context rather than this activity.
 */
public class OrderCartActivity extends BaseActivity {
	private CartHttp cartHttp;
	/**
	 * Every active product from the local product table, as maps with keys id, product,
	 * count_limit, multiple, unit and category; filled only when the cart is non-empty.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Entries of data whose id is in the cart, in itemMap key order; the submit and focus checks
	 * look up count_limit and multiple here.
	 */
	private List<Map<String, Object>> cartData = new ArrayList<Map<String, Object>>();
	/**
	 * Distinct categories of cartData in first-seen order; one bordered block is built for each
	 * entry.
	 */
	private List<String> categoryList = new ArrayList<String>();
	/**
	 * Cart contents from the server, product id to quantity text; a rejected field is reset to
	 * this value, and it is reloaded after each add or delete.
	 */
	private Map<String, String> itemMap;
	/**
	 * Previous-day quantities keyed by product name, not id, as the row builder looks them up.
	 */
	private Map<String, String> yesterdayData ;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		// getParent() is the hosting activity, used here and by every dialog and toast below.
		cartHttp = new CartHttp(getParent());

		((TextView) findViewById(R.id.tv_title)).setText("购物车");

		((ImageButton) findViewById(R.id.btn_back))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		((ImageButton) findViewById(R.id.btn_add))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getParent(),
								OrderCategoryActivity.class);
						// Opens the category picker with parentId "1" and isMultiple true; rows on
						// this screen are built only in onCreate, so products added there appear
						// here only when onCreate runs again.
						intent.putExtra("parentId", "1");
						intent.putExtra("isMultiple", true);
						startActivity(intent);
					}
				});

		((ImageButton) findViewById(R.id.btn_delete_all))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(getParent())
								.setTitle("提醒")
								.setMessage("确定要全部删除吗？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// The clear runs on a worker thread after
												// confirmation; on success the content area is
												// replaced by the empty message, while on either
												// exception the shown rows stay as they are.
												new Thread(new Runnable() {
													@Override
													public void run() {
														try {
															cartHttp.clearCart("order_cart");
															handler.post(new Runnable(){ 
																@Override
																public void run() {
																	showEmptyContent();
																}
															});
														} catch (ClientNetException e) {
															processClientNetExeption(e);
														} catch (SessionTimeoutException e) {
															processSessionTimeoutExeption(e);
														}
													}
												}).start();
											}
										}).setNegativeButton("取消", null)
								.create().show();
					}
				});

		// Initial load: both requests finish before anything is posted, so the listeners built
		// below never see itemMap or yesterdayData unset. If either request throws, nothing is
		// posted, no rows are built and the submit button gets no listener from this code.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Both calls block on the network, which is why they run on this thread and
					// not in onCreate itself.
					itemMap = cartHttp.getCartItems("order_cart");
					yesterdayData = cartHttp.getYesterdayReport("order_cart");
					handler.post(new Runnable() {
						@Override
						public void run() {

							((ImageButton) findViewById(R.id.btn_submit_order))
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											// isChecked records whether any row was ticked;
											// isValidate turns false at the first rejected row and
											// stops the scan. Accepted ids and quantities are
											// collected in matching order for the confirmed
											// submit.
											boolean isValidate = true;
											boolean isChecked = false;
											LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);
											final List<String> idList = new ArrayList<String>();
											final List<String> quantityList = new ArrayList<String>();
											for (int i = 0; i < container
													.getChildCount(); i++) {
												LinearLayout llCategory = (LinearLayout) container
														.getChildAt(i);
												// Child 0 of each category block is its header view,
												// so product rows start at index 1.
												for (int j = 1; j < llCategory
														.getChildCount(); j++) {
													ViewGroup vProduct = (ViewGroup) llCategory
															.getChildAt(j);
													if (((CheckBox) vProduct.findViewById(R.id.cb_select_product))
															.isChecked()) {
														isChecked = true;
														String id = ((TextView) vProduct
																.findViewById(R.id.tv_id))
																.getText()
																.toString();
														String product = ((TextView) vProduct
																.findViewById(R.id.tv_product))
																.getText()
																.toString();
														EditText etQuantity = (EditText) vProduct
																.findViewById(R.id.et_quantity);
														String quantity = etQuantity
																.getText()
																.toString();
														Log.i("OrderCartActivity",
																product
																		+ "="
																		+ quantity);
														// Checks run in order: empty, not an integer,
														// negative, not a multiple, above count_limit. Any
														// failure shows a toast, focuses the field, resets
														// it to the cart value from itemMap (or empty when
														// absent) and ends the scan.
														if (quantity == null
																|| quantity
																		.length() == 0) {
															ToastUtil
																	.showToast(
																			getParent(),
																			product
																					+ "的数量不能为空");
															etQuantity
																	.requestFocus();
															etQuantity
																	.setText(itemMap
																			.get(id) != null ? itemMap
																			.get(id)
																			: "");
															isValidate = false;
															// This break leaves only the product loop; the
															// isValidate check after it ends the category loop
															// too.
															break;
														} else if (!StringUtil.isInteger(quantity)) {
															ToastUtil.showToast(getParent(), product + "的数量不正确");
															etQuantity.requestFocus();
															etQuantity.setText(itemMap.get(id) != null ? itemMap.get(id) : "");
															isValidate = false;
															break;
														} else {
															if (Integer
																	.parseInt(quantity) < 0) {
																ToastUtil
																		.showToast(
																				getParent(),
																				product
																						+ "的数量不能小于0");
																etQuantity
																		.requestFocus();
																etQuantity.setText(itemMap
																		.get(id) != null ? itemMap
																		.get(id)
																		: "");
																isValidate = false;
																break;
															} else {
																// Defaults used when the id is not found in
																// cartData; with multiple 1 and count_limit 1, only
																// 0 and 1 pass the checks below.
																int count_limit = 1;
																int multiple = 1;
																for (Map<String, Object> map : cartData) {
																	if (map.get(
																			"id")
																			.toString()
																			.equals(id)) {
																		// The casts rely on count_limit and multiple being
																		// stored as Integer, as the cursor loop puts them.
																		count_limit = (Integer) map
																				.get("count_limit");
																		multiple = (Integer) map
																				.get("multiple");
																		break;
																	}
																}
																// Example with multiple 6 and count_limit 48: 14
																// fails here (14 % 6 = 2), 54 passes here but fails
																// the limit below, and 18 is accepted.
																if (Integer
																		.parseInt(quantity)
																		% multiple != 0) {
																	ToastUtil
																			.showToast(
																					getParent(),
																					product
																							+ "的数量必须为"+multiple+"的倍数");
																	etQuantity
																			.requestFocus();
																	etQuantity
																			.setText(itemMap
																					.get(id) != null ? itemMap
																					.get(id)
																					: "");
																	isValidate = false;
																	break;
																} else {
																	if (Integer
																			.parseInt(quantity) > count_limit) {
																		ToastUtil
																				.showToast(
																						getParent(),
																						product
																								+ "的数量不能大于"+count_limit);
																		etQuantity
																				.requestFocus();
																		etQuantity
																				.setText(itemMap
																						.get(id) != null ? itemMap
																						.get(id)
																						: "");
																		isValidate = false;
																		break;
																	} else {
																		// Only rows that pass every check reach these lists,
																		// so index i of idList and quantityList always
																		// describes one product.
																		idList.add(id);
																		quantityList
																				.add(quantity);
																	}
																}
															}
														}
													}
												}
												// Stops scanning further categories once a row is
												// rejected; rows already accepted are dropped, since
												// nothing is submitted.
												if (!isValidate) {
													break;
												}
											}

											// With no ticked row nothing is sent; a rejected row
											// shows only its own toast, with no confirmation
											// dialog.
											if (!isChecked) {
												ToastUtil.showToast(getParent(),
														"请选择提交项");
											} else if (isValidate) {
												new AlertDialog.Builder(
														getParent())
														.setTitle("提醒")
														.setMessage("确定提交吗？")
														.setPositiveButton(
																"确定",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		new Thread(
																				new Runnable() {
																					@Override
																					public void run() {
																						try {
																							// The report is posted only after this cart update
																							// and refresh succeed.
																							cartHttp.addCartItem(
																									"order_cart",
																									idList,
																									quantityList);

																							// Reloading here means a later rejected field falls
																							// back to the quantities just saved.
																							itemMap = cartHttp
																									.getCartItems("order_cart");
																						} catch (ClientNetException e) {
																							processClientNetExeption(e);
																							return;
																						} catch (SessionTimeoutException e) {
																							processSessionTimeoutExeption(e);
																							return;
																						}

																						HttpClient httpClient = HttpClientUtil
																								.getHttpClient(getParent());
																						String url = Global
																								.getBaseUrl()
																								+ "/report/reportOrder.htm";
																						HttpPost httpPost = new HttpPost(
																								url);
																						List<NameValuePair> params = new ArrayList<NameValuePair>();
																						try {
																							// Pairs are added per product in list order, then
																							// one source field; for example, ids 12 and 30 with
																							// quantities 6 and 2 give productId=12,
																							// productNum=6, productId=30, productNum=2,
																							// source=1, form-encoded as UTF-8.
																							for (int i = 0; i < idList
																									.size(); i++) {
																								params.add(new BasicNameValuePair(
																										"productId",
																										idList.get(i)));
																								params.add(new BasicNameValuePair(
																										"productNum",
																										quantityList
																												.get(i)));
																							}
																							params.add(new BasicNameValuePair(
																									"source",
																									String.valueOf(1)));
																							httpPost.setEntity(new UrlEncodedFormEntity(
																									params,
																									HTTP.UTF_8));
																							HttpResponse response = httpClient
																									.execute(httpPost);

																							// A 200 reply must be JSON with string fields result
																							// and message; a result other than true or false
																							// shows nothing, and a missing field throws
																							// JSONException, which the catch below reports as a
																							// network failure.
																							if (response
																									.getStatusLine()
																									.getStatusCode() == HttpStatus.SC_OK) {
																								JSONObject jsonObject = new JSONObject(
																										EntityUtils.toString(response
																												.getEntity()));
																								final String result = jsonObject
																										.getString("result");
																								final String message = jsonObject
																										.getString("message");
																								if (result
																										.equalsIgnoreCase("true")) {

																									handler.post(new Runnable() {
																										public void run() {
																											ToastUtil
																													.showToast(
																															getParent(),
																															"订单提交成功");
																										}
																									});

																								} else if (result
																										.equalsIgnoreCase("false")) {
																									handler.post(new Runnable() {
																										public void run() {
																											ToastUtil
																													.showToast(
																															getParent(),
																															"提交失败:"
																																	+ message);
																										}
																									});
																								}
																							} else if (response
																									.getStatusLine()
																									.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
																								// 403 is treated as an expired login: after the
																								// toast, LoginActivity is started with
																								// FLAG_ACTIVITY_CLEAR_TOP from this worker thread.
																								httpPost.abort();
																								handler.post(new Runnable() {
																									public void run() {
																										ToastUtil
																												.showToast(
																														getParent(),
																														"登录超时，请重新登录。");
																									}
																								});

																								Intent intent = new Intent(
																										getParent(),
																										LoginActivity.class);
																								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																								startActivity(intent);

																							} else {
																								// Any other status aborts the request and shows a
																								// generic server-error toast.
																								httpPost.abort();
																								handler.post(new Runnable() {
																									public void run() {
																										ToastUtil
																												.showToast(
																														getParent(),
																														"服务器故障,请稍后重试");
																									}
																								});
																							}
																						} catch (Exception e) {
																							// Catches every failure of building, sending or
																							// parsing the report, including JSON errors after a
																							// 200 reply, and shows the same network message for
																							// all of them.
																							httpPost.abort();
																							e.printStackTrace();
																							handler.post(new Runnable() {
																								public void run() {
																									ToastUtil
																											.showToast(
																													getParent(),
																													"提交失败，请检查网络连接");
																								}
																							});
																						}
																					}
																				})
																				.start();
																	}
																})
														.setNegativeButton("取消",
																null).create()
														.show();
											}
										}
									});

							// An empty cart skips all building and falls through to the empty
							// message.
							if (!itemMap.isEmpty()) {
								DbService dbService = new DbService(OrderCartActivity.this);
								// Only rows with active = 'Y' are read; the cursor is walked from
								// first to after-last, then it and the database are closed before
								// any view is built.
								Cursor cursor = dbService.getReadableDatabase()
										.rawQuery(
												"select id,name,count_limit,multiple,unit,category from product where  active= ?",
												new String[] { "Y" });
								cursor.moveToFirst();
								while (!cursor.isAfterLast()) {
									Map<String, Object> map = new HashMap<String, Object>();
									map.put("id", cursor.getString(0));
									map.put("product", cursor.getString(1));
									map.put("count_limit", cursor.getInt(2));
									map.put("multiple", cursor.getInt(3));
									map.put("unit", cursor.getString(4));
									map.put("category", cursor.getString(5));
									data.add(map);
									cursor.moveToNext();
								}
								cursor.close();
								dbService.close();
		
								// Joins cart ids to active products; a cart id with no active
								// product gets no row. Categories are recorded in first-seen
								// order, so the blocks appear in that order.
								for (String id : itemMap.keySet()) {
									for (Map<String, Object> map : data) {
										if (map.get("id").equals(id)) {
											cartData.add(map);
											if (!categoryList.contains(map.get(
													"category").toString())) {
												categoryList.add(map.get(
														"category").toString());
											}
											break;
										}
									}
								}
								final LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);
								LayoutInflater inflater = getLayoutInflater();
								for (String category : categoryList) {
									final LinearLayout llCategory = new LinearLayout(
											OrderCartActivity.this);
									llCategory
											.setOrientation(LinearLayout.VERTICAL);
									llCategory
											.setBackgroundResource(R.drawable.bg_round);
									// One LayoutParams with a top margin of 10 is shared by the
									// block, its header and every product row.
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,
											LinearLayout.LayoutParams.WRAP_CONTENT);
									params.topMargin = 10;
									llCategory.setLayoutParams(params);

									final View categoryView = inflater.inflate(
											R.layout.view_cart_item_category,
											null);
									((TextView) categoryView
											.findViewById(R.id.tv_category))
											.setText(category);
									// The empty handler makes the header clickable while a tap on
									// it does nothing.
									categoryView
											.setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
												}
											});

									categoryView
											.findViewById(
													R.id.cb_select_category)
											.setOnClickListener(
													new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															// The category checkbox sets every product checkbox
															// in its block to its own state, again starting at
															// index 1 to skip the header.
															CheckBox cbSelectCategory = (CheckBox) v;
															for (int i = 1; i < llCategory
																	.getChildCount(); i++) {
																View vProduct = llCategory
																		.getChildAt(i);
																((CheckBox) vProduct
																		.findViewById(R.id.cb_select_product))
																		.setChecked(cbSelectCategory
																				.isChecked());
															}
														}
													});

									llCategory.addView(categoryView, params);

									for (final Map<String, Object> map : cartData) {
										if (map.get("category").toString()
												.equals(category)) {
											final View productView = inflater
													.inflate(
															R.layout.view_cart_item_product,
															null);
											((TextView) productView
													.findViewById(R.id.tv_product))
													.setText(map
															.get("product")
															.toString());

											((TextView) productView
													.findViewById(R.id.tv_id))
													.setText(map.get("id")
															.toString());

											((TextView) productView
													.findViewById(R.id.tv_unit))
													.setText(map.get("unit")
															.toString());
											final EditText etQuantity = (EditText) productView
													.findViewById(R.id.et_quantity);
											// The field starts at the cart quantity, or empty when
											// itemMap has no entry for the id.
											String quant = itemMap.get(map.get(
													"id").toString()) != null ? itemMap
													.get(map.get("id")
															.toString())
													: "";
											etQuantity.setText(quant);
											final TextView tvYesterday = (TextView) productView.findViewById(R.id.tv_quantity_2);
											// Looked up by product name. The label is black only
											// when the previous-day text equals the cart text
											// exactly, so "5" against "5" is black while "05"
											// against "5" is red; a missing entry is red and shows
											// 0.
											final String yesterdayQuant = yesterdayData.get(map.get("product").toString());
											if(yesterdayQuant!=null){
												if(yesterdayQuant.equals(quant)){
													tvYesterday.setTextColor(Color.BLACK);
												}else{
													tvYesterday.setTextColor(Color.RED);
												}
												tvYesterday.setText("昨日:"+yesterdayQuant);
											}else{
												tvYesterday.setTextColor(Color.RED);
												tvYesterday.setText("昨日:0");
											}
											// On losing focus, a ticked row runs the same checks
											// as submit but does not move focus; a rejected value
											// is reset from itemMap, and an accepted one only
											// recolors the previous-day label against the typed
											// value. Nothing is saved until submit.
											etQuantity.setOnFocusChangeListener(new OnFocusChangeListener(){
												@Override
												public void onFocusChange(View v, boolean hasFocus) {
													if(!hasFocus&&((CheckBox) productView.findViewById(R.id.cb_select_product)).isChecked()){
														String id = ((TextView) productView.findViewById(R.id.tv_id)).getText().toString();
														String product = ((TextView) productView.findViewById(R.id.tv_product)).getText().toString();
														EditText etQuantity = (EditText) productView.findViewById(R.id.et_quantity);
														String quantity = etQuantity.getText().toString();	
														if (quantity == null
																|| quantity
																		.length() == 0) {
															ToastUtil
																	.showToast(
																			getParent(),
																			product
																					+ "的数量不能为空");
															etQuantity
																	.setText(itemMap
																			.get(id) != null ? itemMap
																			.get(id)
																			: "");
														} else if (!StringUtil.isInteger(quantity)) {
															ToastUtil.showToast(getParent(), product + "的数量不正确");
															etQuantity.setText(itemMap.get(id) != null ? itemMap.get(id) : "");
														} else {
															if (Integer
																	.parseInt(quantity) < 0) {
																ToastUtil
																		.showToast(
																				getParent(),
																				product
																						+ "的数量不能小于0");
																etQuantity.setText(itemMap
																		.get(id) != null ? itemMap
																		.get(id)
																		: "");
															} else {
																// Same defaults and cartData lookup as the submit
																// handler, so both checks give the same result for a
																// given product.
																int count_limit = 1;
																int multiple = 1;
																for (Map<String, Object> map : cartData) {
																	if (map.get(
																			"id")
																			.toString()
																			.equals(id)) {
																		count_limit = (Integer) map
																				.get("count_limit");
																		multiple = (Integer) map
																				.get("multiple");
																		break;
																	}
																}
																if (Integer
																		.parseInt(quantity)
																		% multiple != 0) {
																	ToastUtil
																			.showToast(
																					getParent(),
																					product
																							+ "的数量必须为"+multiple+"的倍数");
																	etQuantity
																			.setText(itemMap
																					.get(id) != null ? itemMap
																					.get(id)
																					: "");
																} else {
																	if (Integer
																			.parseInt(quantity) > count_limit) {
																		ToastUtil
																				.showToast(
																						getParent(),
																						product
																								+ "的数量不能大于"+count_limit);
																		etQuantity
																				.setText(itemMap
																						.get(id) != null ? itemMap
																						.get(id)
																						: "");
																		
																	} else {
																		if (yesterdayQuant != null) {
																			if (yesterdayQuant.equals(quantity)) {
																				tvYesterday
																						.setTextColor(Color.BLACK);
																			} else {
																				tvYesterday
																						.setTextColor(Color.RED);
																			}
																			tvYesterday
																					.setText("昨日:"
																							+ yesterdayQuant);
																		} else {
																			tvYesterday
																					.setTextColor(Color.RED);
																			tvYesterday.setText("昨日:0");
																		}
																		
																	}
																}
															}
														}
													}
												}
											}
											);
											productView
													.findViewById(R.id.iv_delete)
													.setOnClickListener(
															new OnClickListener() {
																@Override
																public void onClick(
																		View v) {
																	new AlertDialog.Builder(
																			getParent())
																			.setTitle(
																					"提醒")
																			.setMessage(
																					"确定要删除吗？")
																			.setPositiveButton(
																					"确定",
																					new DialogInterface.OnClickListener() {
																						@Override
																						public void onClick(
																								DialogInterface dialog,
																								int which) {
																							// Deletes this row's product from the cart and
																							// reloads itemMap before any view changes; on either
																							// exception the row stays on screen.
																							new Thread(
																									new Runnable() {
																										@Override
																										public void run() {
																											try {
																												cartHttp.deleteCartItem(
																														"order_cart",
																														map.get(
																																"id")
																																.toString());
																												itemMap = cartHttp
																														.getCartItems("order_cart");
																												handler.post(new Runnable() {
																													@Override
																													public void run() {
																														// After the row goes, a block left with only its
																														// header (child count 1) is removed as well, and an
																														// empty container switches to the empty message.
																														llCategory
																																.removeView(productView);
																														if (llCategory
																																.getChildCount() == 1) {
																															container
																																	.removeView(llCategory);
																														}

																														if (container
																																.getChildCount() == 0) {
																															showEmptyContent();
																														}
																													}
																												});

																											} catch (ClientNetException e) {
																												processClientNetExeption(e);
																											} catch (SessionTimeoutException e) {
																												processSessionTimeoutExeption(e);
																											}
																										}

																									})
																									.start();
																						}

																					})
																			.setNegativeButton(
																					"取消",
																					null)
																			.create()
																			.show();
																}
															});
											llCategory.addView(productView,
													params);
										}
									}
									container.addView(llCategory);
								}
								// Returning here stops the empty message from replacing the rows
								// just built.
								return;
							}
							showEmptyContent();
						}
					});
				} catch (ClientNetException e) {
					processClientNetExeption(e);
				} catch (SessionTimeoutException e) {
					processSessionTimeoutExeption(e);
				}

			}
		}).start();
	}
	/**
	 * Removes every child of ll_content and adds one centered grey message filling the area; it is
	 * called for an empty initial cart, after clear-all, and when deletes leave no block.
	 */
	private void showEmptyContent(){
		LinearLayout llContent = (LinearLayout) findViewById(R.id.ll_content);
		llContent.removeAllViews();
		TextView tvEmpty = new TextView(getParent());
		tvEmpty.setText("购物车为空");
		tvEmpty.setTextColor(Color.parseColor("#505A70"));
		tvEmpty.setTextSize(16);
		tvEmpty.setGravity(Gravity.CENTER);
		llContent.addView(tvEmpty,
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.MATCH_PARENT));
	}
	/**
	 * Reports session resume and pause to MobclickAgent; each call is paired with the one in
	 * onPause.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
