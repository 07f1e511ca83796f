/*
 * Shows the fee cart, lets the user enter an amount for each item and submit them, and supports
 * deleting single items or clearing the whole cart. On creation a background thread fetches the
 * cart map of product id to amount, then posts to the UI thread. There it reads every active
 * product from the local SQLite table, keeps those whose id is in the cart, and builds one rounded
 * block per category holding the item rows. The submit button gets its listener only after that
 * first fetch succeeds. `itemMap` is replaced by background threads after each server call, while
 * the three lists are filled once on the UI thread.
 */
package com.dratavel.babiandroid;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup.LayoutParams;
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
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class FeeCartActivity extends BaseActivity {
	/**
	 * Every active product row from the local database, as maps keyed by column name; filled on
	 * the UI thread after the first cart fetch.
	 */
	private List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
	/**
	 * Subset of `data` whose ids appear in `itemMap`, in `itemMap` key order; each row view is
	 * built from one of these maps.
	 */
	private List<Map<String,Object>> cartData=new ArrayList<Map<String,Object>>();
	/**
	 * Distinct category names of `cartData` in first-seen order; one block is built per entry, so
	 * this order is the on-screen order.
	 */
	private List<String> categoryList=new ArrayList<String>();
	/**
	 * Server cart contents, product id to entered amount; reassigned after each fetch, add or
	 * delete call, all of which run on worker threads.
	 */
	private Map<String,String> itemMap;
	private CartHttp cartHttp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		// The activity is embedded in a parent activity, so the HTTP helper, dialogs and toasts
		// all use `getParent()` as their context.
		cartHttp=new CartHttp(getParent());
		
		TextView tvTitle=(TextView)findViewById(R.id.tv_title);
		tvTitle.setText("费用车");
		
		((ImageButton)findViewById(R.id.btn_submit_order)).setImageResource(R.drawable.x_submit_fee);
		
		ImageButton btnBack=(ImageButton)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ImageButton btnAdd=(ImageButton)findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the fee category picker with parent id "1" and multiple selection enabled.
				Intent intent=new Intent(getParent(),FeeCategoryActivity.class);
				intent.putExtra("parentId","1");
				intent.putExtra("isMultiple",true);
				startActivity(intent);
			}
		});
		
		ImageButton btnDeleteAll=(ImageButton)findViewById(R.id.btn_delete_all);
		btnDeleteAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getParent())
				.setTitle("提醒").setMessage("确定要全部删除吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Clears the server cart before the UI is touched; on a
									// network or session error the empty view is never shown and
									// the handlers deal with the exception.
									cartHttp.clearCart("fee_cart");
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
				}).setNegativeButton("取消", null).create().show();
			}
		});
		
		// Network calls run off the main thread; every view change below is posted back through
		// `handler`.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					itemMap=cartHttp.getCartItems("fee_cart");
					handler.post(new Runnable() {
						@SuppressLint("NewApi")
						@Override
						public void run() {
							((ImageButton)findViewById(R.id.btn_submit_order))
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {

									// Walks every category block and row, collecting checked ids
									// and amounts into two parallel lists so that index i in both
									// refers to the same item.
									boolean isValidate=true;
									boolean isChecked=false;
									LinearLayout container=(LinearLayout)findViewById(R.id.ll_container);
									List<String> idList=new ArrayList<String>();
									List<String> quantityList=new ArrayList<String>();
									for (int i = 0; i < container.getChildCount(); i++) {
										LinearLayout llCategory=(LinearLayout)container.getChildAt(i);
										// Starts at 1 because child 0 of each category block is
										// the category header view, not an item row.
										for (int j = 1; j < llCategory.getChildCount(); j++) {
											ViewGroup vProduct=(ViewGroup)llCategory.getChildAt(j);
											CheckBox cbSelectProduct=(CheckBox)vProduct.findViewById(R.id.cb_select_product);
											if (!cbSelectProduct.isChecked()) {
												continue;
											}
											isChecked=true;
											String id=((TextView)vProduct.findViewById(R.id.tv_id))
													.getText().toString();
											String product=((TextView)vProduct.findViewById(R.id.tv_product))
													.getText().toString();
											EditText etQuantity=(EditText)vProduct.findViewById(R.id.et_quantity);
											String quantity=etQuantity.getText().toString();
											Log.i("FeeCartActivity",product+"="+quantity);
											if (quantity==null || quantity.length()==0) {
												ToastUtil.showToast(getParent(), product+"的金额不能为空");
												etQuantity.requestFocus();
												isValidate=false;
												break;
											}
											// Rejects more than two decimal places: for "12.345"
											// the dot is at index 2, the text after it is "345"
											// with length 3, so it fails; "12.3" passes.
											if (quantity.indexOf(".")>=0 && quantity.substring(quantity.indexOf(".")+1).length()>2) {
												ToastUtil.showToast(getParent(), product+"的金额的小数点不能大于2位");
												etQuantity.requestFocus();
												isValidate=false;
												break;
											}
											idList.add(id);
											quantityList.add(quantity);
										}
										// The inner break stops at the first invalid row; this
										// carries it out of the outer loop so focus stays on that
										// field.
										if (!isValidate) {
											break;
										}
									}
									// The "nothing selected" message takes precedence; an invalid
									// amount always sets `isChecked` first, so it only reaches the
									// second check.
									if (!isChecked) {
										ToastUtil.showToast(getParent(), "请选择提交项");
										return;
									}
									if (!isValidate) {
										return;
									}
									
									new AlertDialog.Builder(getParent())
									.setTitle("提醒").setMessage("确定提交吗？")
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, final int which) {
											new Thread(new Runnable() {
												@Override
												public void run() {
													try {
														// Saves the entered amounts into the server cart and
														// refreshes `itemMap` before reporting; if either
														// call fails the method returns and no report is
														// posted.
														cartHttp.addCartItem("fee_cart",idList,quantityList);
														itemMap=cartHttp.getCartItems("fee_cart");
													} catch (ClientNetException e) {
														processClientNetExeption(e);
														return;
													} catch (SessionTimeoutException e) {
														processSessionTimeoutExeption(e);
														return;
													}
													HttpClient httpClient=HttpClientUtil.getHttpClient(getParent());
													String url=Global.getBaseUrl()+"/report/reportFee.htm";
													final HttpPost httpPost=new HttpPost(url);
													List<NameValuePair> params=new ArrayList<NameValuePair>();
													try {
														// Sends repeated `feeId`/`feeAmount` pairs in list
														// order, so the server must match them by position;
														// for two items the body is feeId=a, feeAmount=x,
														// feeId=b, feeAmount=y, then source=1.
														for (int i = 0; i < idList.size(); i++) {
															params.add(new BasicNameValuePair("feeId",idList.get(i)));
															params.add(new BasicNameValuePair("feeAmount",quantityList.get(i)));
														}
														params.add(new BasicNameValuePair("source",String.valueOf(1)));
														httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
														HttpResponse response = httpClient.execute(httpPost);
														// A 200 response carries JSON with `result` and
														// `message`; only "true" or "false" (any case)
														// produce a toast, and any other value shows
														// nothing.
														if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
															JSONObject jsonObject=new JSONObject(EntityUtils.toString(response.getEntity()));
															final String result=jsonObject.getString("result");
															final String message=jsonObject.getString("message");
															if (result.equalsIgnoreCase("true")) {
																handler.post(new Runnable() {
																	@Override
																	public void run() {
																		ToastUtil.showToast(getParent(), "费用提交成功");
																	}
																});
															}else if (result.equalsIgnoreCase("false")) {
																handler.post(new Runnable() {
																	@Override
																	public void run() {
																		ToastUtil.showToast(getParent(), "提交失败:"+message);
																	}
																});
															}
														} else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN){
															// A 403 is treated as an expired session: the
															// request is aborted, a toast is posted, and the
															// login screen is started with CLEAR_TOP so
															// activities above it on the stack are removed.
															httpPost.abort();
															handler.post(new Runnable() {
																@Override
																public void run() {
																	ToastUtil.showToast(getParent(), "登录超时，请重新登录。");
																}
															});
															Intent intent = new Intent(getParent(),
																	LoginActivity.class);
															intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
															startActivity(intent);
														}else {
															httpPost.abort();
															handler.post(new Runnable() {
																@Override
																public void run() {
																	ToastUtil.showToast(getParent(), "服务器故障,请稍后重试");
																}
															});
														}
													} catch (Exception e) {
														// Covers both transport failures and JSON parsing
														// errors (such as a missing `result` key); all
														// report the same network message.
														httpPost.abort();
														e.printStackTrace();
														handler.post(new Runnable() {
															@Override
															public void run() {
																ToastUtil.showToast(getParent(), "提交失败，请检查网络连接");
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
							// An empty cart skips all database work and falls through to the empty
							// view at the bottom.
							if (!itemMap.isEmpty()) {
								DbService dbService=new DbService(FeeCartActivity.this);
								SQLiteDatabase db=dbService.getReadableDatabase();
								// Column order here fixes the cursor indexes 0 to 5 read below.
								Cursor cursor=db.rawQuery("select id,name,count_limit,multiple,unit,category from product where "
										+" active= ?", 
										new String[]{"Y"});
								cursor.moveToFirst();
								while(!cursor.isAfterLast()){
									Map<String, Object> map=new HashMap<String, Object>();
									map.put("id",cursor.getString(0));
									map.put("product",cursor.getString(1));
									map.put("count_limit",cursor.getInt(2));
									map.put("multiple",cursor.getInt(3));
									map.put("unit",cursor.getString(4));
									map.put("category",cursor.getString(5));
									data.add(map);
									cursor.moveToNext();
								}
								cursor.close();
								dbService.close();
								
								// For each cart id, scans `data` linearly for the matching
								// product; ids with no active product are silently skipped, and
								// the break keeps one row per id.
								Iterator<String> iter=itemMap.keySet().iterator();
								while(iter.hasNext()){
									String id=iter.next();
									for(Map<String,Object> map:data){
										if (map.get("id").equals(id)) {
											cartData.add(map);
											if (!categoryList.contains(map.get("category").toString())) {
												categoryList.add(map.get("category").toString());
											}
											break;
										}
									}
								}
								
								final LinearLayout container=(LinearLayout)findViewById(R.id.ll_container);
								LayoutInflater layoutInflater = getLayoutInflater();
								for(String category:categoryList){
									final LinearLayout llCategory=new LinearLayout(FeeCartActivity.this);
									llCategory.setOrientation(LinearLayout.VERTICAL);
									llCategory.setBackgroundResource(R.drawable.bg_round);
									// The same layout params object, with a 10-pixel top margin,
									// is reused for the block, its header and each row, so every
									// row also gets that margin.
									LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									layoutParams.topMargin=10;
									llCategory.setLayoutParams(layoutParams);
									View categoryView = layoutInflater
											.inflate(R.layout.view_cart_item_category, null);
									TextView tvCategory=(TextView)categoryView.findViewById(R.id.tv_category);
									tvCategory.setText(category);
									// An empty listener still makes the header clickable, so taps
									// on it are consumed without effect.
									categoryView.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									});
									View cbSelectCategory=categoryView.findViewById(R.id.cb_select_category);
									cbSelectCategory.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											CheckBox cbSelectCategory=(CheckBox)v;
											// Copies the header checkbox state to every item
											// checkbox in this block, again skipping child 0, the
											// header.
											for (int k = 1; k < llCategory.getChildCount(); k++) {
												CheckBox cbSelectProduct=(CheckBox)llCategory.getChildAt(k).findViewById(R.id.cb_select_product);
												cbSelectProduct.setChecked(cbSelectCategory.isChecked());
											}		
										}
									});
									llCategory.addView(categoryView, layoutParams);
									/**循环显示数据*/
									for(Map<String, Object> map:cartData){
										if (map.get("category").toString().equals(category)) {
											final View productView = layoutInflater
													.inflate(R.layout.view_cart_item_product_fee, null);
											TextView tvProduct=(TextView)productView.findViewById(R.id.tv_product);
											tvProduct.setText(map.get("product").toString());
											TextView tvId=(TextView)productView.findViewById(R.id.tv_id);
											tvId.setText(map.get("id").toString());
											TextView tvUnit=(TextView)productView.findViewById(R.id.tv_unit);
											tvUnit.setText(map.get("unit").toString());
											TextView etQuantity=(TextView)productView.findViewById(R.id.et_quantity);
											// Prefills the amount from the cart map, or an empty
											// string when the server has no amount for this id.
											etQuantity.setText(itemMap.get(map.get("id").toString())!=null?itemMap.get(map.get("id").toString()):"");
											productView.findViewById(R.id.iv_delete).setOnClickListener(new OnClickListener() {
												@Override
												public void onClick(View v) {
													new AlertDialog.Builder(getParent())
													.setTitle("提醒").setMessage("确定要删除吗？")
													.setPositiveButton("确定", new DialogInterface.OnClickListener() {
														 public void onClick(DialogInterface dialog, int which) {
															new Thread(new Runnable() {
																@Override
																public void run() {
																	try {
																		// Deletes by the id captured from this row's map,
																		// then refetches the cart so `itemMap` matches the
																		// server.
																		cartHttp.deleteCartItem("fee_cart",map.get("id").toString());
																		itemMap=cartHttp.getCartItems("fee_cart");
																		handler.post(new Runnable() {
																			@Override
																			public void run() {
																				llCategory.removeView(productView);
																				// A count of 1 means only the header remains, so the
																				// whole category block is removed; an empty
																				// container then switches to the empty view.
																				if (llCategory.getChildCount()==1) {
																					container.removeView(llCategory);
																				}
																				if (container.getChildCount()==0) {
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
															}).start();
															
															
														 }
													}).setNegativeButton("取消", null).create().show();
												}
											});
											llCategory.addView(productView, layoutParams);
										}
									}
									container.addView(llCategory);
								}
								// Returning here keeps the empty view below from replacing the
								// blocks just built.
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
	@SuppressLint("NewApi")
	private void showEmptyContent(){
		LinearLayout llContent=(LinearLayout)findViewById(R.id.ll_content);
		llContent.removeAllViews();
		TextView tvEmpty=new TextView(getParent());
		tvEmpty.setText("费用车为空");
		tvEmpty.setTextColor(Color.parseColor("#505A70"));
		tvEmpty.setTextSize(16);
		tvEmpty.setGravity(Gravity.CENTER);
		llContent.addView(tvEmpty, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	@Override
	public void onResume() {
		super.onResume();
		// Paired with `onPause` below so the analytics library can track time spent on this
		// screen.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		// Must match the `onResume` call, otherwise the analytics session for this screen is not
		// closed.
		MobclickAgent.onPause(this);
	}

}
