/*
 * Lists the products of one category for the user's store as rows with quantity fields, and adds
 * the entered quantities to the fee cart. One background thread reads the cart count and the
 * cart's current items from CartHttp. It then posts a Runnable that queries the local database,
 * inflates one row per product prefilled with its cart quantity, and appends an add button. The
 * button's listener reads the rows back by index and sends the nonzero ones in a second background
 * thread. On success it refreshes itemMap, itemNum and the badge.
 */
package com.dratavel.babiandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dratavel.babiandroid.exception.ClientNetException;
import com.dratavel.babiandroid.exception.SessionTimeoutException;
import com.dratavel.babiandroid.http.CartHttp;
import com.dratavel.babiandroid.util.DbService;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeeProductActivity extends BaseActivity {

	private CartHttp cartHttp;
	/**
	 * One map per product row holding "id" and "goods_name", added in the same order as the rows,
	 * so entry i belongs to container child i.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
	/**
	 * Cart contents keyed by product id, with each quantity as text; used to prefill each row.
	 */
	private Map<String, String> itemMap;
	private int itemNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);

		this.cartHttp = new CartHttp(getParent());

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Network calls stay on this thread; each UI change is posted to handler.
					itemNum = cartHttp.getCartItemQuantity("fee_cart");
					handler.post(new Runnable() {
						@Override
						public void run(){
							if (itemNum > 0) {
								findViewById(R.id.iv_cart_num).setVisibility(View.VISIBLE);
								TextView tvCartNum = (TextView) findViewById(R.id.tv_cart_num);
								tvCartNum.setVisibility(View.VISIBLE);
								tvCartNum.setText(String.valueOf(itemNum));
							}
						}
					});
						
					// Fetched before the list Runnable is posted, so itemMap is already set when
					// the rows read it; if either call throws, the list and the add button are
					// never built.
					itemMap = cartHttp.getCartItems("fee_cart");

					handler.post(new Runnable() {
						@Override
						public void run() {
							final LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);
							LayoutInflater inflater = getLayoutInflater();
							
							SharedPreferences settings = getSharedPreferences("userInfo", Context.MODE_PRIVATE);

							DbService dbService = new DbService(FeeProductActivity.this);
							// Selects active products of the category that are either offered to
							// every store (is_select_store '0') or linked through product_store to
							// the saved "storeId", which falls back to 0 when absent; UNION also
							// drops duplicate rows.
							Cursor cursor = dbService.getReadableDatabase().rawQuery("select id,name,count_limit,multiple,unit from product where category_id=? and active= 'Y' and is_select_store='0' union " +
									"select id,name,count_limit,multiple,unit from product,product_store where product.id=product_store.product_id and product_store.store_id= ? and  category_id=? " +
									"and active= 'Y' and is_select_store='1'", 
								 new String[] {
										getIntent().getStringExtra("categoryId"),String.valueOf(settings.getInt("storeId",0)),getIntent().getStringExtra("categoryId")});
							// On an empty result the cursor is already after last, so no rows are
							// added and only the button appears.
							cursor.moveToFirst();
							Map<String, Object> map;
							while (!cursor.isAfterLast()) {
								map = new HashMap<String, Object>();
								map.put("id", cursor.getString(0));
								map.put("goods_name", cursor.getString(1));

								data.add(map);
								// 由view_product_item_fee.xml创建View对象
								ViewGroup view = (ViewGroup) inflater.inflate(R.layout.view_product_item_fee, null);
								((TextView) view.findViewById(R.id.tv_product)).setText(cursor.getString(1));
								((TextView) view.findViewById(R.id.tv_unit)).setText(cursor.getString(4));
								EditText et_quantity = (EditText) view.findViewById(R.id.et_quantity);
								// Products not in the cart get an empty field rather than "0".
								et_quantity.setText(itemMap.get(cursor.getString(0)) != null ? itemMap.get(cursor.getString(0)) : "");

								// 设置间隔
								LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								// Margin in pixels between rows.
								mp.bottomMargin = 10;
								// 加入到容器中
								container.addView(view, mp);
								cursor.moveToNext();
							}
							cursor.close();
							dbService.close();
							ImageButton btnAddCart = new ImageButton(FeeProductActivity.this);
							btnAddCart.setImageResource(R.drawable.x_add_fee_cart);
							btnAddCart.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							btnAddCart.setBackgroundDrawable(null);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							btnAddCart.setLayoutParams(layoutParams);
							btnAddCart.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									boolean isOrdered = false;
									final List<String> productIds = new ArrayList<String>();
									final List<String> quantities = new ArrayList<String>();
									// Stops one short of the child count so that the last child,
									// the add button appended after the rows, is skipped.
									for (int i = 0; i < container.getChildCount() - 1; i++) {
										EditText et_quantity = (EditText) container.getChildAt(i).findViewById(R.id.et_quantity);
										// Empty fields and the exact texts "0" and "0.0" count as
										// not ordered; any other text, e.g. "2", pairs that row's
										// product id with its quantity.
										if (et_quantity.getText().length() > 0 && !et_quantity.getText().toString().equals("0.0") && !et_quantity.getText().toString().equals("0")) {
											isOrdered = true;

											productIds.add(data.get(i).get("id").toString());
											quantities.add(et_quantity.getText().toString());
										}
									}

									if (!isOrdered) {
										ToastUtil.showToast(getParent(), "请输入上报数量");
									} else {
										new Thread(new Runnable() {
											@Override
											public void run() {
												try {
													// Product ids and quantities are sent as parallel
													// lists of equal length.
													String result = cartHttp.addCartItem("fee_cart", productIds, quantities);
													// Only the text "true" counts as success; any other
													// result leaves itemMap and the cart views unchanged
													// and shows no message.
													if (result.equals("true")) {
														itemMap = cartHttp.getCartItems("fee_cart");
														itemNum = cartHttp.getCartItemQuantity("fee_cart");
														handler.post(new Runnable() {
															@Override
															public void run(){
																// Unlike the first load, the badge is made visible
																// here without checking the count.
																findViewById(R.id.iv_cart_num).setVisibility(View.VISIBLE);
																TextView tvCartNum = (TextView) findViewById(R.id.tv_cart_num);
																tvCartNum.setVisibility(View.VISIBLE);
																tvCartNum.setText(String.valueOf(itemNum));
																
																ToastUtil.showToast(getParent(), "已加入费用车");
															}
														});
													}
												} catch (ClientNetException e) {
													processClientNetExeption(e);
												} catch (SessionTimeoutException e) {
													processSessionTimeoutExeption(e);
												}
											}
										}).start();
									}
								}
							});
							container.addView(btnAddCart);
						}
					});
				} catch (ClientNetException e) {
					processClientNetExeption(e);
				} catch (SessionTimeoutException e) {
					processSessionTimeoutExeption(e);
				}
			}
		}).start();

		findViewById(R.id.btn_cart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getParent(), FeeCartActivity.class));
			}
		});

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Intent intent = getIntent();
		TextView titleView = (TextView) findViewById(R.id.tv_title);
		// The title comes from the "page_title" extra that the category screen sets.
		titleView.setText(intent.getStringExtra("page_title"));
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

}
