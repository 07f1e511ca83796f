/*
 * Shows read-only store and user details, each read from the "userInfo" shared preferences with an
 * empty string when the key is absent. Unlike the other screens it extends Activity directly; the
 * back button finishes it and onResume/onPause report to analytics.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class StoreInfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_info);
        // Back closes this screen.
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // This is the same file from which StockProductActivity reads storeId.
        SharedPreferences sharedPref = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.tv_store_name)).setText(sharedPref.getString("storeName", ""));
        ((TextView) findViewById(R.id.tv_user_name)).setText(sharedPref.getString("user_name", ""));
        ((TextView) findViewById(R.id.tv_user_phone)).setText(sharedPref.getString("user_phone", ""));
        ((TextView) findViewById(R.id.tv_supervisor)).setText(sharedPref.getString("supervisor", ""));
        ((TextView) findViewById(R.id.tv_supervisor_phone)).setText(sharedPref.getString("supervisor_phone", ""));
        ((TextView) findViewById(R.id.tv_store_type)).setText(sharedPref.getString("store_type", ""));
        ((TextView) findViewById(R.id.tv_org_path)).setText(sharedPref.getString("org_path", ""));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause so the analytics library can time each visit.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
