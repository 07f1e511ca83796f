/*
 * Lets the user change their password. The confirm button validates the three fields on the UI
 * thread and, if they pass, posts the new password to the modifyPwd endpoint on a worker thread.
 * The old password is checked against the copy saved in the "setting" preferences, not against the
 * server. A progress dialog covers the request. Results return through the handler: success saves
 * the new password to that same preference, 403 opens LoginActivity, and other failures show a
 * toast.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ModifyPwdActivity extends Activity {

	private Handler handler = new Handler();
	/**
	 * Shown before the request thread starts and dismissed when it ends; reassigned on each
	 * confirm that passes validation.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		
		// title的返回按钮
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		final EditText etOldPwd = (EditText) findViewById(R.id.et_oldPwd);
		final EditText etNewPwd = (EditText) findViewById(R.id.et_newPwd);
		final EditText etConfirmPwd = (EditText) findViewById(R.id.et_newPwdConfirm);
		
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checks run in order and stop at the first failure, which focuses that field
				// and shows a single toast.
				final SharedPreferences sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
				if (etOldPwd.getText().length() == 0) {
					etOldPwd.requestFocus();
					ToastUtil.showToast(getParent(), "旧密码不能为空");
				} else if (etNewPwd.getText().length() == 0) {
					etNewPwd.requestFocus();
					ToastUtil.showToast(getParent(), "新密码不能为空");
				} else if (etConfirmPwd.getText().length() == 0) {
					etConfirmPwd.requestFocus();
					ToastUtil.showToast(getParent(), "确认密码不能为空");
				} else if (!sp.getString("password", "").equals(etOldPwd.getText().toString())) {
					etOldPwd.requestFocus();
					ToastUtil.showToast(getParent(), "旧密码不正确，请重新输入");
				} else if (!etConfirmPwd.getText().toString().equals(etNewPwd.getText().toString())) {
					etConfirmPwd.requestFocus();
					ToastUtil.showToast(getParent(), "两次密码不一致，请重新输入");
				} else {
					// The EditTexts are final locals from onCreate, so the worker thread can read
					// them.
					progressDialog = ProgressDialog.show(getParent(), null, "请稍候");
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The parameter list carries only newPwd; the old password is never
							// sent.
							final HttpClient httpClient = HttpClientUtil.getHttpClient(ModifyPwdActivity.this);
							// 新密码放在请求体中，不放在URL中
							String url = Global.getBaseUrl() + "/modifyPwd.htm";
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("newPwd", etNewPwd.getText().toString()));
							final HttpPost httpPost = new HttpPost(url);

							try {
								httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
								HttpResponse response = httpClient.execute(httpPost);
								if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
									JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
									// The server signals success with the string "true" in result,
									// compared ignoring case; any other value counts as failure.
									if (jsonObject.getString("result").equalsIgnoreCase("true")) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												ToastUtil.showToast(getParent(), "密码修改成功");
												// Saving the new password here keeps the local
												// old-password check in step with the server after
												// the change.
												sp.edit().putString("password", etNewPwd.getText().toString()).commit();
												InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
												// Hides the soft keyboard using the window token of
												// the currently focused view.
												imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
											}
										});
									} else {
										handler.post(new Runnable() {
											@Override
											public void run() {
												ToastUtil.showToast(getParent(), "密码修改失败，请重试");
											}
										});
									}
								} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
									httpPost.abort();
									handler.post(new Runnable() {
										@Override
										public void run() {
											ToastUtil.showToast(getParent(), "登录超时，请重新登录。");
										}
									});
									// On 403 the user is sent to LoginActivity with CLEAR_TOP,
									// after the toast has been queued.
									Intent intent = new Intent(getParent(), LoginActivity.class);
			    					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    		            startActivity(intent);
								} else {
									httpPost.abort();
									handler.post(new Runnable() {
										@Override
										public void run() {
											ToastUtil.showToast(getParent(), "服务器故障,请稍后重试");
										}
									});								}
							} catch (Exception e) {
								httpPost.abort();
								e.printStackTrace();
								handler.post(new Runnable() {
									@Override
									public void run() {
										ToastUtil.showToast(getParent(), "密码修改失败，请检查网络");
									}
								});
							}
							// Runs after every branch, including the catch, so the dialog closes
							// once the request finishes either way.
							progressDialog.dismiss();
						}
					}).start();
				}
			}
		});
	}
	
	/** 友盟统计关键代码增加部分    */
	
	 public void onResume() 
	 {
		  super.onResume();
		  MobclickAgent.onResume(this);
	}
	 
	public void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
