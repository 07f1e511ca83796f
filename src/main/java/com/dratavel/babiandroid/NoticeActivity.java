package com.dratavel.babiandroid;

import android.app.Activity;

public class NoticeActivity extends Activity {
}
