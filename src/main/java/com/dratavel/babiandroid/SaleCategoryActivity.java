/*
 * Shows one level of a category tree read from the local database and lets the user drill down
 * through it. onCreate starts a background thread that asks the server for the sale_cart item
 * count and posts the badge and label update, wires the cart and back buttons, then calls initUI
 * before initData. That order matters because initData fills the list view that initUI looks up,
 * and both read the intent field. subCategorys holds the rows shown in the list, so onItemClick
 * can map a tapped position back to its model. A tap opens another instance of this screen for a
 * category with children, or the product screen for a leaf.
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

/**
 * desc:  分类
 */
public class SaleCategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView list_view_category;
    private TextView textview_global_title; // 全局页头标题
    private CartHttp cartHttp;
    /**
     * Rows backing the list adapter, kept in the same order as the names handed to it, so a list
     * position is also an index into this list.
     */
    private List<CategoryModel> subCategorys;
    private Intent intent;
    private CategoryData categoryData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        cartHttp=new CartHttp(getParent());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The network call runs on this worker thread, and the result is final so the
                    // posted runnable can capture it. View changes are posted through handler
                    // instead of being made here, since Android views may only be touched from the
                    // thread that created them.
                    final int itemNum=cartHttp.getCartItemQuantity("sale_cart");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The badge stays hidden at zero, but the label below is set in either
                            // case; for example, itemNum 3 gives the label text with "(3)"
                            // appended.
                            if(itemNum>0){
                                findViewById(R.id.iv_cart_num).setVisibility(View.VISIBLE);

                                TextView tvCartNum=(TextView)findViewById(R.id.tv_cart_num);
                                tvCartNum.setVisibility(View.VISIBLE);
                                tvCartNum.setText(String.valueOf(itemNum));
                            }
                            TextView tvCart=(TextView)findViewById(R.id.tv_cart);
                            tvCart.setText("销量车("+String.valueOf(itemNum)+")");
                        }
                    });
                } catch (ClientNetException e) {
                    // Failures go to the base-class handlers, and the badge and label keep their
                    // layout defaults.
                    processClientNetExeption(e);
                } catch (SessionTimeoutException e) {
                    processSessionTimeoutExeption(e);
                }
            }
        }).start();

        // Both the text label and the menu cart button open the same cart screen, started from the
        // parent activity context.
        TextView tvCart=(TextView)findViewById(R.id.tv_cart);
        tvCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getParent(), SaleCartActivity.class));
            }
        });

        View btnMenuCart=findViewById(R.id.btn_cart);
        btnMenuCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getParent(),SaleCartActivity.class));
            }
        });

        ImageButton backButton=(ImageButton)findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //获取分类数据
        DbService dbService = new DbService(this);
        categoryData = new CategoryData(dbService);
        // This must be set before initUI and initData, which both read parentId from it.
        intent = getIntent();
        initUI();
        initData();


    }

    /**
     * Loads the children of parentId and binds their names to the list. Under parent "1", only
     * children named one of the two listed names are kept.
     */
    private void initData() {
        String parentId = intent.getStringExtra("parentId");
        subCategorys = categoryData.getSubCategorys(parentId);
        // The filter removes each non-matching child through the iterator, which allows removal
        // during the walk. The comparison ignores case.
        if ("1".equals(parentId)) {
            Iterator<CategoryModel> iterator = subCategorys.iterator();
            while (iterator.hasNext()) {
                CategoryModel category = iterator.next();
                String name = category.getName();
                if (!name.equalsIgnoreCase("成品") && !name.equalsIgnoreCase("外购品"))
                    iterator.remove();
            }
        }
        // Names are copied after filtering, so adapter position i and subCategorys.get(i) stay
        // aligned.
        String[] categoryNames = new String[subCategorys.size()];
        for (int i = 0; i < subCategorys.size(); i++) {
            categoryNames[i] = subCategorys.get(i).getName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.view_category_item, R.id.tv_category_name, categoryNames);
        list_view_category.setAdapter(adapter);
    }

    /**
     * A missing parentId means the top level and uses the fixed all-categories title; otherwise
     * the title is the parent category's own name.
     */
    private void initUI() {

        textview_global_title = (TextView) findViewById(R.id.tv_title);


        list_view_category = (ListView) findViewById(R.id.category_container);
        list_view_category.setOnItemClickListener(this);
        //动态设置页头标题
        String parentId = intent.getStringExtra("parentId");
        if (parentId == null) {
            textview_global_title.setText("全部分类");
        } else {
            textview_global_title.setText(categoryData.getCategory(parentId).getName());
        }
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into subCategorys because the adapter was built from it in
        // order.
        CategoryModel categoryModel = subCategorys.get(position);
        List<CategoryModel> nextCategory = categoryData.getSubCategorys(categoryModel.getId());

        // A category with no children is a leaf and opens the product list with its name and id.
        // Otherwise another copy of this screen is stacked with the tapped category as its parent.
        if (nextCategory.size() == 0) {
            Intent intent = new Intent(this, SaleProductActivity.class);
            intent.putExtra("page_title", categoryModel.getName());
            intent.putExtra("categoryId", categoryModel.getId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, SaleCategoryActivity.class);
            intent.putExtra("parentId", categoryModel.getId());
            intent.putExtra("isMultiple", true);
            startActivity(intent);
        }
    }

    // 页面统计
    @Override
    public void onResume() {
        super.onResume();
        // Page statistics are paired: the analytics resume call here and the pause call in onPause
        // below.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
