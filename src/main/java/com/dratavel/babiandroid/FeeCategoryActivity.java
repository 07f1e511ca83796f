/*
 * Shows one level of a category tree from the local database as a list, and drills down when an
 * item is tapped. A category that has children reopens this screen with its id as "parentId", and
 * a leaf category opens FeeProductActivity. onCreate creates categoryData before initUI, because
 * initUI reads the parent's name for the title, and initUI binds the list before initData fills
 * it. Meanwhile a background thread asks CartHttp for the fee cart's item count and posts the
 * badge and label update back through handler.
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

//品类列表页
public class FeeCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private ListView list_view_category;
	private TextView textview_global_title;
	private CategoryData categoryData;
	/**
	 * Children of the current parent, in the same order as the adapter's names, so a list position
	 * indexes straight into this list.
	 */
	private List<CategoryModel> subCategorys;
	private Intent intent;
	private CartHttp cartHttp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);

		cartHttp = new CartHttp(getParent());
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
						// Runs off the main thread; views are touched only inside the Runnable
						// posted to handler.
						final int itemNum = cartHttp.getCartItemQuantity("fee_cart");
						handler.post(new Runnable() {
							@Override
							public void run(){
								// The badge appears only for a positive count, while the label
								// always shows the count, e.g. a count of 0 gives "费用车(0)".
								if (itemNum > 0) {
									findViewById(R.id.iv_cart_num).setVisibility(View.VISIBLE);
									TextView tvCartNum = (TextView) findViewById(R.id.tv_cart_num);
									tvCartNum.setVisibility(View.VISIBLE);
									tvCartNum.setText(String.valueOf(itemNum));
								}
								TextView tvCart = (TextView)findViewById(R.id.tv_cart);
								tvCart.setText("费用车(" + String.valueOf(itemNum) + ")");
							}
						});
				} catch (ClientNetException e) {
					// On either failure nothing is posted, so the badge and label keep their
					// layout defaults.
					processClientNetExeption(e);
				} catch (SessionTimeoutException e) {
					processSessionTimeoutExeption(e);
				}
			}
		}).start();

		// The label and the cart button both open FeeCartActivity.
		TextView tvCart = (TextView)findViewById(R.id.tv_cart);
		tvCart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getParent(), FeeCartActivity.class));
			}
		});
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

		DbService dbService = new DbService(this);
		categoryData = new CategoryData(dbService);
		this.intent = getIntent();
		initUI();
		initData();
	}

	private void initData() {
		String parentId = this.intent.getStringExtra("parentId");
		subCategorys = this.categoryData.getSubCategorys(parentId);
		// Under parent "1", every child whose name does not match this text (ignoring case) is
		// dropped, so only entries with that name are listed, or none.
		if ("1".equals(parentId)) {
			Iterator<CategoryModel> iterator = subCategorys.iterator();
			while (iterator.hasNext()) {
				CategoryModel category = iterator.next();
				if (!category.getName().equalsIgnoreCase("费用及营业款缴存表")) {
					iterator.remove();
				}
			}
		}
		// Built by index from subCategorys, which keeps position i in the list equal to element i
		// there.
		String[] categoryNames = new String[subCategorys.size()];
		for (int i = 0; i < this.subCategorys.size(); i++) {
			categoryNames[i] = this.subCategorys.get(i).getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.view_category_item, R.id.tv_category_name, categoryNames);
		this.list_view_category.setAdapter(adapter);
	}

	/**
	 * 初始化页面
	 */
	private void initUI() {
		this.textview_global_title = (TextView) this.findViewById(R.id.tv_title);
		this.list_view_category = (ListView) this.findViewById(R.id.category_container);
		this.list_view_category.setOnItemClickListener(this);
		
		String parentId = intent.getStringExtra("parentId");
		textview_global_title.setTextSize(16);
		// With no "parentId" extra the screen is the top level, so it gets a fixed title instead
		// of a looked-up name.
		if (parentId == null){
			textview_global_title.setText("全部分类");
		}else{
			textview_global_title.setText(this.categoryData.getCategory(parentId).getName());
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CategoryModel category = this.subCategorys.get(position);
		// A category without children is a leaf and leads to its products; otherwise this same
		// screen is pushed again, one level deeper.
		if (this.categoryData.getSubCategorys(category.getId()).size() == 0){
			Intent intent = new Intent(this, FeeProductActivity.class);
			intent.putExtra("page_title",  category.getName());
			intent.putExtra("categoryId",  category.getId());
			startActivity(intent);
		} else {
			Intent intent = new Intent(this, FeeCategoryActivity.class);
			intent.putExtra("parentId",  category.getId());
			intent.putExtra("isMultiple",  true);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking, paired with the call in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
