package com.dratavel.babiandroid;

import android.app.Activity;

public class ComplainQueryDetailActivity extends Activity {
}
