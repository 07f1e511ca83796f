package com.dratavel.babiandroid;

import android.app.Activity;

public class HtmlActivity extends Activity {
}
