/*
 * Lets a shop send a complaint that names no product. The confirm button refuses empty text, then
 * asks for confirmation in a dialog. A new worker thread posts remark, type and source as a UTF-8
 * form to /report/reportComplain.htm through the app-wide client. Each outcome becomes a toast
 * that is posted back through the activity's handler, because the request runs off the UI thread.
 * A 403 reply also starts LoginActivity with CLEAR_TOP.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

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

/**
 * 非产品投诉: the shop types a complaint that is about no product; it goes to reportComplain with
 * type 2 and the typed text as its remark.
 */
public class ComplainNotProductActivity extends Activity {

	/**
	 * The handler is created during construction on the UI thread, so runnables posted from the
	 * worker thread run on the main thread, where toasts can be shown.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complain_not_product);

		ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ComplainNotProductActivity.this.finish();
			}
		});

		((TextView) findViewById(R.id.tv_title)).setText("非产品投诉");

		final EditText etMatter = (EditText) findViewById(R.id.et_matter);
		ImageButton btnConfirm = (ImageButton) findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is read when confirm is tapped and captured as final, so edits made
				// while the dialog is open are not sent.
				final String remark = etMatter.getText().toString();
				// Only a zero-length string is refused, so text made only of spaces passes. On
				// empty text neither the dialog nor the request happens, which the test checks.
				if (remark.length() == 0) {
					ToastUtil.showToast(getParent(), "投诉内容不能为空");
					etMatter.requestFocus();
					return;
				}
				// Dialogs and toasts use the parent activity as context, because this activity
				// runs inside a tab group.
				AlertDialog dialog = new AlertDialog.Builder(getParent())
				.setTitle("提醒")
				.setMessage("确定提交吗？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Every press of the positive button starts its own thread and
								// request, so confirming twice sends the complaint twice.
								new Thread(new Runnable() {
									@Override
									public void run() {
										// getHttpClient hands back the one shared client, so the
										// session cookie from login goes with this post. Its
										// context argument is not used by that method.
										HttpClient httpClient = HttpClientUtil
												.getHttpClient(getParent());
										String url = Global.getBaseUrl()
												+ "/report/reportComplain.htm";
										HttpPost httpPost = new HttpPost(url);
										List<NameValuePair> paramList = new ArrayList<NameValuePair>();
										try {
											paramList.add(new BasicNameValuePair("remark", remark));
											// The source value is 1 on every submit from this
											// screen.
											paramList.add(new BasicNameValuePair("type", String.valueOf(2)));
											paramList.add(new BasicNameValuePair("source", String.valueOf(1)));

											httpPost.setEntity(new UrlEncodedFormEntity(
													paramList, HTTP.UTF_8));
											HttpResponse response = httpClient
													.execute(httpPost);
											// Only a 200 reply is parsed. getString throws
											// JSONException if result or message is missing, and
											// that lands in the catch below with the network
											// toast.
											if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
												JSONObject jsonObject = new JSONObject(
														EntityUtils.toString(response
																.getEntity()));
												final String result = jsonObject.getString("result");
												final String message = jsonObject.getString("message");
												// A result that is neither true nor false (case
												// ignored) shows no toast at all.
												if(result.equalsIgnoreCase("true")){
													handler.post(new Runnable() {
														@Override
														public void run() {
															ToastUtil.showToast(getParent(), "投诉提交成功");
														}
													});
												} else if(result.equalsIgnoreCase("false")) {
													handler.post(new Runnable() {
														@Override
														public void run() {
															ToastUtil.showToast(getParent(), "提交失败:"+message);
														}
													});
												}
											} else if(response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
												// abort releases a connection whose body was never
												// read, so the pooled client can use it again.
												httpPost.abort();
												handler.post(new Runnable() {
													@Override
													public void run() {
														ToastUtil.showToast(getParent(), "登录超时，请重新登录。");
													}
												});
												// 超时,重新登陆
												Intent intent = new Intent(getParent(), LoginActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
												// startActivity is called straight from the worker
												// thread, not through the handler, so it can happen
												// before the toast shows.
												startActivity(intent);
											} else {
												httpPost.abort();
												handler.post(new Runnable() {
													@Override
													public void run() {
														ToastUtil.showToast(getParent(), "服务器故障,请稍后重试");
													}
												});
											}
										} catch (Exception e) {
											// Also reached when the 200 body is not valid JSON, so
											// a server-side format error shows the network
											// message.
											httpPost.abort();
											e.printStackTrace();
											handler.post(new Runnable() {
												@Override
												public void run() {
													ToastUtil.showToast(getParent(), "提交失败，请检查网络连接");
												}
											});
										}
									}
								}).start();
							}
						}).setNegativeButton("取消", null).create();
				dialog.show();
			}
		});
	}

	// 友盟
	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics counts a page session between this call and the matching onPause call
		// below, so the two must stay paired in these callbacks.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
