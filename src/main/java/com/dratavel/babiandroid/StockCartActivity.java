/*
 * Shows the user's stock cart and lets them edit, delete and submit its items as a stock report.
 * onCreate wires the header buttons, then fetches the cart's item quantities on a worker thread.
 * It then joins them against the active products in the local SQLite table and builds one rounded
 * group per category on the UI thread. Each group holds a category header at child 0 and one
 * product row per cart item after it, and submit and category-select rely on that layout. Network
 * calls always run on new threads and post view changes back through handler, while itemMap is
 * rewritten by those threads after every cart change.
 */
package com.dratavel.babiandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class StockCartActivity extends BaseActivity{
	/**
	 * Created in onCreate before any thread starts and then shared by every worker thread below
	 * for the stock_cart calls.
	 */
	private CartHttp cartHttp;

	/**
	 * Every active product read from the local product table, one map per row with keys id,
	 * product, count_limit, multiple, unit and category; filled once in onCreate.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * The subset of data whose ids appear in itemMap, in itemMap key order; a cart id with no
	 * active product row gets no entry and so no row on screen.
	 */
	private List<Map<String, Object>> cartData = new ArrayList<Map<String, Object>>();
	// 商品分类列表
	private List<String> categoryList = new ArrayList<String>();
	// 购物车列表
	private Map<String, String> itemMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		// Dialogs, toasts and this helper all use the parent activity as their context rather than
		// this one.
		cartHttp = new CartHttp(getParent());

		((TextView) findViewById(R.id.tv_title)).setText("库存车");
		((ImageButton) findViewById(R.id.btn_submit_order)).setImageResource(R.drawable.x_submit_stock);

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
						// Opens the category picker at parent id "1" with multiple selection on.
						Intent intent = new Intent(getParent(),
								StockCategoryActivity.class);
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
												// The clear request runs off the UI thread, and only
												// the empty view change is posted back; on either
												// exception the list is left as it is.
												new Thread(new Runnable() {
													@Override
													public void run() {
														try {
															cartHttp.clearCart("stock_cart");
															handler.post(new Runnable() {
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
										}).setNegativeButton("取消", null).create()
								.show();
					}
				});

		// Initial load: fetch the cart first, then build the whole screen in one posted Runnable,
		// so the submit button has no listener until this fetch succeeds.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Maps product id to its saved quantity string; it is read later to prefill
					// each row's quantity field.
					itemMap = cartHttp.getCartItems("stock_cart");
					handler.post(new Runnable() {
						
						// Runs on the handler's thread once itemMap is known, attaching the submit
						// action and then either building the grouped list or showing the empty
						// message.
						@Override
						public void run() {
							((ImageButton) findViewById(R.id.btn_submit_order))
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											
											// isValidate turns false at the first bad quantity;
											// isChecked records whether any row was ticked at all,
											// so the two toasts below can tell "nothing selected"
											// from "bad input".
											boolean isValidate = true;
											boolean isChecked = false;
											LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);
											final List<String> idList = new ArrayList<String>();
											final List<String> quantityList = new ArrayList<String>();
											// Walks every category group in ll_container; each
											// child is one of the LinearLayouts built further
											// down.
											for (int i = 0; i < container
													.getChildCount(); i++) {

												LinearLayout ll= (LinearLayout) container
														.getChildAt(i);
												// Starts at 1 because child 0 of each group is the
												// category header, which has no product checkbox or
												// quantity field.
												for (int j = 1; j < ll.getChildCount(); j++) {
													ViewGroup viewProduct = (ViewGroup) ll.getChildAt(j);
													CheckBox checkbox = (CheckBox) viewProduct.findViewById(R.id.cb_select_product);
													if (checkbox.isChecked()) {
														isChecked=true;
														String id = ((TextView) viewProduct
																.findViewById(R.id.tv_id))
																.getText().toString();

														String product = ((TextView) viewProduct
																.findViewById(R.id.tv_product))
																.getText().toString();
														EditText etQuantity = (EditText) viewProduct
																.findViewById(R.id.et_quantity);
														String quantity = etQuantity
																.getText().toString();
														Log.i("StockCartActivity", product + "="
																+ quantity);
														// 验证物品数量的合法性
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
															isValidate = false;
															// This break leaves only the row loop; the
															// isValidate check after it stops the group loop
															// too, so only the first invalid row is reported and
															// focused.
															break;
														}
														// Any text StringUtil.isInteger rejects is refused
														// here, before parseInt can be reached with it.
														if (!StringUtil.isInteger(quantity)) {
															ToastUtil.showToast(getParent(), product + "的数量不正确");
															etQuantity.requestFocus();
															isValidate = false;
															break;
														}
														// Zero passes this check, so a ticked row with
														// quantity 0 is submitted.
														if (Integer
																.parseInt(quantity) < 0) {
															ToastUtil
																	.showToast(
																			getParent(),
																			product
																					+ "的数量不能小于0");
															etQuantity
																	.requestFocus();
															isValidate = false;
															break;
														}

														// idList and quantityList stay parallel: index i of
														// each belongs to the same ticked row, in screen
														// order.
														idList.add(id);
														quantityList
																.add(quantity);

													}
												}
												if (!isValidate) {
													break;
												}
											}
											// No ticked row gives a prompt; ticked rows that all
											// pass validation give the confirm dialog; after a
											// validation failure nothing more is shown beyond that
											// row's toast.
											if (!isChecked) {
												ToastUtil.showToast(getParent(), "请选择提交项");	
											}else if (isValidate) {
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
																							// The cart is updated and re-read before the report
																							// is posted; either exception returns, so no report
																							// is sent when the cart update fails.
																							cartHttp.addCartItem(
																									"stock_cart",
																									idList,
																									quantityList);
																							itemMap = cartHttp
																									.getCartItems("stock_cart");
																						} catch (ClientNetException e) {
																							processClientNetExeption(e);
																							return;
																						} catch (SessionTimeoutException e) {
																							processSessionTimeoutExeption(e);
																							return;
																						}

																						
																						HttpClient client = HttpClientUtil
																								.getHttpClient(getParent());
																						String url = Global
																								.getBaseUrl()
																								+ "/report/reportStock.htm";

																						HttpPost post = new HttpPost(
																								url);

																						// Form body repeats the pair per row, for example
																						// ids 5 and 9 with quantities 3 and 1 become
																						// productId=5, productNum=3, productId=9,
																						// productNum=1, then source=1.
																						List<NameValuePair> list = new ArrayList<NameValuePair>();
																						try {
																							for (int i = 0; i < idList
																									.size(); i++) {

																								list.add(new BasicNameValuePair(
																										"productId",
																										idList.get(i)));
																								list.add(new BasicNameValuePair(
																										"productNum",
																										quantityList
																												.get(i)));
																							}

																							list.add(new BasicNameValuePair(
																									"source",
																									String.valueOf(1)));

																							post.setEntity(new UrlEncodedFormEntity(
																									list,
																									"UTF-8"));

																							HttpResponse response = client
																									.execute(post);

																							// Only a 200 response is parsed as JSON; 403 is
																							// treated as an expired login and any other status
																							// as a server error.
																							if (response
																									.getStatusLine()
																									.getStatusCode() == HttpStatus.SC_OK) {
																								String responseString = EntityUtils
																										.toString(response
																												.getEntity());

																								JSONObject json = new JSONObject(
																										responseString);
																								// getString throws if result or message is missing,
																								// which lands in the catch below and shows the
																								// network-failure toast.
																								String result = json
																										.getString("result");
																								String message = json
																										.getString("message");
																								// A result other than true or false, compared
																								// case-insensitively, shows no toast.
																								if (result
																										.equalsIgnoreCase("true")) {
																									handler.post(new Runnable() {
																										@Override
																										public void run() {
																											ToastUtil
																													.showToast(
																															getParent(),
																															"库存提交成功");
																										}
																									});

																								} else if (result
																										.equalsIgnoreCase("false")) {
																									handler.post(new Runnable() {
																										@Override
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
																								// The connection is aborted before leaving, since
																								// the response body is not read on this path.
																								post
																										.abort();

																								handler.post(new Runnable() {
																									@Override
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
																								// CLEAR_TOP brings an existing LoginActivity to the
																								// top and finishes the activities above it.
																								intent
																										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																								startActivity(intent);
																							} else {

																								post
																										.abort();
																								handler.post(new Runnable() {
																									@Override
																									public void run() {
																										ToastUtil
																												.showToast(
																														getParent(),
																														"服务器故障,请稍后重试");
																									}
																								});
																							}
																						} catch (Exception e) {
																							// Catches any failure in building, sending or
																							// parsing the request, including JSON errors, and
																							// aborts the post so the connection is not left
																							// open.
																							post
																									.abort();
																							e
																									.printStackTrace();
																							handler.post(new Runnable() {
																								@Override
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
														.setNegativeButton(
																"取消", null)
														.create().show();
											}
										}
									});
						
							// An empty cart skips the database read and falls through to the empty
							// message below.
							if (!itemMap.isEmpty()) {

								DbService dbService = new DbService(
										StockCartActivity.this);
								SQLiteDatabase db = dbService
										.getReadableDatabase();
								// Only rows with active = 'Y' are loaded, so inactive products in
								// the cart are dropped from the view.
								Cursor cursor = db
										.rawQuery(
												"select id,name,count_limit,multiple,unit,category from product where  active= ?",
												new String[] { "Y" });
								// On an empty result moveToFirst leaves the cursor after the last
								// row, so the while loop runs zero times.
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
								// Nested search keeps itemMap's key order and stops at the first
								// product with a matching id, so a repeated id in data adds only
								// one row.
								for (String id : itemMap.keySet()) {
									for (Map<String, Object> map : data) {
										if (map.get("id").equals(id)) {
											cartData.add(map);

											// Categories are kept in first-seen order, for example
											// cart ids 5 (category A), 9 (B) and 7 (A) give groups
											// A then B.
											if (!categoryList.contains(map
													.get("category").toString())) {
												categoryList.add(map
														.get("category")
														.toString());
											}
											break;
										}
									}
								}

								LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);

								LayoutInflater inflater = StockCartActivity.this
										.getLayoutInflater();

								// Builds one vertical group per category; ll and categoryView are
								// final because the click handlers below capture them.
								for (final String category : categoryList) {
									final LinearLayout ll = new LinearLayout(
											StockCartActivity.this);
									ll
											.setOrientation(LinearLayout.VERTICAL);
									ll
											.setBackgroundResource(R.drawable.bg_round);
									LayoutParams layoutParams = new LayoutParams(
											LayoutParams.FILL_PARENT,
											LayoutParams.WRAP_CONTENT);

									// The same LayoutParams object is passed to the header and
									// every row, so each gets the 10 pixel top margin.
									layoutParams.topMargin = 10;
									ll.setLayoutParams(layoutParams);
									final View categoryView = inflater
											.inflate(
													R.layout.view_cart_item_category,
													null);

									((TextView) categoryView
											.findViewById(R.id.tv_category))
											.setText(category);

									categoryView
											.setOnClickListener(new OnClickListener() {

												@Override
												public void onClick(View v) {

												}
											});
									CheckBox checkBox = (CheckBox) categoryView
											.findViewById(R.id.cb_select_category);
									// Ticking the header copies its state onto every product
									// checkbox in this group only, again skipping header child 0.
									checkBox.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											CheckBox checkBox = (CheckBox) v;	
											for(int i=1;i<ll.getChildCount();i++){											
												((CheckBox)ll.getChildAt(i).findViewById(R.id.cb_select_product)).setChecked(checkBox.isChecked());											
											}
											
										}
									});

									// Adding the header first is what makes it child 0, which the
									// submit loop, the category checkbox and the delete handler
									// all count on.
									ll.addView(categoryView, layoutParams);

									// Scans all of cartData for each category, so rows in a group
									// keep cartData order.
									for (final Map<String, Object> map : cartData) {
										if (map.get("category").toString()
												.equals(category)) {
											final View productView = inflater
													.inflate(
															R.layout.view_cart_item_product,
															null);

											((TextView) productView
													.findViewById(R.id.tv_product))
													.setText(map.get("product")
															.toString());

											((TextView) productView.findViewById(R.id.tv_id))
													.setText(map.get("id")
															.toString());

											((TextView) productView.findViewById(R.id.tv_unit))
													.setText(map.get("unit")
															.toString());
											((EditText) productView.findViewById(R.id.et_quantity)).setText(itemMap.get(map.get("id").toString())!=null? itemMap.get(map.get("id").toString()):"");
											
											// Deleting a row asks for confirmation, removes the
											// item on the server, re-reads itemMap and then
											// removes the row from the screen.
											productView.findViewById(R.id.iv_delete)
													.setOnClickListener(new OnClickListener() {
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
																					new Thread(
																							new Runnable() {
																								@Override
																								public void run() {
																									
																									try {
																										cartHttp.deleteCartItem("stock_cart", map.get("id").toString());
																										itemMap = cartHttp.getCartItems("stock_cart");
																										handler.post(new Runnable() {
																											@Override
																											public void run() {
																												ll.removeView(productView);
																												// A count of 1 means only the header is left, so the
																												// empty group is removed as well.
																												if (ll.getChildCount() == 1) {
																													container.removeView(ll);
																												}
																												// Once the last group is gone the whole content area
																												// is replaced by the empty message.
																												if (container.getChildCount() == 0) {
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

											ll.addView(productView, layoutParams);
										}

									}
									container.addView(ll);

								}
								// Returns so the empty message below is shown only when itemMap
								// was empty.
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
	 * Replaces every child of ll_content, including the product list, with one centered message
	 * filling the area; the list is only rebuilt by a new onCreate.
	 */
	private void showEmptyContent() {
		LinearLayout llContent = (LinearLayout) findViewById(R.id.ll_content);
		llContent.removeAllViews();
		TextView tvEmpty = new TextView(getParent());
		tvEmpty.setText("库存车为空");
		tvEmpty.setTextColor(Color.parseColor("#505A70"));
		tvEmpty.setTextSize(16);
		tvEmpty.setGravity(Gravity.CENTER);
		llContent.addView(tvEmpty, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
	}

	/**
	 * Paired with the call in onPause so the Umeng analytics SDK can time this screen's session.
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
