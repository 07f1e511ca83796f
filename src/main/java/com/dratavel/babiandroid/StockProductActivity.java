/*
 * Shows the products of one category, given as the "categoryId" extra, as rows with a quantity
 * field, and adds entered quantities to the server's stock cart. A background thread fetches the
 * cart count and the cart items through CartHttp, then posts a runnable that queries the local
 * product table, inflates one row per product into ll_container and appends an add button as the
 * last child. itemNum, itemMap and data are written on worker threads and read in posted
 * runnables. The button handler pairs each row with data by index, so rows, data and container
 * children must stay in the same order.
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

public class StockProductActivity extends BaseActivity {

	/**
	 * Cart item count; written by worker threads, read in the runnables they post.
	 */
	private int itemNum;
	private CartHttp cartHttp;
	/**
	 * Product id to quantity text already in the cart, used to prefill the quantity fields;
	 * replaced after each successful add.
	 */
	private Map<String, String> itemMap;
	/**
	 * One map per inflated row, in row order; the button handler reads "id" at the same index as
	 * the row.
	 */
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);

		cartHttp = new CartHttp(getParent());

		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The count is fetched and shown first; if the later getCartItems call fails,
					// the product rows and the add button are never built.
					itemNum = cartHttp
							.getCartItemQuantity("stock_cart");
					handler.post(new Runnable() {

						@Override
						public void run() {
							// The badge is shown only for a positive count.
							if (itemNum > 0) {
								findViewById(R.id.iv_cart_num).setVisibility(
										View.VISIBLE);
								TextView tvCartNum = (TextView) findViewById(R.id.tv_cart_num);
								tvCartNum.setVisibility(View.VISIBLE);
								tvCartNum.setText(String.valueOf(itemNum));
							}
						}
					});

					itemMap = cartHttp.getCartItems("stock_cart");
					handler.post(new Runnable() {

						@Override
						public void run() {

							final LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);

							LayoutInflater inflater = getLayoutInflater();
							// storeId defaults to 0 when the preferences hold none.
							final SharedPreferences sharedPref = getSharedPreferences(
									"userInfo", Context.MODE_PRIVATE);
							DbService dbService = new DbService(
									StockProductActivity.this);
							// The union returns active products of the category that are not tied
							// to stores ('0'), plus store-tied ones ('1') linked to the current
							// store in product_store. The three arguments fill the placeholders in
							// order: category, store, category. Only columns 0 (id), 1 (name) and
							// 4 (unit) are read below.
							Cursor cursor = dbService
									.getReadableDatabase()
									.rawQuery(
											"select id,name,count_limit,multiple,unit from product where category_id=? and active= 'Y' and is_select_store='0' union "
													+ "select id,name,count_limit,multiple,unit from product,product_store where product.id=product_store.product_id and product_store.store_id= ? and  category_id=? and active= 'Y' and is_select_store='1'",
											new String[] {
													getIntent().getStringExtra(
															"categoryId"),
													String.valueOf(sharedPref
															.getInt(
																	"storeId",
																	0)),
													getIntent().getStringExtra(
															"categoryId") });

							// On an empty result moveToFirst leaves the cursor after the last row,
							// so the loop is skipped and only the button is added.
							cursor.moveToFirst();
							while (!cursor.isAfterLast()) {
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("id", cursor.getString(0));
								map.put("goods_name", cursor.getString(1));
								data.add(map);

								// 添加子元素
								ViewGroup view = (ViewGroup) inflater.inflate(
										R.layout.view_product_item, null);

								TextView tvProduct = (TextView) view
										.findViewById(R.id.tv_product);
								tvProduct.setText(cursor.getString(1));

								TextView tvUnit = (TextView) view
										.findViewById(R.id.tv_unit);
								tvUnit.setText(cursor.getString(4));

								EditText etQuantity = (EditText) view
										.findViewById(R.id.et_quantity);
								// A product missing from the cart gets an empty field rather than
								// "0".
								etQuantity.setText(itemMap.get(cursor
										.getString(0)) == null ? "" : itemMap
										.get(cursor.getString(0)));

								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
										LinearLayout.LayoutParams.FILL_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								// Row spacing; layout margins are in pixels.
								layoutParams.bottomMargin = 10;

								container.addView(view, layoutParams);

								cursor.moveToNext();
							}
							// Cursor and database helper are released once all rows are built.
							cursor.close();
							dbService.close();

							ImageButton btnAddCart = new ImageButton(
									StockProductActivity.this);
							btnAddCart
									.setImageResource(R.drawable.x_add_stock_cart);
							btnAddCart
									.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							// No background, so only the image shows.
							btnAddCart.setBackgroundDrawable(null);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.FILL_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);
							btnAddCart.setLayoutParams(layoutParams);

							btnAddCart
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											boolean isOrdered = false;

											final List<String> productIds = new ArrayList<String>();
											final List<String> quantities = new ArrayList<String>();
											// The bound stops one short because the add button is
											// the last child; every earlier child must be a
											// product row for data.get(i) to match.
											for (int i = 0; i < container
													.getChildCount() - 1; i++) {
												View child = container
														.getChildAt(i);

												EditText etQuantity = (EditText) child
														.findViewById(R.id.et_quantity);

												// A field counts when it is non-empty and not
												// exactly "0", so "00" is still sent as typed.
												if (etQuantity.getText()
														.length() > 0
														&& !etQuantity.getText()
																.toString()
																.equals("0")) {
													isOrdered = true;

													productIds.add(data.get(i)
															.get("id")
															.toString());
													quantities.add(etQuantity
															.getText()
															.toString());

												}
											}

											// With nothing entered a toast asks for quantities and
											// no request is made.
											if (!isOrdered) {
												ToastUtil
														.showToast(
																getParent(),
																"请输入上报数量");
											} else {
												// productIds and quantities are parallel lists: the
												// k-th quantity belongs to the k-th id.
												new Thread(
														new Runnable() {

															@Override
															public void run() {
																try {
																	String result = cartHttp
																			.addCartItem(
																					"stock_cart",
																					productIds,
																					quantities);

																	// Only the literal reply "true" counts as success;
																	// any other reply does nothing. Network errors and
																	// timeouts go to the base-class handlers.
																	if (result
																			.equals("true")) {

																		// After a successful add the cart is fetched again;
																		// only the badge is updated from it here.
																		itemMap = cartHttp.getCartItems("stock_cart");
																		itemNum = cartHttp.getCartItemQuantity("stock_cart");
																		handler.post(new Runnable() {

																					@Override
																					public void run() {
																						// Shown unconditionally, since the cart now holds at
																						// least one item.
																						findViewById(
																										R.id.iv_cart_num)
																								.setVisibility(
																										View.VISIBLE);
																						TextView tvCartNum = (TextView) findViewById(R.id.tv_cart_num);
																						tvCartNum
																								.setVisibility(View.VISIBLE);
																						tvCartNum
																								.setText(String
																										.valueOf(itemNum));

																						ToastUtil
																								.showToast(
																										getParent(),
																										"已加入库存车");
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

							// Must be added after all rows, which the handler's childCount - 1
							// bound depends on.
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

		// The cart screen is launched with the parent activity as context.
		findViewById(R.id.btn_cart).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getParent(), StockCartActivity.class));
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

		TextView textview_global_title = (TextView) findViewById(R.id.tv_title);
		// The title comes from the "page_title" extra the category screen puts in.
		textview_global_title.setText(intent.getStringExtra("page_title"));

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
