/*
 * Reads four values from the userInfo preferences once in onCreate and shows them, with a back
 * button that finishes. Changes saved elsewhere appear only when the screen is created again.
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

/**
 * Read-only page of the signed-in user's values kept in the "userInfo" preferences. A missing key
 * shows as empty text.
 */
public class UserInfoActivity extends Activity {
    /**
     * A missing roleId shows as "0", not empty, because getInt defaults to 0. A key saved with
     * another type makes the getter throw ClassCastException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // LoginActivity saves the role as "roleId" (int) and "roleName".
        SharedPreferences sharedPref = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.tv_user_name)).setText(sharedPref.getString("user_name", ""));
        ((TextView) findViewById(R.id.tv_user_phone)).setText(sharedPref.getString("user_phone", ""));
        ((TextView) findViewById(R.id.tv_role_name)).setText(sharedPref.getString("roleName", ""));
        ((TextView) findViewById(R.id.tv_role_id)).setText(String.valueOf(sharedPref.getInt("roleId", 0)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session start, paired with onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
