/*
 * Lists the active products of the category given by the "categoryId" extra, read from local
 * SQLite, and lets the user add quantities to the server-side "order_cart". A background thread
 * first fetches the cart count, then the cart items, and posts each result to the UI thread
 * through handler. The second post builds one row per product into ll_container and appends the
 * add-to-cart button last. Because rows are added in the same order as entries in data, child i
 * matches data.get(i), and loops stop one child short to skip the button. itemMap and itemNum are
 * shared between these threads and are refreshed after each successful add.
 */
package com.dratavel.babiandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.dratavel.babiandroid.util.StringUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderProductActivity extends BaseActivity{
    
	/**
	 * Maps a product id to its quantity in the cart, as a string; it fills the quantity fields and
	 * supplies the values a field reverts to.
	 */
	private Map<String,String>itemMap;
	/**
	 * One entry per product row (id, goods_name, count_limit, multiple), in the same order as the
	 * container's children.
	 */
	private List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();
	private int itemNum;
	private CartHttp cartHttp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product);
		
		cartHttp=new CartHttp(getParent());
		new Thread(new Runnable(){		

			@Override
			public void run() {	
				try {    //如果这几个方法都运行，只运行到这里就断开了，不会接着往下走，会被catch执行错误处理	
					// The count is posted before the items are fetched, so the badge can update
					// even while the item request is still running.
					itemNum = cartHttp.getCartItemQuantity("order_cart");  //获得购物车商品数量				
					handler.post(new Runnable(){

						@Override
						public void run() {
							if (itemNum>0) {
								findViewById(R.id.iv_cart_num).setVisibility(View.VISIBLE);
								TextView textview_cart_num = (TextView)findViewById(R.id.tv_cart_num);
								textview_cart_num.setVisibility(View.VISIBLE);
								textview_cart_num.setText(String.valueOf(itemNum));
							}
						}
						
					});		
		       		itemMap = cartHttp.getCartItems("order_cart");         //获取购物车中的商品id和其订购数量			
			 	//UI更新必须在UI线程执行,将getCartItems()放在匿名线程中执行，在界面线程中获取是有问题的
					handler.post(new Runnable() {
						@Override
						public void run() {	
														
							final LinearLayout container = (LinearLayout)findViewById(R.id.ll_container);
							LayoutInflater inflater = getLayoutInflater();
							SharedPreferences sp = getSharedPreferences("userInfo",Context.MODE_PRIVATE);
							
							DbService dbService = new DbService(OrderProductActivity.this);
				    		SQLiteDatabase db = dbService.getReadableDatabase();
				    		String categoryId = getIntent().getStringExtra("categoryId");
				    		// A missing store id reads as 0 and is bound into the query as the
				    		// string "0".
				    		String storeId = String.valueOf(sp.getInt("storeId", 0));
				    		// The first branch returns products with is_select_store '0'. The
				    		// second returns products with is_select_store '1' that are linked to
				    		// this store through product_store. UNION drops duplicate rows, and
				    		// the three placeholders are bound in the order categoryId, storeId,
				    		// categoryId.
				    		String sql = "select id,name,count_limit,multiple,unit from product where category_id=? and active= 'Y' and is_select_store='0' union select id,name,count_limit,multiple,unit from product,product_store where product.id=product_store.product_id and product_store.store_id= ? and  category_id=? and active= 'Y' and is_select_store='1'";
							Cursor c = db.rawQuery(sql, new String[]{categoryId,storeId,categoryId});
							// For an empty result, isAfterLast is true at once, so no rows are
							// built and only the add button is added.
							c.moveToFirst();
							while(!c.isAfterLast()) {
								                           //map保存商品id，名称，订购上限, 倍数
								Map<String,Object> map=new HashMap<String, Object>();
					        	// Column indexes follow the SELECT list: 0 id, 1 name, 2
					        	// count_limit, 3 multiple, 4 unit. The unit only feeds the label
					        	// and is not kept in data.
					        	map.put("id", c.getString(0));
				    			map.put("goods_name",c.getString(1));
				    			map.put("count_limit", c.getInt(2));
				    			map.put("multiple",c.getInt(3));
				    			data.add(map);
								                            
								ViewGroup view_product_item = (ViewGroup)inflater.inflate(R.layout.view_product_item, null);
								TextView textview_product = (TextView)view_product_item.findViewById(R.id.tv_product);
								textview_product.setText(c.getString(1));
								TextView textview_goods_unit = (TextView)view_product_item.findViewById(R.id.tv_unit);
								textview_goods_unit.setText(c.getString(4));
								final EditText etQuantity = (EditText)view_product_item.findViewById(R.id.et_quantity);
								
								final int countLimit=c.getInt(2);                     //如果是内部类涉及到的外部变量，要定为final
								final int multiple=c.getInt(3);
								final String productName=c.getString(1);
								
								// The cart quantity at load time, or "" when the product is not in
								// the cart; the focus listener reverts to this captured value.
								final String quantity;                                    //如果是内部类涉及到的外部变量，要定为final
								if(itemMap.get(c.getString(0)) != null){
							  	  quantity = itemMap.get(c.getString(0));
							  
								}else{
							  	  quantity = "";
								}
								etQuantity.setText(quantity);
								
								//输入框失去焦点时的数量规则验证
								etQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener(){
									
									@Override
									public void onFocusChange(View v, boolean hasFocus) {
										// Runs only when focus leaves the field, and empty input
										// passes. The checks run in order: not a number, negative, then
										// multiple, then limit. A failing value reverts to the
										// cart quantity from load time. With multiple 6 and limit
										// 30: 12 passes, 15 reverts (not a multiple), 36 reverts
										// (over the limit).
										if(!hasFocus){
											String orderNum = etQuantity.getText().toString();
									  	  	if(orderNum.length() > 0){
									  	  		if(!StringUtil.isInteger(orderNum)){
									  		  		ToastUtil.showToast(getParent(), productName+"的数量不正确");
									  		  		etQuantity.setText(quantity);
									  	  		}
									  	  		else if(Integer.parseInt(orderNum)<0){
									  		  		ToastUtil.showToast(getParent(), productName+"的数量不能为负数");
									  		  		etQuantity.setText(quantity);
									  	  		}
									  	  		else if(Integer.parseInt(orderNum)%multiple!=0){ 
									  		  		ToastUtil.showToast(getParent(), productName+"的数量必须为"+multiple+"的倍数");
									  		  		etQuantity.setText(quantity);
									  	  		}
									  	  		else if(Integer.parseInt(orderNum)>countLimit){
								  		  			ToastUtil.showToast(getParent(), productName+"的数量不能大于"+countLimit);
								  		  			etQuantity.setText(quantity);
									  	  		}
									  	   }
									}
									}
											
								});		
							
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
							    		android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
								// The bottom margin is 10 raw pixels, not converted through
								// dip2px.
								layoutParams.bottomMargin  = 10;
								container.addView(view_product_item,layoutParams);
								
								c.moveToNext();
							}
							// The cursor and database are closed only after every row has been
							// built, since each row reads from the cursor.
							c.close();
							dbService.close();
				    		
					    	ImageButton imageViewAddCart = new ImageButton(OrderProductActivity.this);
					    	imageViewAddCart.setImageResource(R.drawable.x_add_cart);
					    	imageViewAddCart.setScaleType(ImageView.ScaleType.FIT_XY);
					    	imageViewAddCart.setBackgroundDrawable(null);
							// The button is 65dp tall, converted to pixels for the current screen
							// density.
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,dip2px(OrderProductActivity.this, 65));
					    	imageViewAddCart.setLayoutParams(layoutParams);
					    	imageViewAddCart.setOnClickListener(new View.OnClickListener(){
	
								@Override
								public void onClick(View v) {									
									// Every row is checked again with the focus listener's rules,
									// because a field that still has focus has not been through
									// that listener. Here the revert value comes from the current
									// itemMap, which may have been refreshed by an earlier add.
									boolean flag = true;
									// getChildCount()-1 leaves out the add button, which is always
									// the last child.
									for(int i = 0;i<container.getChildCount()-1;i++) {
										View view_product_item = container.getChildAt(i);
										EditText etQuantity = (EditText)view_product_item.findViewById(R.id.et_quantity);
										String orderNum = etQuantity.getText().toString();
								  	  	if(orderNum.length() > 0){
								  	  		if(!StringUtil.isInteger(orderNum)){
								  		  		flag = false;
								  		  		ToastUtil.showToast(getParent(), data.get(i).get("goods_name").toString()+"的数量不正确");
								  		  		String quantity = itemMap.get(data.get(i).get("id").toString());
								  		  		etQuantity.setText(quantity != null ? quantity : "");
								  	  		}
								  	  		else if(Integer.parseInt(orderNum)<0){
								  		  		flag = false;
								  		  		ToastUtil.showToast(getParent(), data.get(i).get("goods_name").toString()+"的数量不能为负数");
								  		  		String quantity;
								  		  		if(itemMap.get(data.get(i).get("id").toString())!=null){
								  		  			quantity=itemMap.get(data.get(i).get("id").toString());
								  		  		}
								  		  		else{
								  		  		quantity="";
								  		  		}
								  		  		etQuantity.setText(quantity);
								  	  		}
								  	  		else if(Integer.parseInt(orderNum)%(Integer)data.get(i).get("multiple")!=0){
								  		  		flag = false;    //当数量输入不符合要求时，将flag改为false，此处不进行提交订单
								  		  		ToastUtil.showToast(getParent(), data.get(i).get("goods_name").toString()+"的数量必须为"+data.get(i).get("multiple")+"的倍数");
								  		  		String quantity;
								  		  		if(itemMap.get(data.get(i).get("id").toString())!=null){
								  		  			quantity=itemMap.get(data.get(i).get("id").toString());
								  		  		}
								  		  		else{
								  		  		quantity="";
								  		  		}
								  		  		etQuantity.setText(quantity);
								  	  		}
								  	  		else if(Integer.parseInt(orderNum)>(Integer)data.get(i).get("count_limit")){
								  	  			flag = false;    //当数量输入不符合要求时，将flag改为false，此处不进行提交订单
								  	  			ToastUtil.showToast(getParent(), data.get(i).get("goods_name").toString()+"的数量不能大于"+data.get(i).get("count_limit"));
								  	  			String quantity;
								  	  			if(itemMap.get(data.get(i).get("id").toString())!=null){
								  	  				quantity=itemMap.get(data.get(i).get("id").toString());
								  	  			}
								  	  			else{
								  	  			quantity="";
								  	  			}
								  	  			etQuantity.setText(quantity);
								  	  		}
								  	  	}
									}
									if(flag) {   //只有当数量输入都符合要求时才提交订单
										boolean isOrdered = false;
										final List<String> productIds = new ArrayList<String>();
										final List<String> quantities = new ArrayList<String>();
										// Only rows whose text is non-empty and not exactly "0"
										// are sent. For the texts "", "0" and "12", only the third
										// row's id and quantity are collected.
										for(int i = 0;i<container.getChildCount()-1;i++) {
											View view_product_item = container.getChildAt(i);
											EditText etQuantity = (EditText)view_product_item.findViewById(R.id.et_quantity);
											if(etQuantity.getText().length()>0 && !etQuantity.getText().toString().equals("0")){
												isOrdered = true;
												productIds.add(data.get(i).get("id").toString());
											    quantities.add(etQuantity.getText().toString());
											}
										}
										// When every field is empty or "0", a toast is shown and
										// no request is made.
										if(!isOrdered) {
											ToastUtil.showToast(getParent(), "请输入订购数量");
											return;
										}
										new Thread(new Runnable(){    //在新的线程处理http请求

											@Override
											public void run() {
												try {
													// productIds and quantities are parallel lists with
													// matching indexes. Only the reply "true" triggers a
													// refresh; any other reply leaves the screen
													// unchanged and shows no message.
													String result =cartHttp.addCartItem("order_cart", productIds, quantities);
													if(result.equals("true")){
													  // itemMap is reloaded so later reverts and
													  // validations use the quantities now in the cart.
													  itemMap = cartHttp.getCartItems("order_cart");   //要提交订购量后，重新获取商品id和其订购量的map
													  itemNum = cartHttp.getCartItemQuantity("order_cart");  //获得购物车商品数量	
													  handler.post(new Runnable(){
														@Override
														public void run() {														  
													      // After a successful add the badge is shown even if
													      // the fetched count is 0.
													      findViewById(R.id.iv_cart_num).setVisibility(View.VISIBLE);
												      	  TextView textview_cart_num = (TextView)findViewById(R.id.tv_cart_num);
												      	  textview_cart_num.setVisibility(View.VISIBLE);
												      	  textview_cart_num.setText(String.valueOf(itemNum));
												      	  ToastUtil.showToast(getParent(), "已加入购物车");																	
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
								
								// Added after the loop so the button stays the last child, which
								// the index loops depend on.
								container.addView(imageViewAddCart);	
							}
				    				
							});
					
			        } catch (ClientNetException e) {
						processClientNetExeption(e);
					} catch(SessionTimeoutException e){
						processSessionTimeoutExeption(e);
					}
			}
			
		}).start();
		
		View btn_cart = findViewById(R.id.btn_cart);              //点击“购物车”按钮，转到相应购物车界面
        btn_cart.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getParent(),OrderCartActivity.class));
				
			}
        	
        });
        
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);   //点击“后退”按钮，返回上一个界面
        btnBack.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
					finish();
			}
	    });
        
		Intent intent = getIntent();
		TextView textview_page_title = (TextView)findViewById(R.id.tv_title);
	    // The title comes from the category screen, which passes the category name as
	    // "page_title".
	    textview_page_title.setText(intent.getStringExtra("page_title"));
        
	}
    
	//根据手机分辨率从dp转成px
	public int dip2px(Context context, float dpValue) {
	     // Rounds to the nearest pixel for positive values; for example, 65dp at density 1.5 gives
	     // 97.5 + 0.5 = 98.
	     final float scale = context.getResources().getDisplayMetrics().density;
	     return (int) (dpValue * scale + 0.5f);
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
