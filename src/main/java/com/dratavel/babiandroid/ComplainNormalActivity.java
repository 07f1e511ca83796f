/*
 * Builds a complaint form made of repeatable rows, each row naming a product, its factory, a
 * quantity and, depending on the "flag" extra, either a matter chosen from a list or free text.
 * Products, matters and factories come from the local SQLite database through DbService and feed
 * adapters shared by every row. Choosing a product reloads that row's factory list and fetches its
 * order quantity over HTTP on a worker thread. Submitting validates every row, asks for
 * confirmation, then posts all rows in one form request on a background thread, and the Handler
 * brings each result back to the UI thread as a toast.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.dratavel.babiandroid.model.Model;
import com.dratavel.babiandroid.util.DbService;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;
import com.dratavel.babiandroid.util.StringUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the intent extras "flag", "page_title" and "categoryId", and must run inside a parent
 * activity, because toasts, dialogs and adapters use getParent() as their context.
 */
public class ComplainNormalActivity extends Activity {

	/**
	 * Holds the form rows; on submit only children whose class is exactly LinearLayout are read as
	 * rows.
	 */
	private LinearLayout container;
	private Intent intent;
	/**
	 * Filled once by getProducts before the first row exists; every row's product adapter wraps
	 * this same list, so it must not change afterwards.
	 */
	private List<Model> productList = new ArrayList<Model>();
	/**
	 * Shared by all matter spinners; addItem inserts the placeholder at index 0 at most once.
	 */
	private List<String> matterList = new ArrayList<String>();
	

	/**
	 * Opened against this activity at construction and closed in onDestroy, so every query helper
	 * must run between those points.
	 */
	DbService dbService = new DbService(this);
	/**
	 * Scratch reference that is reassigned to whichever row's spinner was touched last; it does
	 * not identify a single row.
	 */
	private Spinner snFactory;
	private Spinner snMatter;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * worker threads run on the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complain_normal);
		intent = getIntent();
		container = (LinearLayout) findViewById(R.id.ll_container);


		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ComplainNormalActivity.this.finish();
			}
		});

		ImageButton btnAdd = (ImageButton) findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addItem(container);
			}
		});

		ImageButton btnSubmit = (ImageButton) findViewById(R.id.btn_submit_complain);
		btnSubmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isValidate = true;
				final List<String> idList = new ArrayList<String>();
				final List<String> quantityList = new ArrayList<String>();
				final List<String> factoryList = new ArrayList<String>();
				final List<String> selectedMatterList = new ArrayList<String>();
				final List<String> remarkList = new ArrayList<String>();
				

				for (int i = 0; i < container.getChildCount(); i++) {
					View view = container.getChildAt(i);
					// Exact class comparison, not instanceof, so other views in the container are
					// logged and skipped instead of being cast as rows.
					if (view.getClass() == LinearLayout.class) {
						
						// 类别下没有可投诉的产品时，没有选中项
						if (((Spinner) view.findViewById(R.id.snProduct)).getSelectedItem() == null) {
							ToastUtil.showToast(getParent(), "该类别没有可投诉的产品");
							isValidate = false;
							break;
						}
						// The Model key becomes the submitted productId; the value is the display
						// name used in error toasts and in the order-quantity query.
						String id = ((Model) ((Spinner) view
								.findViewById(R.id.snProduct)).getSelectedItem())
								.getKey();
						String product = ((Model) ((Spinner) view
								.findViewById(R.id.snProduct)).getSelectedItem())
								.getValue();
						
						
						String factory = ((Spinner) view
								.findViewById(R.id.snFactory)).getSelectedItem().toString();

						String matter = "";
						String remark = "";
						// Flag 0 rows read the matter spinner and etRemark; any other flag uses
						// the alternate layout, fixes the matter to a constant and takes the
						// remark from the etMatter text field.
						if(intent.getIntExtra("flag", 0) == 0) {
							matter = ((Spinner) view
									.findViewById(R.id.snMatter)).getSelectedItem().toString();
							remark = ((EditText) view.findViewById(R.id.etRemark)).getText().toString();
						} else {
							matter = "异物";
							remark = ((EditText) view.findViewById(R.id.etMatter)).getText().toString();
						}
						
						
						EditText etQuantity = (EditText) view.findViewById(R.id.etQuantity);
				
						
						String quantity = etQuantity.getText().toString();
						
						snFactory = (Spinner) view
								.findViewById(R.id.snFactory);
						String factoryName = snFactory.getSelectedItem().toString();
						// The empty case breaks at once, but the placeholder case does not, so the
						// matter and quantity checks below still run for this row before the
						// end-of-row check at the bottom stops the loop.
						if(factoryName == null || factoryName.length() == 0){
							ToastUtil.showToast(getParent(), product+"的厂商不能为空");
						    snFactory.requestFocus();
							isValidate = false;
							break;
						}else if(factoryName.equals("请选择")){
							ToastUtil.showToast(getParent(), "请选择厂商");
						    snFactory.requestFocus();
							isValidate = false;
						}
						
						if(intent.getIntExtra("flag", 0) == 0) {
							
							snMatter = (Spinner) view
									.findViewById(R.id.snMatter);
							String matterName = snMatter.getSelectedItem().toString();
							if(matterName == null || matterName.length() == 0){
								ToastUtil.showToast(getParent(), product+"的事项不能为空");
							   snMatter.requestFocus();
								isValidate = false;
								break;
							}else if(matterName.equals("请选择")){
								ToastUtil.showToast(getParent(), "请选择事项");
							   snMatter.requestFocus();
								isValidate = false;
							}
						}
					
						// Three gates in order: "" fails the first, text that StringUtil.isInteger
						// rejects fails the second, and "0" or "-3" fail the third; only a value
						// such as "5" reaches the lists.
						if (quantity == null || quantity.length() == 0) {
							ToastUtil.showToast(getParent(), product+"的投诉量不能为空");
							etQuantity.requestFocus();
							isValidate = false;
							break;
						} else if(!StringUtil.isInteger(quantity)) {
							ToastUtil.showToast(getParent(), product+"的投诉量不正确");
							etQuantity.requestFocus();
							isValidate = false;
							break;
						} else if(Integer.parseInt(quantity) <= 0) {
							ToastUtil.showToast(getParent(), product+"的投诉量必须大于0");
							etQuantity.requestFocus();
							isValidate = false;
							break;
						}
						
						// All five lists are appended together and only after a row passes, so
						// index i in each list describes the same row.
						idList.add(id);
						quantityList.add(quantity);
						factoryList.add(factory);
						selectedMatterList.add(matter);
						remarkList.add(remark);
						
					} else {
						Log.i("ComplainNormalActivity", view.getClass().getName());
					}
					// Stops the scan after a row that failed through a branch without its own
					// break, such as a factory or matter left on the placeholder.
					if(!isValidate) {
						break;
					}
				}
				
				if(isValidate) {
					
					AlertDialog dialog = new AlertDialog.Builder(getParent())
					.setTitle("提醒")
					.setMessage("确定提交吗？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The request runs off the main thread because Android forbids
									// network calls on the UI thread; the final lists are captured
									// by this runnable.
									new Thread(new Runnable() {
										@Override
										public void run() {
											HttpClient httpClient = HttpClientUtil
													.getHttpClient(getParent());
											String url = Global.getBaseUrl()
													+ "/report/reportComplain.htm";
											HttpPost httpPost = new HttpPost(url);
											List<NameValuePair> paramList = new ArrayList<NameValuePair>();
											try {
												// Each row adds six pairs under repeated names, so
												// two rows give twelve pairs, and with the single
												// "source" pair thirteen in total.
												for(int i=0;i<idList.size();i++) {
													paramList.add(new BasicNameValuePair(
															"productId", idList.get(i)));
													paramList.add(new BasicNameValuePair(
															"productNum", quantityList.get(i)));
													paramList.add(new BasicNameValuePair(
															"factory", factoryList.get(i)));
													paramList.add(new BasicNameValuePair(
															"matter", selectedMatterList.get(i)));
													paramList.add(new BasicNameValuePair(
															"remark", remarkList.get(i)));
													paramList.add(new BasicNameValuePair(
															"type", String.valueOf(intent.getIntExtra("flag", 0))));
												}
												paramList.add(new BasicNameValuePair(
														"source", String.valueOf(1)));
												
												// Form-encodes the pairs as UTF-8 so the Chinese
												// factory, matter and remark text survive the
												// request.
												httpPost.setEntity(new UrlEncodedFormEntity(
														paramList, HTTP.UTF_8));
												HttpResponse response = httpClient
														.execute(httpPost);
												// A 200 body must be JSON with "result" and
												// "message"; a result other than "true" or "false"
												// shows no toast, and a malformed body lands in the
												// catch below.
												if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
													JSONObject jsonObject = new JSONObject(
															EntityUtils.toString(response
																	.getEntity()));
													final String result = jsonObject.getString("result");
													final String message = jsonObject.getString("message");
													if(result.equalsIgnoreCase("true")){
														
														handler.post(new Runnable() {
															
															@Override
															public void run() {
																ToastUtil.showToast(getParent(), "投诉提交成功");
															}
														});
													} else if(result.equalsIgnoreCase("false")) {
														Log.e("ComplainNormalActivity", result);
														handler.post(new Runnable() {
															
															@Override
															public void run() {
																Log.e("ComplainNormalActivity", "");
																ToastUtil.showToast(getParent(), "提交失败:"+message);
																
															}
														});
													}
												} else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
													// Aborting releases the connection without reading
													// the body, since non-200 responses are not parsed.
													httpPost.abort();
													handler.post(new Runnable() {
														
														@Override
														public void run() {
															ToastUtil.showToast(getParent(), "登录超时，请重新登录。");
														}
													});
													// 超时,重新登陆
													Intent intent = new Intent(getParent(), LoginActivity.class);
													// CLEAR_TOP makes an existing LoginActivity in the
													// task come to the front, with activities above it
													// cleared, instead of another copy being stacked.
													intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent);
												} else {
													httpPost.abort();
													handler.post(new Runnable() {
														
														@Override
														public void run() {
															ToastUtil.showToast(getParent(), "服务器故障,请稍后重试");
														}
													});
												}
											
											} catch (Exception e) {
												// Any exception while building, sending or parsing,
												// including JSONException, ends here and shows a
												// network error toast.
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
							}).setNegativeButton("取消", null).create();
			dialog.show();
					
				}
			}
		});
		
		//标题赋值
		TextView tvTitle = (TextView)findViewById(R.id.tv_title);
		// The title comes from the launching intent; a missing extra leaves the view empty.
		tvTitle.setText(intent.getStringExtra("page_title"));				
		//投诉单货品
	    getProducts();
	    //投诉事项
	    getMatters();									
		// The first row is added only after both lists are loaded, because its adapters wrap those
		// lists.
		addItem(container);
	}

	/**
	 * Inflates one row, binds the shared product and matter lists to its spinners, wires the
	 * product-selection callback, and gives every row except the first a delete button.
	 */
	private void addItem(LinearLayout container) {
		
		// Inflation uses the grandparent activity's context, so this activity must be nested two
		// levels deep.
		LayoutInflater mInflater = LayoutInflater
				.from(getParent().getParent());
		
		final ViewGroup view;
		if(intent.getIntExtra("flag", 0) == 0) {
			
			// 提示项只在列表头部加一次
			if(matterList.size() > 1 && !"请选择".equals(matterList.get(0))) {
				// With one matter or none, no placeholder is added, so a single matter is selected
				// by default; the insert changes the list every matter adapter shares, so later
				// rows reuse it.
				matterList.add(0, "请选择");
			}
			
			view = (ViewGroup) mInflater
					.inflate(R.layout.view_complain_item, null);
			
			Spinner snMatter = (Spinner) view.findViewById(R.id.snMatter);
			ArrayAdapter<String> matterAdapter = new ArrayAdapter<String>(getParent(),
					android.R.layout.simple_spinner_item, matterList);
			matterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			snMatter.setAdapter(matterAdapter);
		} else {
			view = (ViewGroup) mInflater
					.inflate(R.layout.view_complain_item1, null);
		}
		
		// Final so the selection callback and late HTTP replies can compare against this row's
		// current choice.
		final Spinner snProduct = (Spinner) view.findViewById(R.id.snProduct);
		ArrayAdapter<Model> productAdapter = new ArrayAdapter<Model>(getParent(),
				android.R.layout.simple_spinner_item, productList);
		productAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		snProduct.setAdapter(productAdapter);
		// A Spinner reports its initial selection too, so each new row loads factories and order
		// quantity for its first product without user input.
		snProduct.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView,
					int position, long id) {
				// Looked up inside this row's view, so the new factories go to the row whose
				// product changed.
				snFactory = (Spinner) view.findViewById(R.id.snFactory);
				List<String> factoryList = getFactories(productList.get(position).getKey());
				// getFactories always returns at least one entry; the placeholder is added only
				// for two or more, so a single factory, or the fallback entry, is selected
				// directly.
				if(factoryList.size() > 1) {
					factoryList.add(0, "请选择");
				}
				ArrayAdapter<String> factoryAdapter = new ArrayAdapter<String>(
						ComplainNormalActivity.this.getParent(), android.R.layout.simple_spinner_item,
						factoryList);
				factoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				snFactory.setAdapter(factoryAdapter);
				
				// 更新订货量
				setOrderQuantity(productList.get(position).getValue());
			}

			// Queries the order quantity by product name on a worker thread and writes it into
			// this row's tvOrderQuantity on the UI thread.
			private void setOrderQuantity(final String value) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						HttpClient httpClient = HttpClientUtil
								.getHttpClient(getParent());
						// Uri.encode escapes the product name so spaces, '&' or Chinese text
						// cannot break the query string.
						String url = Global.getBaseUrl()
								+ "/query/getOrderQuantity.htm?product=" + Uri.encode(value);
						final HttpGet httpGet = new HttpGet(url);
						try {
							HttpResponse response = httpClient.execute(httpGet);
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								final JSONObject jsonObject = new JSONObject(
										EntityUtils.toString(response.getEntity()));
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										try {
											// 先选的产品后应答时，不覆盖现在所选产品的订货量
											if (value.equals(((Model) snProduct.getSelectedItem()).getValue())) {
												((TextView)view.findViewById(R.id.tvOrderQuantity)).setText(String.valueOf(jsonObject.getInt("quantity")));
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								});
								
							} else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
								// A 403 is treated as an expired login: the user is told and sent
								// back to LoginActivity.
								httpGet.abort();
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										ToastUtil.showToast(getParent(), "登录超时，请重新登录。");
									}
								});
								// 超时,重新登陆
								Intent intent = new Intent(getParent(), LoginActivity.class);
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
									// Network or parsing failures reach this handler; a JSON error
									// inside the posted runnable is caught there instead and only
									// printed.
									ToastUtil.showToast(getParent(), "查询失败，请检查网络连接");
								}
							});
						}
					}
				}).start();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// The first row has no delete button, so the form cannot be emptied by deleting; later
		// rows show iv_delete and remove only themselves.
		if (container.getChildCount() > 0) {
			final View ivDelete = view.findViewById(R.id.iv_delete);
			ivDelete.setVisibility(View.VISIBLE);
			ivDelete.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					container.removeView(view);
				}
			});
		}
		// The 20 px top margin separates consecutive rows.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = 20;
		container.addView(view, layoutParams);
	}

	/**
	 * Loads the category's active products as key/value Models: products not tied to stores, plus
	 * store-restricted ones linked to the saved storeId, which falls back to 0 when the preference
	 * is missing.
	 */
	private void getProducts() {
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		SQLiteDatabase db = dbService.getReadableDatabase();
		String sql = "select id,name,count_limit,multiple,unit from product where category_id=? and active= 'Y' and is_select_store='0' " +
				"union " +
				"select id,name,count_limit,multiple,unit from product,product_store where product.id=product_store.product_id and product_store.store_id= ? and  category_id=? and active= 'Y' and is_select_store='1'";
		Cursor cursor = db.rawQuery(sql, new String[] {getIntent()
				.getStringExtra("categoryId"),String.valueOf(sharedPreferences.getInt("storeId", 0)),getIntent()
				.getStringExtra("categoryId")});
		Log.e("ComplainNormalActivity", getIntent()
				.getStringExtra("categoryId"));
		// On an empty result moveToFirst fails and isAfterLast is already true, so the loop adds
		// nothing and productList stays empty.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Model model = new Model();
			model.setKey(cursor.getString(0));
			model.setValue(cursor.getString(1));
			Log.e("ComplainNormalActivity", cursor.getString(0)+"..."+cursor.getString(1));
			productList.add(model);
			cursor.moveToNext();
		}
		cursor.close();
	}
	
	/**
	 * Reads matter names from the product table for a fixed category id; only the name column is
	 * kept, in query order.
	 */
	private void getMatters() {
		SQLiteDatabase db = dbService.getReadableDatabase();
		String sql = "select id,name,count_limit,multiple,unit from product where category_id=? and active= ?";
		Cursor cursor = db.rawQuery(sql, new String[] {"22", "Y"});
		
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			matterList.add(cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Returns the names of active factory records, which are product rows in a fixed category
	 * joined through product_factory, linked to the given product; with no links it returns a
	 * single fallback entry. Each call builds a new list, so the caller may insert a placeholder
	 * safely.
	 */
	private List<String> getFactories(String productId) {
		Log.i("ComplainNormalActivity", "productId=" + productId);
		List<String> factoryList = new ArrayList<String>();
		SQLiteDatabase db = dbService.getReadableDatabase();
		String sql = "select id,name from product,product_factory "
				+ "where product.id=product_factory.factory_id and product.category_id=? and product.active= ? "
				+ "and product_factory.product_id= ?";
		Cursor cursor = db.rawQuery(sql,new String[] {"2", "Y", productId });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			factoryList.add(cursor.getString(1));
			cursor.moveToNext();
		}
		cursor.close();
		Log.i("ComplainNormalActivity",
				"factoryList.size()=" + factoryList.size());
		if (factoryList.size() == 0) {
			factoryList.add("自产");
		}
		return factoryList;
	}

	// 友盟
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the onPause call below so the analytics SDK can time this page's session;
		// each resume needs a matching pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Closed before super.onDestroy, after which no database helper may be called.
		dbService.close();
		super.onDestroy();
	}

}
