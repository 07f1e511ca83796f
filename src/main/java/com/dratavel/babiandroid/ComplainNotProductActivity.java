package com.dratavel.babiandroid;

import android.app.Activity;

public class ComplainNotProductActivity extends Activity {
}
