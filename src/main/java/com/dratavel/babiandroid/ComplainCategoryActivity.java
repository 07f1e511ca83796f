/*
 * Lists the child categories of the parentId extra, read from the local database through
 * CategoryData, one level at a time. Tapping a category that has children restarts this activity
 * on it, and tapping a leaf opens ComplainNormalActivity. onCreate must call initUI before
 * initData, because initData fills the list view that initUI looks up. For parent "1" only four
 * named categories are kept, and the flag extra is passed unchanged to every deeper screen.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dratavel.babiandroid.model.CategoryData;
import com.dratavel.babiandroid.model.CategoryModel;
import com.dratavel.babiandroid.util.DbService;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.List;

/**
 * 查看投诉的子分类
 */
public class ComplainCategoryActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListView			list_view_category;
	private TextView			textview_global_title;
	SharedPreferences			preferences;
	private CategoryData		categoryData;
	/**
	 * Kept in the same order as the adapter's names, so a click position indexes it directly.
	 */
	private List<CategoryModel>	subCategorys;
	private Intent				intent;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category_complain);
		// 返回按钮
		final ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ComplainCategoryActivity.this.finish();
			}
		});
		DbService dbService = new DbService(this);
		categoryData = new CategoryData(dbService);
		intent = getIntent();
		initUI();
		initData();
	}

	private void initData() {
		String parentId = intent.getStringExtra("parentId");
		subCategorys = categoryData.getSubCategorys(parentId);
		// Removal goes through the iterator so the list can be pruned while it is walked. A name
		// that matches none of the four kept names, ignoring case, is dropped.
		if (parentId.equals("1")) {
			// 只保留成品、外购品、馅料、其他分类
			Iterator<CategoryModel> iterator = subCategorys.iterator();
			while (iterator.hasNext()) {
				CategoryModel categoryModel = iterator.next();
				String categoryName = categoryModel.getName();
				if (!categoryName.equalsIgnoreCase("成品") && !categoryName.equalsIgnoreCase("外购品")
						&& !categoryName.equalsIgnoreCase("馅料") && !categoryName.equalsIgnoreCase("其他")) {
					iterator.remove();
				}
			}
		}
		// Names are copied after filtering. For example, six children with four kept give a
		// four-element array whose index i matches subCategorys.get(i).
		String[] subCategoryName = new String[subCategorys.size()];
		for (int i = 0; i < subCategorys.size(); i++) {
			subCategoryName[i] = subCategorys.get(i).getName();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.view_category_item, R.id.tv_category_name,
				subCategoryName);
		list_view_category.setAdapter(adapter);
	}

	private void initUI() {
		textview_global_title = (TextView) findViewById(R.id.tv_title);
		list_view_category = (ListView) findViewById(R.id.category_container);
		list_view_category.setOnItemClickListener(this);
		// 根据父分类设置标题
		String parentId = intent.getStringExtra("parentId");

		// With no parentId the title is a generic "all categories" label; otherwise it is the
		// parent category's name.
		if (parentId == null) {
			textview_global_title.setText("全部分类");
		} else {
			textview_global_title.setText(categoryData.getCategory(parentId).getName());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CategoryModel subCategory = subCategorys.get(position);
		String subCategoryId = subCategory.getId();
		// Children are looked up on each tap, not cached, so the leaf-or-branch choice follows the
		// database at tap time.
		List<CategoryModel> childCategories = categoryData.getSubCategorys(subCategoryId);
		if (childCategories.size() == 0) {
			// 没有子分类，进入投诉页面
			Intent intent = new Intent(ComplainCategoryActivity.this, ComplainNormalActivity.class);
			intent.putExtra("page_title", subCategory.getName());
			intent.putExtra("categoryId", subCategory.getId());
			// Defaults to 0 when absent, the value the normal-complaint entry sends.
			intent.putExtra("flag", getIntent().getIntExtra("flag", 0));
			startActivity(intent);
		} else {
			// 还有子分类，继续显示下一级
			Intent intent = new Intent(ComplainCategoryActivity.this, ComplainCategoryActivity.class);
			intent.putExtra("parentId", subCategory.getId());
			intent.putExtra("flag", getIntent().getIntExtra("flag", 0));
			intent.putExtra("isMultiple", true);
			startActivity(intent);
		}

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
