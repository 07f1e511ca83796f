/*
 * Shows the server-side "sale_cart" grouped by product category and lets the user tick rows, enter
 * quantities and submit them as a sales report. In onCreate a worker thread fetches the cart
 * (product id to quantity) through CartHttp. The inherited handler then runs the UI part: it joins
 * those ids with active products from the local SQLite product table, builds one block per
 * category, and wires the submit button. Network calls run on worker threads and view changes are
 * posted back through handler, so the fields below are written from both sides.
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

public class SaleCartActivity extends BaseActivity{
	/**
	 * Every active product read from the local product table, one map per row keyed id, product,
	 * count_limit, multiple, unit and category; filled only when the cart is not empty.
	 */
	private List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
	/**
	 * The entries of data whose id is a key of itemMap, in itemMap's key iteration order; each id
	 * is added at most once.
	 */
	private List<Map<String,Object>> cartData=new ArrayList<Map<String,Object>>();
	/**
	 * Distinct categories of cartData in first-seen order; this order decides the order of the
	 * category blocks on screen.
	 */
	private List<String> categoryList=new ArrayList<String>();
	/**
	 * Product id to quantity text as returned by getCartItems; reassigned on worker threads after
	 * a submit or delete, and read on the UI thread to prefill quantity fields.
	 */
	private Map<String,String> itemMap;
	private CartHttp cartHttp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cart);
		// getParent() returns the activity this one is embedded in, and it serves as the context
		// for the HTTP helper, dialogs and toasts throughout.
		cartHttp=new CartHttp(getParent());
		
		((TextView)findViewById(R.id.tv_title)).setText("销量车");
		((ImageButton)findViewById(R.id.btn_submit_order)).setImageResource(R.drawable.x_submit_sale);
		
		((ImageButton)findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		((ImageButton)findViewById(R.id.btn_add)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the category picker at parentId "1" in multiple-selection mode; this
				// screen builds its list only in onCreate.
				Intent intent=new Intent(getParent(),SaleCategoryActivity.class);
				intent.putExtra("parentId", "1");
				intent.putExtra("isMultiple", true);
				startActivity(intent);
			}
		});
		
		((ImageButton)findViewById(R.id.btn_delete_all)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getParent())
				.setTitle("提醒")
				.setMessage("确定要全部删除吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing is a network call, so it runs off the UI thread; only on
						// success is the whole content area swapped for the empty message, and
						// failures go to the inherited exception handlers.
						new Thread(new Runnable() {
							@Override
							public void run() {
									try {
										cartHttp.clearCart("sale_cart");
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
		
		// Initial load: itemMap is assigned before the runnable is posted, so the UI code below
		// sees the fetched cart. If getCartItems throws, nothing is posted, so the list stays
		// unbuilt and the submit button gets no listener.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					itemMap=cartHttp.getCartItems("sale_cart");
					handler.post(new Runnable() {
						@Override
						public void run() {
							((ImageButton)findViewById(R.id.btn_submit_order)).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									boolean isValidate=true;
									boolean isChecked=false;
									
									LinearLayout container=(LinearLayout)findViewById(R.id.ll_container);
									final List<String> idList=new ArrayList<String>();
									final List<String> quantityList=new ArrayList<String>();
									
									// Each child of the container is one category block whose
									// child 0 is the header. Checked rows are collected in screen
									// order; the first bad quantity shows a toast, focuses that
									// field and stops both loops, so nothing is submitted. E.g. ""
									// gives the empty message, "-3" the below-zero message, while
									// "0" is accepted.
									for(int i=0;i<container.getChildCount();i++){
										LinearLayout llCategory=(LinearLayout)container.getChildAt(i);
										// child 0 is the category header, product rows follow
										for(int j=1;j<llCategory.getChildCount();j++){
											ViewGroup vProduct=(ViewGroup)llCategory.getChildAt(j);
											
											CheckBox cbSelectProduct=(CheckBox)vProduct.findViewById(R.id.cb_select_product);
											if(!cbSelectProduct.isChecked())
												continue;
											isChecked=true;
											
											String id=((TextView)vProduct.findViewById(R.id.tv_id)).getText().toString();
											String product=((TextView)vProduct.findViewById(R.id.tv_product)).getText().toString();
											EditText etQuantity=(EditText)vProduct.findViewById(R.id.et_quantity);
											String quantity=etQuantity.getText().toString();
											Log.i("SaleCartActivity",product+"="+quantity);
											
											// getText().toString() does not return null here, so
											// in practice this is the empty-text test.
											if(quantity==null||quantity.length()==0){
												ToastUtil.showToast(getParent(), product+"的数量不能为空");
												etQuantity.requestFocus();
												isValidate=false;
												break;
											}
											
											if(!StringUtil.isInteger(quantity)){
												ToastUtil.showToast(getParent(), product+"的数量不正确");
												etQuantity.requestFocus();
												isValidate=false;
												break;
											}
											
											// Only negatives are rejected; zero passes and is sent
											// like any other quantity.
											if(Integer.parseInt(quantity)<0){
												ToastUtil.showToast(getParent(), product+"的数量不能小于0");
												etQuantity.requestFocus();
												isValidate=false;
												break;
											}
											
											idList.add(id);
											quantityList.add(quantity);
											
										}
										// The break above leaves only the product loop; this one
										// also leaves the category loop.
										if(!isValidate)
											break;
									}	
									// isChecked is set before validation, so a ticked row with a
									// bad quantity shows the validation toast, not this prompt.
									if(!isChecked){
										ToastUtil.showToast(getParent(), "请选择提交项");
									}else if(isValidate){
										new AlertDialog.Builder(getParent())
										.setTitle("提醒")
										.setMessage("确定提交吗？")
										.setPositiveButton("确定", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												new Thread(new Runnable() {
													@Override
													public void run() {										
														try {
															// The chosen quantities are saved to the cart and
															// itemMap refreshed before reporting; if either call
															// throws, the method returns and the report request
															// is not sent.
															cartHttp.addCartItem("sale_cart", idList, quantityList);
															
															itemMap=cartHttp.getCartItems("sale_cart");
														} catch (ClientNetException e) {
															processClientNetExeption(e);
															return;
														} catch (SessionTimeoutException e) {
															processSessionTimeoutExeption(e);
															return;
														}
														
														// The report is a form POST with one
														// productId/productNum pair per checked row, kept in
														// the same order so the i-th id goes with the i-th
														// quantity, plus source=1. E.g. ids 7 and 9 with
														// quantities 2 and 5 send
														// productId=7&productNum=2&productId=9&productNum=5&source=1.
														HttpClient httpClient=HttpClientUtil.getHttpClient(getParent());								
														String url=Global.getBaseUrl()+"/report/reportSale.htm";
														HttpPost httpPost=new HttpPost(url);
														
														List<NameValuePair> params=new ArrayList<NameValuePair>();
														try {
															for(int i=0;i<idList.size();i++){
																params.add(new BasicNameValuePair("productId", idList.get(i)));
																params.add(new BasicNameValuePair("productNum", quantityList.get(i)));
															}
															params.add(new BasicNameValuePair("source", String.valueOf(1)));
														
															httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
															
															HttpResponse response=httpClient.execute(httpPost);
															// A 200 body must be JSON with result and message;
															// result "true" or "false" is matched ignoring case
															// and any other value shows nothing. A missing key
															// throws JSONException, which the catch below
															// reports as a network failure.
															if(response.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
																JSONObject jsonObject=new JSONObject(EntityUtils.toString(response.getEntity()));
																String result=jsonObject.getString("result");
																final String message=jsonObject.getString("message");
																if(result.equalsIgnoreCase("true")){
																	handler.post(new Runnable() {
																		@Override
																		public void run() {
																			ToastUtil.showToast(getParent(), "销量提交成功");
																		}
																	});
																}else if(result.equalsIgnoreCase("false")){
																	handler.post(new Runnable() {
																		@Override
																		public void run() {
																			ToastUtil.showToast(getParent(), "提交失败:"+message);
																		}
																	});
																}
															}else{
																// A 403 is treated as an expired login: after the
																// toast, LoginActivity is started with
																// FLAG_ACTIVITY_CLEAR_TOP, straight from this worker
																// thread.
																if(response.getStatusLine().getStatusCode()==HttpStatus.SC_FORBIDDEN){
																	// The response entity is not read on this path, so
																	// abort releases the connection.
																	httpPost.abort();
																	handler.post(new Runnable() {
																		@Override
																		public void run() {
																			ToastUtil.showToast(getParent(), "登录超时，请重新登录。");
																		}
																	});
																	
																	Intent intent=new Intent(getParent(),LoginActivity.class);
																	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
																	startActivity(intent);
																}else{
																	httpPost.abort();
																	handler.post(new Runnable() {
																		@Override
																		public void run() {
																			ToastUtil.showToast(getParent(), "服务器故障,请稍后重试");
																		}
																	});
																}																												
															}
															
														} catch(Exception e){
															// Every failure here, including a malformed JSON
															// body, ends in the same network-error toast.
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
										}).setNegativeButton("取消", null).create().show();
									}
								}
							});
							
							// With an empty cart the product table is not read at all and only the
							// empty message is shown.
							if(!itemMap.isEmpty()){
								DbService dbService=new DbService(SaleCartActivity.this);
								SQLiteDatabase execDB=dbService.getReadableDatabase();
								
								// Only products with active = 'Y' are loaded, so a cart id with no
								// active product gets no row.
								Cursor cursor=execDB.rawQuery("select id,name,count_limit,multiple,unit,category from product where  active= ?", new String[]{"Y"});
								// On an empty result moveToFirst leaves the cursor after the last
								// row, so the loop below does not run.
								cursor.moveToFirst();
								
								while(!cursor.isAfterLast()){
									Map<String,Object> map=new HashMap<String,Object>();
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
								
								// The outer loop runs over cart ids and the inner one stops at the
								// first matching product, so each cart id adds at most one entry
								// and each category is listed once.
								for(String key:itemMap.keySet()){
									for(Map<String,Object> map:data){
										if(map.get("id").equals(key)){
											cartData.add(map);
											
											if(!categoryList.contains(map.get("category").toString()))
												categoryList.add(map.get("category").toString());
											break;
										}
									}
								}
								
								// container is final because the delete callbacks below remove
								// blocks from it and test whether it became empty.
								final LinearLayout container=(LinearLayout)findViewById(R.id.ll_container);
								LayoutInflater layoutInflater=getLayoutInflater();
								for(final String category:categoryList){
									final LinearLayout llCategory=new LinearLayout(SaleCartActivity.this);
									llCategory.setOrientation(LinearLayout.VERTICAL);
									llCategory.setBackgroundResource(R.drawable.bg_round);
									// The same params object, with a 10 top margin, is reused for
									// the header and every product row of the block.
									LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
									layoutParams.topMargin=10;
									llCategory.setLayoutParams(layoutParams);
									
									View categoryView=layoutInflater.inflate(R.layout.view_cart_item_category, null);
									((TextView)categoryView.findViewById(R.id.tv_category)).setText(category);
									categoryView.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									});
									// Ticking the category box sets every product box in its block
									// to the same state, starting at child 1 to skip the header.
									categoryView.findViewById(R.id.cb_select_category).setOnClickListener(new View.OnClickListener() {	
										@Override
										public void onClick(View v) {
											CheckBox cbSelectCategory=(CheckBox)v;
											for(int i=1;i<llCategory.getChildCount();i++)
												((CheckBox)llCategory.getChildAt(i).findViewById(R.id.cb_select_product)).setChecked(cbSelectCategory.isChecked());
										}							
									});
									llCategory.addView(categoryView, layoutParams);
									
									for(final Map<String,Object> map:cartData){
										if(map.get("category").toString().equals(category)){										
											// Each row keeps the product id in a hidden-purpose
											// tv_id field, which the submit loop reads back; the
											// quantity field is prefilled from itemMap, or left
											// empty when there is no entry.
											final View productView=layoutInflater.inflate(R.layout.view_cart_item_product, null);
											
											((TextView)productView.findViewById(R.id.tv_product)).setText(map.get("product").toString());
											((TextView)productView.findViewById(R.id.tv_id)).setText(map.get("id").toString());
											((TextView)productView.findViewById(R.id.tv_unit)).setText(map.get("unit").toString());
											((TextView)productView.findViewById(R.id.et_quantity)).setText(itemMap.get(map.get("id").toString())!=null?itemMap.get(map.get("id").toString()):"");
											
											// Delete removes the item on the server and refreshes
											// itemMap before touching the views, so a failed call
											// leaves the row in place.
											productView.findViewById(R.id.iv_delete).setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													new AlertDialog.Builder(getParent())
													.setTitle("提醒")
													.setMessage("确定要删除吗？")
													.setPositiveButton("确定", new DialogInterface.OnClickListener() {	
														@Override
														public void onClick(DialogInterface dialog, int which) {
															new Thread(new Runnable() {
																@Override
																public void run() {
																	try {
																		cartHttp.deleteCartItem("sale_cart",map.get("id").toString());
																		itemMap=cartHttp.getCartItems("sale_cart");
																		handler.post(new Runnable() {
																			@Override
																			public void run() {
																				llCategory.removeView(productView);
																				
																				// One remaining child means only the header is left,
																				// e.g. a block with header and one product goes from
																				// 2 to 1, so the whole block is removed.
																				if(llCategory.getChildCount()==1){
																					container.removeView(llCategory);
																				}
																				
																				// When the last block is gone, the screen switches
																				// to the empty message.
																				if(container.getChildCount()==0){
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
											// Product rows are added after the header, so they sit
											// at indices 1 and up, which both the submit loop and
											// the category checkbox rely on.
											llCategory.addView(productView,layoutParams);
										}
									}
									
									// Blocks are added in categoryList order.
									container.addView(llCategory);
								}
							}else{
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
	
	/**
	 * Replaces everything inside ll_content with one centered text that fills the area; the data
	 * lists and itemMap are left unchanged.
	 */
	private void showEmptyContent(){
		LinearLayout llContent=(LinearLayout)findViewById(R.id.ll_content);
		llContent.removeAllViews();
		TextView textView=new TextView(getParent());
		textView.setText("销量车为空");
		textView.setTextColor(Color.parseColor("#505A70"));
		textView.setTextSize(16);
		textView.setGravity(Gravity.CENTER);
		llContent.addView(textView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Paired with onPause so the Umeng analytics agent can track time spent on this screen.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Must mirror the onResume call, or the analytics session for this screen is not closed.
	 */
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}	
}
