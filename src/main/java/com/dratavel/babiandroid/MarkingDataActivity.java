/*
 * Shows a rating screen for one of two rating kinds, picked by the "marking_type" extra. On
 * creation, a background thread fetches how many ratings were already made this week and shows the
 * number of the next one. The user sets stars; onRatingChanged keeps the whole-number score in
 * ratingInt and updates the label. The confirm button opens a dialog, then a second thread posts
 * the kind, score, remark and a fixed source to the server. Both threads hand every UI change to
 * the shared handler, and a 403 reply on either sends the user to LoginActivity.
 */
package com.dratavel.babiandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;
import com.dratavel.babiandroid.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the rating bar's listener, so the stars only feed ratingInt once onCreate
 * has wired the bar.
 */
public class MarkingDataActivity extends Activity implements
		RatingBar.OnRatingBarChangeListener {
	SimpleAdapter adapter;
	private RatingBar myRatingBar;
	private TextView myRatingText;

	/**
	 * Created while the activity is constructed on the main thread, so Runnables posted from the
	 * worker threads run on the UI thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Last whole score reported by onRatingChanged; the dialog text and the POST read it, and it
	 * stays 0 until the user moves the bar.
	 */
	int ratingInt = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marking_data);

		Intent intent = this.getIntent();

		TextView tvTitle = (TextView) this.findViewById(R.id.tv_title);

		String type = intent.getStringExtra("marking_type");

		String title = null;
		String url = null;

		// A missing extra makes this throw NullPointerException; any value other than "1" takes
		// the gener=2 branch.
		if (type.equals("1")) {
			title = "配送评分";
			url = Global.getBaseUrl() + "/query/markingTimesInWeek.htm?gener=1";
		} else {
			title = "督导评分";
			url = Global.getBaseUrl() + "/query/markingTimesInWeek.htm?gener=2";
		}
		tvTitle.setText(title);

		ImageButton imbtnBack = (ImageButton) this.findViewById(R.id.btn_back);
		imbtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MarkingDataActivity.this.finish();
			}
		});

		Calendar c1 = Calendar.getInstance();
		c1.setTime(new Date());
		final int year = c1.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so a value of 2 becomes 3 here.
		final int month = c1.get(Calendar.MONTH) + 1;

		final TextView tv = (TextView) findViewById(R.id.id_info);
		myRatingText = (TextView) findViewById(R.id.id_marking);
		myRatingBar = (RatingBar) findViewById(R.id.my_ratingbar);
		myRatingBar.setOnRatingBarChangeListener(this);

		// Starts with the score 0 and the label onRatingChanged gives to any rating below 6,
		// before the bar reports a change.
		myRatingText.setText("当前评分：" + ratingInt + "/10 (不及格)");

		// Copied into a final local because url is assigned twice above and the anonymous Runnable
		// can only capture an effectively final variable.
		final String requestUrl = url;
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client = HttpClientUtil.getHttpClient(getContext());
				final HttpGet get = new HttpGet(requestUrl);
				try {
					HttpResponse response = client.execute(get);

					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
						// The server's "times" is the count already made this week, so adding 1
						// gives the next one's ordinal; for example, times 2 shows "本周第 3 次评分".
						final int currentTimes = jsonObject.getInt("times") + 1;

						final String info = year + " 年 " + month + " 月 " + " 本周第 " + currentTimes + " 次评分";
						// Through handler, not tv.post: a view's post from this thread races the
						// view's attaching to the window and can then be lost.
						handler.post(new Runnable() {
							@Override
							public void run() {
								tv.setText(info);
							}
						});
					} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						// On this path the response body is never read, so the request is aborted
						// to drop the connection.
						get.abort();
						MarkingDataActivity.this.handler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(MarkingDataActivity.this
										.getParent(), "登录超时，请重新登录。");
							}
						});
						// The toast is queued on the UI thread, but the login screen is started
						// straight from this worker thread; CLEAR_TOP finishes any activities
						// stacked above an existing LoginActivity in the task.
						Intent intent = new Intent(getContext(),
								LoginActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						MarkingDataActivity.this.startActivity(intent);
					} else {
						get.abort();
						Log.i("MarkingResult", response.getStatusLine()
								.getStatusCode()
								+ "");
						MarkingDataActivity.this.handler.post(new Runnable() {
							@Override
							public void run() {
								ToastUtil.showToast(MarkingDataActivity.this
										.getParent(), "服务器故障,请稍后重试");
							}
						});
					}
				} catch (Exception e) {
					// Also reached when the body is not JSON or lacks "times", so those cases show
					// the network-failure toast too.
					get.abort();
					e.printStackTrace();
					MarkingDataActivity.this.handler.post(new Runnable() {
						@Override
						public void run() {
							ToastUtil.showToast(MarkingDataActivity.this
									.getParent(), "查询失败，请检查网络连接");
						}
					});
				}
			}

			// Returns the empty string when the object is null or prints as "null"; otherwise
			// returns String.valueOf of it.
			private String toString(Object object) {
				String result = String.valueOf(object);
				if (String.valueOf(object).equals("null")) {
					result = "";
				}
				return result;
			}
		}).start();

		final EditText etMatter = (EditText) this.findViewById(R.id.et_matter);

		View btnConfirm = this.findViewById(R.id.btn_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is sent until the positive button is pressed; the negative button has no
				// listener and only dismisses the dialog.
				new AlertDialog.Builder(MarkingDataActivity.this.getParent())
						.setTitle("提醒")
						.setMessage("当前 " + ratingInt + " 分！ 确定提交吗？")
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										new Thread(new Runnable() {
											@Override
											public void run() {
												HttpClient client = HttpClientUtil
														.getHttpClient(MarkingDataActivity.this);
												final String url = Global.getBaseUrl()
														+ "/marking/markingSystem.htm";
												final HttpPost post = new HttpPost(url);
												List<NameValuePair> params = new ArrayList<NameValuePair>();

												try {
													// The same kind string that chose the query URL is
													// sent as gener, the score is ratingInt at the
													// moment this thread runs, and source is always "1";
													// all four fields are form-encoded as UTF-8.
													params.add(new BasicNameValuePair("gener", type));
													params.add(new BasicNameValuePair("score", String.valueOf(ratingInt)));
													params.add(new BasicNameValuePair("remark", etMatter.getText().toString()));
													params.add(new BasicNameValuePair("source", String.valueOf(1)));
													post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

													HttpResponse response = client.execute(post);
													if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
														final JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
														// Success means a "result" of "true" in any letter
														// case: the activity then finishes. Any other value
														// shows the server's "message" instead.
														if (jsonObject.getString("result").equalsIgnoreCase("true")) {
															handler.post(new Runnable() {
																@Override
																public void run() {
																	ToastUtil
																			.showToast(MarkingDataActivity.this.getParent(), "评分已提交");
																	MarkingDataActivity.this.finish();
																}
															});
														} else {
															handler.post(new Runnable() {
																@Override
																public void run() {
																	try {
																		ToastUtil.showToast(MarkingDataActivity.this.getParent(), jsonObject.getString("message"));
																	} catch (JSONException e) {
																		e.printStackTrace();
																	}
																}
															});
														}
													} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
														post.abort();
														MarkingDataActivity.this.handler.post(new Runnable() {
															@Override
															public void run() {
																ToastUtil.showToast(MarkingDataActivity.this.getParent(), "登录超时，请重新登录。");
															}
														});
														// Mirrors the query thread's 403 handling, using the
														// parent activity as the Intent's context.
														Intent intent = new Intent(MarkingDataActivity.this.getParent(), LoginActivity.class);
														intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
														MarkingDataActivity.this.startActivity(intent);
													} else {
														post.abort();
														MarkingDataActivity.this.handler.post(new Runnable() {
															@Override
															public void run() {
																ToastUtil.showToast(MarkingDataActivity.this.getParent(), "服务器故障,请稍后重试");
															}
														});
													}
												} catch (Exception e) {
													post.abort();
													e.printStackTrace();
													MarkingDataActivity.this.handler.post(new Runnable() {
														@Override
														public void run() {
															ToastUtil.showToast(MarkingDataActivity.this.getParent(), "投诉提交失败，请检查网络连接");
														}
													});
												}
											}
										}).start();
									}
								}).setNegativeButton("取消", null).create().show();
			}
		});
	}

	/**
	 * Returns the hosting parent when this activity runs embedded in another, otherwise the
	 * activity itself.
	 */
	private Context getContext() {
		return this.getParent() != null ? this.getParent() : this;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the agent call in onPause so the analytics library can time this screen's
		// visible session.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		// Bands are: below 6, exactly 6, from 6 up to below 9, and 9 or more. For example, 7.5
		// falls in the third band, shows 7 and stores 7, because the cast truncates.
		int numStars = ratingBar.getNumStars();
		if (rating < 6)
			myRatingText.setText("当前评分：" + (int) rating + "/" + numStars
					+ " (不及格)");
		else if (rating == 6)
			myRatingText.setText("当前评分：" + (int) rating + "/" + numStars
					+ " (及格)");
		else if (rating < 9)
			myRatingText.setText("当前评分：" + (int) rating + "/" + numStars
					+ " (良好)");
		else
			myRatingText.setText("当前评分：" + (int) rating + "/" + numStars
					+ " (优秀)");
		ratingInt = (int) rating;
	}

}
