package com.dratavel.babiandroid;

import android.app.Activity;

public class ConfirmOrderActivity extends Activity {
}
