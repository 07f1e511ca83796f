/*
 * Lists the subcategories of the category whose id arrives as the "parentId" intent extra, read
 * from the local database through CategoryData. Tapping a row either opens StockProductActivity
 * for a category with no children or opens another instance of this screen one level deeper. A
 * background thread asks CartHttp for the "stock_cart" item count and posts the badge and label
 * update through handler. categoryData and intent must be set before initUI, and initUI must run
 * before initData.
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

public class StockCategoryActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	private TextView textview_global_title;

	private ListView list_view_category;
	/**
	 * Rows of the list in display order; onItemClick indexes this by adapter position, so it must
	 * stay aligned with the names array given to the adapter.
	 */
	private List<CategoryModel> subCategorys;
	private CategoryData categoryData;
	private Intent intent;

	private CartHttp cartHttp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);

		// The hosting parent activity is used as the context for the HTTP helper.
		cartHttp = new CartHttp(getParent());

		// The count is fetched off the UI thread and views are touched only inside handler.post;
		// on a network error or session timeout the base-class handlers run and the label keeps
		// its layout text.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					final int itemNum = cartHttp
							.getCartItemQuantity("stock_cart");
					handler.post(new Runnable() {

						@Override
						public void run() {
							// The badge appears only for a positive count, while the label always
							// shows the count in parentheses, zero included.
							if (itemNum > 0) {
								findViewById(R.id.iv_cart_num).setVisibility(
										View.VISIBLE);
								TextView tvCartNum = (TextView) findViewById(R.id.tv_cart_num);
								tvCartNum.setVisibility(View.VISIBLE);
								tvCartNum.setText(String.valueOf(itemNum));
							}

							TextView tvCart = (TextView) findViewById(R.id.tv_cart);
							tvCart.setText("库存车(" + String.valueOf(itemNum)
									+ ")");
						}
					});

				} catch (ClientNetException e) {
					processClientNetExeption(e);
				} catch (SessionTimeoutException e) {
					processSessionTimeoutExeption(e);
				}
			}
		}).start();

		TextView tvCart = (TextView) findViewById(R.id.tv_cart);
		tvCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getParent(), StockCartActivity.class));
			}
		});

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

		// Both fields must be assigned here because initUI reads intent and categoryData.
		DbService dbService = new DbService(this);
		categoryData = new CategoryData(dbService);
		intent = getIntent();

		// initData sets the adapter on list_view_category, which only exists after initUI has
		// looked it up.
		initUI();
		initData();
	}

	private void initData() {

		// A missing extra gives null, which goes straight to getSubCategorys; initUI titles that
		// case as all categories.
		String parentId = intent.getStringExtra("parentId");

		subCategorys = categoryData.getSubCategorys(parentId);

		// Under parent "1" only the four named subcategories stay; names are compared ignoring
		// case, and removal goes through the iterator so the list can shrink while being walked.
		if ("1".equals(parentId)) {
			for (Iterator<CategoryModel> iterator = subCategorys.iterator(); iterator
					.hasNext();) {
				CategoryModel category = iterator.next();

				String name = category.getName();
				if (!name.equalsIgnoreCase("成品")
						&& !name.equalsIgnoreCase("外购品")
						&& !name.equalsIgnoreCase("馅料")
						&& !name.equalsIgnoreCase("其他")) {
					iterator.remove();
				}
			}
		}

		// Names are copied in list order, so row i always maps back to subCategorys.get(i).
		String[] categoryNames = new String[subCategorys.size()];

		for (int i = 0; i < subCategorys.size(); i++) {
			categoryNames[i] = subCategorys.get(i).getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.view_category_item, R.id.tv_category_name,
				categoryNames);
		list_view_category.setAdapter(adapter);

	}

	private void initUI() {
		textview_global_title = (TextView) findViewById(R.id.tv_title);
		list_view_category = (ListView) findViewById(R.id.category_container);

		list_view_category.setOnItemClickListener(this);

		String parentId = intent.getStringExtra("parentId");
		if (parentId == null) {
			textview_global_title.setText("全部分类");
		} else {
			// The title is the parent category's own name, looked up by the same id.
			textview_global_title.setText(categoryData.getCategory(parentId)
					.getName());
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CategoryModel model = subCategorys.get(position);
		// No children marks a leaf, which opens the product screen with its name and id; otherwise
		// isMultiple makes TabGroupActivity.startActivityFromChild append a timestamp to the child
		// id, so each nested level gets its own id instead of reusing this one.
		if (categoryData.getSubCategorys(model.getId()).size() == 0) {
			Intent intent = new Intent(this, StockProductActivity.class);
			intent.putExtra("page_title", model.getName());
			intent.putExtra("categoryId", model.getId());
			startActivity(intent);

		} else {
			Intent intent = new Intent(this, StockCategoryActivity.class);
			intent.putExtra("parentId", model.getId());
			intent.putExtra("isMultiple", true);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the analytics library can time each visit to the screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
