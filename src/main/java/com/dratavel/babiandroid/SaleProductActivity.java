/*
 * Lists the products of one category for the current store, each with a quantity box, and submits
 * the filled quantities to the server's sale_cart. onCreate starts one background thread that
 * fetches the cart item count and then the current cart items, posting a UI runnable after each.
 * The second runnable queries the local product table, inflates one row per product prefilled from
 * itemMap, and appends an add button as the container's last child. The data list records each
 * row's product id in the same order as the inflated rows, and the add button relies on that to
 * pair quantities with ids. itemNum and itemMap are written on worker threads and read in posted
 * runnables.
 */
package com.dratavel.babiandroid;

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

/**
 * desc:  产品
 */
public class SaleProductActivity extends BaseActivity {

    private CartHttp cartHttp;
    /**
     * Cart contents keyed by product id, with the quantity as text, as returned by getCartItems.
     * They are used to prefill the quantity boxes.
     */
    private Map<String,String> itemMap;
    private  int itemNum;
    /**
     * One map per inflated row, holding id and goods_name. Index i matches container child i.
     */
    private List<Map<String,Object>> data=new ArrayList<Map<String,Object>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);
        cartHttp=new CartHttp(getParent());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stored in the field rather than a local because the posted runnable reads it
                    // after this assignment.
                    itemNum=cartHttp.getCartItemQuantity("sale_cart");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The badge appears only for a positive count; at zero it keeps its
                            // layout default.
                            if(itemNum>0){
                                findViewById(R.id.iv_cart_num).setVisibility(View.VISIBLE);

                                TextView tvCartNum=(TextView)findViewById(R.id.tv_cart_num);
                                tvCartNum.setVisibility(View.VISIBLE);
                                tvCartNum.setText(String.valueOf(itemNum));
                            }
                        }
                    });
                    // Fetched after the count and before the list is built, so the rows can show
                    // current cart quantities.
                    itemMap=cartHttp.getCartItems("sale_cart");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            final LinearLayout container = (LinearLayout) findViewById(R.id.ll_container);
                            LayoutInflater inflater =getLayoutInflater();
                            SharedPreferences sharedPreferences=getSharedPreferences("userInfo", MODE_PRIVATE);
                            DbService dbService = new DbService(SaleProductActivity.this);
                            // The UNION returns active products of the category that either have
                            // is_select_store '0', or have '1' and are linked to the saved storeId
                            // through product_store. The category id is bound twice, once per
                            // branch, and storeId falls back to 0 when none is saved. UNION also
                            // drops duplicate rows.
                            Cursor cursor = dbService.getReadableDatabase().rawQuery(
                                    "select id,name,count_limit,multiple,unit from product " +
                                            "where category_id=? and active= 'Y' and is_select_store='0' " +
                                            "union " +
                                            "select id,name,count_limit,multiple,unit from product,product_store " +
                                            "where product.id=product_store.product_id " +
                                            "and product_store.store_id= ? " +
                                            "and  category_id=? and active= 'Y' and is_select_store='1'",
                                    new String[]{getIntent().getStringExtra("categoryId"), String.valueOf(sharedPreferences.getInt("storeId",0)), getIntent().getStringExtra("categoryId")});

                            // On an empty result, moveToFirst leaves the cursor after the last
                            // row, so the loop body never runs and only the button is added.
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                Map<String,Object> map=new HashMap<String,Object>();

                                // Columns follow the select order: 0 is id, 1 is name and 4 is
                                // unit. count_limit and multiple are selected but not read here.
                                map.put("id",cursor.getString(0));
                                map.put("goods_name",cursor.getString(1));
                                data.add(map);

                                ViewGroup view = (ViewGroup)inflater.inflate(R.layout.view_product_item, null);
                                TextView textView = (TextView) view.findViewById(R.id.tv_product);
                                textView.setText(cursor.getString(1));
                                textView = (TextView) view.findViewById(R.id.tv_unit);
                                textView.setText(cursor.getString(4));
                                EditText editText = (EditText) view.findViewById(R.id.et_quantity);
                                // Prefills the box with the cart quantity for this product id, or
                                // leaves it empty when itemMap has no entry for it.
                                editText.setText(itemMap.get(cursor.getString(0))!=null?itemMap.get(cursor.getString(0)):"");
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                layoutParams.bottomMargin = 10;

                                container.addView(view, layoutParams);

                                cursor.moveToNext();
                            }
                            cursor.close();
                            dbService.close();

                            // Created in code and added after all product rows, so it is the last
                            // child, which the click loop skips.
                            ImageButton imageButton=new ImageButton(SaleProductActivity.this);
                            imageButton.setImageResource(R.drawable.x_add_sale_cart);
                            imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            imageButton.setBackgroundDrawable(null);
                            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            imageButton.setLayoutParams(params);
                            imageButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    boolean addedOneItem = false;
                                    final List<String> resultIds = new ArrayList<String>();
                                    final List<String> resultCounts = new ArrayList<String>();
                                    // the last child is the add-to-cart button itself
                                    for (int i = 0; i < container.getChildCount() - 1; i++) {
                                        View view = container.getChildAt(i);
                                        EditText editText = (EditText) view.findViewById(R.id.et_quantity);
                                        // Only non-empty entries other than the literal "0" are
                                        // collected. For example, boxes "", "2" and "0" send just
                                        // the second product with count "2".
                                        if (editText.getText().length() > 0&&!editText.getText().toString().equals("0")) {
                                            addedOneItem = true;
                                            // data.get(i) is the same product as child i because
                                            // both were appended in cursor order.
                                            resultIds.add(data.get(i).get("id").toString());
                                            resultCounts.add(editText.getText().toString());
                                        }
                                    }
                                    // If nothing was filled in, a prompt is shown and no request
                                    // is sent.
                                    if (!addedOneItem) {
                                        ToastUtil.showToast(SaleProductActivity.this.getParent(), "请输入上报数量");
                                    } else {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Ids and counts go to the server as two parallel
                                                    // lists, in row order.
                                                    String result=cartHttp.addCartItem("sale_cart",resultIds,resultCounts);
                                                    // Only the literal reply "true" refreshes itemMap
                                                    // and the count and shows the added toast; any other
                                                    // reply changes nothing on screen.
                                                    if(result.equals("true")) {
                                                        itemMap=cartHttp.getCartItems("sale_cart");
                                                        itemNum = cartHttp.getCartItemQuantity("sale_cart");
                                                        handler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Here the badge is made visible without the zero
                                                                // check used at start-up.
                                                                findViewById(R.id.iv_cart_num).setVisibility(View.VISIBLE);

                                                                TextView tvCartNum = (TextView) findViewById(R.id.tv_cart_num);
                                                                tvCartNum.setVisibility(View.VISIBLE);
                                                                tvCartNum.setText(String.valueOf(itemNum));
                                                                ToastUtil.showToast(SaleProductActivity.this.getParent(), "已加入销量车");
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
                            container.addView(imageButton);
                        }
                    });

                } catch (ClientNetException e) {
                    processClientNetExeption(e);
                } catch (SessionTimeoutException e) {
                    processSessionTimeoutExeption(e);
                }
            }
        }).start();

        View btnMenuCart=findViewById(R.id.btn_cart);
        btnMenuCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the cart screen from the parent activity context, as the category screen
                // does.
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
        Intent intent=getIntent();
        TextView tvTitle=(TextView)findViewById(R.id.tv_title);
        // The title comes from the page_title extra, which the category screen sets to the tapped
        // leaf's name.
        tvTitle.setText(intent.getStringExtra("page_title"));
    }

    // 页面统计
    @Override
    public void onResume() {
        super.onResume();
        // Analytics page statistics, paired with the pause call in onPause.
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }



}
