// Stand-in for the Umeng analytics SDK, which no registry here serves: analytics does nothing.
package com.umeng.analytics;

import android.content.Context;

/**
 * Every method does nothing here, whereas Umeng's records sessions and errors.
 */
public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
