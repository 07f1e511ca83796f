/*
 * Shows the subcategories of the category named by the "parentId" extra, read from the local
 * database through CategoryData, as a list of names. Tapping a row opens the product page when
 * that category has no children, or opens this same screen one level down when it does. At the
 * same time, a background thread asks the server for the "order_cart" item count and posts the
 * badge and label update back to the UI thread through the inherited handler. The cart label, cart
 * icon and back button are wired in onCreate before the list is built.
 */
package com.dratavel.babiandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavel.babiandroid.exception.ClientNetException;
import com.dratavel.babiandroid.exception.SessionTimeoutException;
import com.dratavel.babiandroid.http.CartHttp;
import com.dratavel.babiandroid.model.CategoryData;
import com.dratavel.babiandroid.model.CategoryModel;
import com.dratavel.babiandroid.util.DbService;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.List;

public class OrderCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	private ListView list_view_category;
	private TextView textview_global_title;
	private CategoryData categoryData;
	/**
	 * Filtered subcategories in the same order as the list rows; onItemClick uses the row position
	 * as an index into this list.
	 */
	private List<CategoryModel> subCategorys;
	private Intent intent;
	private CartHttp cartHttp;
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        
        // Uses the hosting parent activity as the context, so the request runs against the outer
        // screen rather than this nested one.
        cartHttp=new CartHttp(getParent());
        // The cart count is fetched off the main thread, and views are only touched inside the
        // Runnable posted to handler.
        new Thread(new Runnable() {                //获得购物车中的商品数量

			@Override
			public void run() {
				int itemNum;
				try {
					itemNum = cartHttp.getCartItemQuantity("order_cart");	
					handler.post(new Runnable(){

						@Override
						public void run() {
							// The red badge appears only for a positive count, but the label is
							// always rewritten; a count of 3 gives "购物车(3)" and a count of 0 gives
							// "购物车(0)".
							if (itemNum>0) {
								findViewById(R.id.iv_cart_num).setVisibility(View.VISIBLE);
								TextView textview_cart_num = (TextView)findViewById(R.id.tv_cart_num);
								textview_cart_num.setVisibility(View.VISIBLE);
								textview_cart_num.setText(String.valueOf(itemNum));
							}
							TextView textview_cart = (TextView)findViewById(R.id.tv_cart);
							textview_cart.setText("购物车("+String.valueOf(itemNum)+")");
						}
						
					});
				} catch (ClientNetException e) {
					// On a network or session failure nothing is posted, so the badge and label
					// keep their layout defaults.
					processClientNetExeption(e);
				} catch(SessionTimeoutException e){
					processSessionTimeoutExeption(e);
				}			
			}
        	
        }).start();
        
		TextView textview_cart = (TextView)findViewById(R.id.tv_cart);     //点击“购物车”按钮，转到相应的购物车界面
		textview_cart.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getParent(),OrderCartActivity.class));
				
			}
			
		});
		
		View btn_cart = findViewById(R.id.btn_cart);             //点击“购物车”图标，转到相应的购物车界面
        btn_cart.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getParent(),OrderCartActivity.class));
				
			}
        	
        });
        
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);   //点击“后退”按钮，返回上一页面
        btnBack.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
					finish();
			}
	    });
       
        DbService dbService = new DbService(this);
        categoryData = new CategoryData(dbService);
        intent = getIntent();
        
        // initUI must run first because initData sets the adapter on list_view_category, which
        // initUI looks up.
        initUI();
        initData();
    }
    
	/*装载适配器*/
    private void initData() {
    	String parentId = intent.getStringExtra("parentId");
        subCategorys = categoryData.getSubCategorys(parentId);
        // Under parent "1", only subcategories whose name matches one of the four listed names,
        // ignoring case, are kept. Removing through the iterator avoids a
        // ConcurrentModificationException and keeps subCategorys aligned with the rows.
        if( "1".equals(parentId) ) {
        	Iterator<CategoryModel> iter = subCategorys.iterator();
        	while(iter.hasNext()){
        		CategoryModel category = iter.next();
        		String name = category.getName();
        		if(!name.equalsIgnoreCase("成品")&&!name.equalsIgnoreCase("外购品")&&!name.equalsIgnoreCase("馅料")&&!name.equalsIgnoreCase("其他")) {
        			iter.remove();
        		}
        	}
        }
        // Names are copied in list order, so row i shows subCategorys.get(i).
        String[] categoryNames = new String[subCategorys.size()];  //装载适配器时只需要每一个分类的名字，不要图标
        for(int i=0;i<subCategorys.size();i++) {
        	categoryNames[i] = subCategorys.get(i).getName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(OrderCategoryActivity.this,
        		R.layout.view_category_item,R.id.tv_category_name,categoryNames);                                //使用自定义的列表项布局装载适配器
        list_view_category.setAdapter(adapter);
	}


	/*初始化UI*/
	private void initUI() {
		textview_global_title = (TextView)findViewById(R.id.tv_title); 
		list_view_category = (ListView)findViewById(R.id.category_container);
		list_view_category.setOnItemClickListener(this);
		// With no parentId extra, the title falls back to "全部分类", and initData passes the same
		// null to getSubCategorys.
		String parentId = intent.getStringExtra("parentId");
        if ( parentId == null ) {
        	textview_global_title.setText("全部分类");
        } else {
        	textview_global_title.setText(categoryData.getCategory(parentId).getName());
        }
	}

	/*ListView的列表项点击监听*/
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The position maps straight to subCategorys because the adapter was built from that list
		// in the same order.
		CategoryModel category = subCategorys.get(position);		
        // A category with zero children counts as a leaf and opens the product page with its name
        // and id; otherwise the id becomes the parentId of a new instance of this activity.
        int size = categoryData.getSubCategorys(category.getId()).size();
        if(size == 0) {
        	Intent intent = new Intent(OrderCategoryActivity.this, OrderProductActivity.class);
        	intent.putExtra("page_title", category.getName());
        	intent.putExtra("categoryId", category.getId());
        	startActivity(intent);
        } else {
        	Intent intent = new Intent(OrderCategoryActivity.this,OrderCategoryActivity.class);
        	intent.putExtra("parentId", category.getId());
        	intent.putExtra("isMultiple", true);
        	startActivity(intent);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session resumed here is closed in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
