// Stand-in for the Umeng update SDK, which no registry here serves. There is no update service:
// update answers "no update" (status 1), later on the main thread, to the listener set by then.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static UmengUpdateListener listener;

	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onUpdateReturned(1, null);
				}
			}
		});
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean updateAutoPopup) {
	}

	/**
	 * Shows no dialog, while Umeng's presents the update prompt.
	 */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
