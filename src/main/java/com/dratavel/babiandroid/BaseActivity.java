/*
 * Gives subclasses shared handlers for two request failures. Each posts a toast through the
 * handler so it runs on the activity's thread, and a session timeout also opens LoginActivity with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.dratavel.babiandroid.exception.ClientNetException;
import com.dratavel.babiandroid.exception.SessionTimeoutException;
import com.dratavel.babiandroid.util.ToastUtil;

public class BaseActivity extends Activity {
	/**
	 * Bound to the looper of the thread that builds the activity, so toasts posted from worker
	 * threads show there.
	 */
	protected Handler	handler	= new Handler();

	public void processSessionTimeoutExeption(SessionTimeoutException e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showToast(BaseActivity.this.getParent(), "会话超时，请重新登录。");
			}
		});
		Intent intent = new Intent(BaseActivity.this.getParent(), LoginActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	public void processClientNetExeption(ClientNetException e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtil.showToast(BaseActivity.this.getParent(), "网络异常，请检查网络连接。");
			}
		});
	}
}
