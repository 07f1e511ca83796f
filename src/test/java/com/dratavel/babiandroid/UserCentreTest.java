package com.dratavel.babiandroid;

import static com.dratavel.babiandroid.TestSupport.signIn;
import static com.dratavel.babiandroid.TestSupport.tab;
import static com.dratavel.babiandroid.TestSupport.top;
import static com.dratavel.babiandroid.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dratavel.babiandroid.util.DbService;
import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;

import java.security.Permission;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The user tab (jobs 18 to 23) and signing out from each tab. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Taps a view of the group's top screen and waits until the screen it opens is on top. */
	private static Activity open(ActivityGroup group, int viewId, Class<? extends Activity> screen) throws Exception {
		return TestSupport.tap(group, top(group).findViewById(viewId), screen);
	}

	/**
	 * Scrolls a row of the user tab into view, checks that the tab shows all of it, and taps its
	 * middle at its place on the main screen, where the touch goes to whatever is shown there.
	 */
	private static void touch(MainActivity main, ActivityGroup group, int viewId) {
		View row = top(group).findViewById(viewId);
		row.requestRectangleOnScreen(new Rect(0, 0, row.getWidth(), row.getHeight()), true);
		Rect shown = new Rect();
		assertTrue(row.getGlobalVisibleRect(shown) && shown.height() == row.getHeight());
		View screen = main.getWindow().getDecorView();
		long now = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.centerX(), shown.centerY(), 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, shown.centerX(), shown.centerY(), 0));
	}

	private static String text(Activity screen, int viewId) {
		return ((TextView) screen.findViewById(viewId)).getText().toString();
	}

	/** A notice row as NoticeReceiver saves it. */
	private void saveNotice(String title, String publishTime, int storeId, int isRead) {
		DbService db = new DbService(app);
		db.getWritableDatabase().execSQL("insert into notice(title, url, publish_time, store_id, is_read) values(?, ?, ?, ?, ?)",
				new Object[] { title, "http://127.0.0.1/" + title, publishTime, storeId, isRead });
		db.close();
	}

	private void confirmDialog() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void userTabShowsTheShopAndCountsThisShopsUnreadNotices() throws Exception {
		MainActivity main = signIn("zhangsan", "123456");
		saveNotice("read", "2024-01-02 08:00", 1001, 1);
		saveNotice("b", "2024-01-03 08:00", 1001, 0);
		saveNotice("other shop", "2024-01-03 09:00", 1002, 0);
		saveNotice("c", "2024-01-04 08:00", 1001, 0);

		Activity user = top(tab(main, 3));
		assertEquals("麦香坊人民路店", text(user, R.id.tv_store_name));
		assertEquals("张三", text(user, R.id.tv_user_name));
		assertEquals("王建国", text(user, R.id.tv_supervisor));
		assertEquals("检查新版本:  V1.0", text(user, R.id.tv_check_update));
		assertEquals("2", text(user, R.id.tv_notice_num));
		assertEquals(View.VISIBLE, user.findViewById(R.id.iv_notice_num).getVisibility());
	}

	@Test
	public void aNoticeOpenedTwiceIsReadOnce() throws Exception {
		MainActivity main = signIn("zhangsan", "123456");
		saveNotice("old", "2024-01-02 08:00", 1001, 0);
		saveNotice("new", "2024-01-03 08:00", 1001, 0);
		saveNotice("other shop", "2024-01-04 08:00", 1002, 0);
		ActivityGroup group = tab(main, 3);
		assertEquals("2", text(top(group), R.id.tv_notice_num));

		Activity notices = open(group, R.id.rl_user_notice, NoticeActivity.class);
		ListView list = (ListView) notices.findViewById(R.id.lv_result);
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
			Intent html = shadowOf(app).getNextStartedActivity();
			assertEquals(HtmlActivity.class.getName(), html.getComponent().getClassName());
			assertEquals("http://127.0.0.1/new", html.getStringExtra("url"));
		}
		DbService db = new DbService(app);
		Cursor read = db.getReadableDatabase().rawQuery("select title from notice where is_read= 1", null);
		assertEquals(1, read.getCount());
		db.close();

		notices.findViewById(R.id.btn_back).performClick();
		waitUntil(() -> top(group) instanceof UserActivity);
		assertEquals("1", text(top(group), R.id.tv_notice_num));
	}

	@Test
	public void deliveryRatingIsSubmittedAndCounted() throws Exception {
		MainActivity main = signIn("zhangsan", "123456");
		ActivityGroup group = tab(main, 3);
		Activity home = open(group, R.id.rl_store_marking, MarkingHomeActivity.class);
		assertEquals("麦香坊人民路店", text(home, R.id.tv_store_name));
		Activity rating = open(group, R.id.btn_marking_1, MarkingDataActivity.class);
		assertEquals("配送评分", text(rating, R.id.tv_title));
		waitUntil(() -> text(rating, R.id.id_info).endsWith("本周第 1 次评分"));

		((RatingBar) rating.findViewById(R.id.my_ratingbar)).setRating(8);
		assertEquals("当前评分：8/10 (良好)", text(rating, R.id.id_marking));
		((EditText) rating.findViewById(R.id.et_matter)).setText("准时");
		rating.findViewById(R.id.btn_confirm).performClick();
		confirmDialog();
		waitUntil(() -> top(group) instanceof MarkingHomeActivity);
		assertEquals("评分已提交", ShadowToast.getTextOfLatestToast());

		Activity again = open(group, R.id.btn_marking_1, MarkingDataActivity.class);
		waitUntil(() -> text(again, R.id.id_info).endsWith("本周第 2 次评分"));
	}

	@Test
	public void ratingBandsChangeAtSixAndNine() throws Exception {
		MainActivity main = signIn("zhangsan", "123456");
		ActivityGroup group = tab(main, 3);
		open(group, R.id.rl_store_marking, MarkingHomeActivity.class);
		Activity rating = open(group, R.id.btn_marking_2, MarkingDataActivity.class);
		assertEquals("督导评分", text(rating, R.id.tv_title));
		RatingBar bar = (RatingBar) rating.findViewById(R.id.my_ratingbar);
		float[] scores = { 5.5f, 6, 6.5f, 8.5f, 9 };
		String[] shown = { "5/10 (不及格)", "6/10 (及格)", "6/10 (良好)", "8/10 (良好)", "9/10 (优秀)" };
		for (int i = 0; i < scores.length; i++) {
			bar.setRating(scores[i]);
			assertEquals("当前评分：" + shown[i], text(rating, R.id.id_marking));
		}
	}

	@Test
	public void storeInfoAndUserInfo() throws Exception {
		MainActivity main = signIn("zhangsan", "123456");
		ActivityGroup group = tab(main, 3);
		Activity store = open(group, R.id.rl_user_store_info, StoreInfoActivity.class);
		assertEquals("麦香坊人民路店", text(store, R.id.tv_store_name));
		assertEquals("13900003333", text(store, R.id.tv_supervisor_phone));
		assertEquals("直营店", text(store, R.id.tv_store_type));
		assertEquals("麦香坊/华东区/上海一部", text(store, R.id.tv_org_path));
		store.findViewById(R.id.btn_back).performClick();
		waitUntil(() -> top(group) instanceof UserActivity);

		Activity user = open(group, R.id.rl_user_info, UserInfoActivity.class);
		assertEquals("张三", text(user, R.id.tv_user_name));
		assertEquals("13800001111", text(user, R.id.tv_user_phone));
		assertEquals("店长", text(user, R.id.tv_role_name));
		assertEquals("1", text(user, R.id.tv_role_id));
	}

	private static void typePasswords(Activity screen, String old, String fresh, String confirm) {
		((EditText) screen.findViewById(R.id.et_oldPwd)).setText(old);
		((EditText) screen.findViewById(R.id.et_newPwd)).setText(fresh);
		((EditText) screen.findViewById(R.id.et_newPwdConfirm)).setText(confirm);
		screen.findViewById(R.id.et_newPwdConfirm).requestFocus();
		screen.findViewById(R.id.btn_confirm).performClick();
	}

	@Test
	public void changedPasswordIsSavedAndGoodAtTheNextSignIn() throws Exception {
		MainActivity main = signIn("zhangsan", "123456");
		ActivityGroup group = tab(main, 3);
		touch(main, group, R.id.rl_user_modify_pwd);
		waitUntil(() -> top(group) instanceof ModifyPwdActivity);
		Activity screen = top(group);
		StringBuffer sent = new StringBuffer();
		TestSupport.intercepting((response, context) -> sent.append(TestSupport.uri(context)), () -> {
			typePasswords(screen, "123456", "abc789", "abc789");
			waitUntil(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()));
			return null;
		});
		assertTrue(sent.indexOf("/babiserver-1.0/modifyPwd.htm") >= 0);
		assertTrue(sent.toString(), sent.indexOf("abc789") < 0); // the new password goes in the body
		assertEquals("abc789", app.getSharedPreferences("setting", 0).getString("password", ""));

		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		TestSupport.tapLogin(login, "zhangsan", "123456");
		waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.tapLogin(login, "zhangsan", "abc789");
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordRefusalsInTheirOrder() throws Exception {
		MainActivity main = signIn("zhangsan", "123456");
		Activity screen = open(tab(main, 3), R.id.rl_user_modify_pwd, ModifyPwdActivity.class);
		String[][] cases = { { "", "", "", "旧密码不能为空" }, { "1", "", "", "新密码不能为空" },
				{ "1", "2", "", "确认密码不能为空" }, { "654321", "2", "2", "旧密码不正确，请重新输入" },
				{ "123456", "2", "3", "两次密码不一致，请重新输入" } };
		for (String[] c : cases) {
			typePasswords(screen, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		assertEquals("123456", app.getSharedPreferences("setting", 0).getString("password", ""));
	}

	@Test
	public void updateCheckSaysThereIsNone() throws Exception {
		MainActivity main = signIn("zhangsan", "123456");
		touch(main, tab(main, 3), R.id.rl_check_update);
		waitUntil(() -> "没有更新".equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Keeps the JVM alive through the app's System.exit(0) on its worker thread: the exit is refused
	 * (a SecurityException ends that thread) and its status kept. Java 17 still lets a test install
	 * a SecurityManager at run time, with a warning (from Java 18 it needs -Djava.security.manager=allow).
	 */
	static final class NoExit extends SecurityManager {
		volatile Integer status;

		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			this.status = status;
			throw new SecurityException("System.exit(" + status + ") kept from ending the test JVM");
		}
	}

	@Test
	public void signOutFromEachTab() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < 4; i++) {
			MainActivity main = signIn("zhangsan", "123456");
			assertEquals(3, shadowOf(am).getScheduledAlarms().size());
			Activity root = top(tab(main, i));
			NoExit noExit = new NoExit();
			System.setSecurityManager(noExit);
			try {
				// No server: the message, and the app stays.
				Global.setBaseUrl("127.0.0.2");
				root.findViewById(R.id.btn_exit).performClick();
				confirmDialog();
				waitUntil(() -> "网络异常，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
				Global.setBaseUrl("127.0.0.1");
				assertNull(noExit.status);
				assertEquals(3, shadowOf(am).getScheduledAlarms().size());

				root.findViewById(R.id.btn_exit).performClick();
				confirmDialog();
				waitUntil(() -> noExit.status != null);
			} finally {
				System.setSecurityManager(null);
			}
			assertEquals(0, noExit.status.intValue());
			assertEquals(0, shadowOf(am).getScheduledAlarms().size());
			HttpResponse response = HttpClientUtil.getHttpClient(app).execute(new HttpGet(Global.getBaseUrl() + "/getUserInfo.htm"));
			EntityUtils.consume(response.getEntity());
			assertEquals(403, response.getStatusLine().getStatusCode());
			ShadowToast.reset();
		}
	}
}
