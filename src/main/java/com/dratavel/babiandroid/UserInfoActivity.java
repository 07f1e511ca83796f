package com.dratavel.babiandroid;

import android.app.Activity;

public class UserInfoActivity extends Activity {
}
