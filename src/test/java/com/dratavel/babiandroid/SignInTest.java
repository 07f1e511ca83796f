/*
 * Signs in through LoginActivity and checks what a sign-in leaves behind: the category and product
 * rows synced into DbService's SQLite database, the values stored in the "application", "userInfo"
 * and "setting" preferences, and the repeating alarms. signInAndWait taps login and polls until
 * the login screen starts an activity, then returns that intent; TestSupport.intercepting lets a
 * test watch or change the server's answers meanwhile. The other tests cover a refused sign-in, a
 * failed parameter sync, a sign-in from another device, and a second sync that fetches only
 * changes.
 */
package com.dratavel.babiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;

import com.dratavel.babiandroid.util.DbService;
import com.dratavel.babiandroid.util.Global;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private long count(String sql) {
		// A fresh readable handle each time, so rows written by the sign-in's sync are seen.
		SQLiteDatabase db = new DbService(app).getReadableDatabase();
		return android.database.DatabaseUtils.longForQuery(db, sql, null);
	}

	private Intent signInAndWait(LoginActivity login, String user, String password) throws Exception {
		TestSupport.tapLogin(login, user, password);
		// peek leaves the intent in place for the get below, which removes and returns it.
		TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void signInSyncsSchedulesRemembersAndOpensMain() throws Exception {
		LoginActivity login = TestSupport.openLogin();
		((CheckBox) login.findViewById(R.id.cb_remember_pwd)).setChecked(true);
		// A list that can be added to from the interceptor while the test reads it.
		List<String> sent = new CopyOnWriteArrayList<String>();
		Intent next = TestSupport.intercepting((response, context) -> sent.add(TestSupport.uri(context)),
				() -> signInAndWait(login, "zhangsan", "123456"));

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(sent.contains("/babiserver-1.0/login.htm"));
		// If the password appears in any request URI, the message lists every URI sent.
		assertFalse(sent.toString(), sent.toString().contains("123456")); // the password goes in the body
		assertEquals(18, count("select count(*) from category"));
		assertEquals(1, count("select count(*) from category where id=10 and parent_id=9"));
		assertEquals(1, count("select count(*) from product where id=105 and is_select_store='1' and category='生日蛋糕'"));
		assertEquals(1, count("select count(*) from product_store where product_id=105 and store_id=1001"));
		assertEquals(2, count("select count(*) from product_factory where product_id=102"));

		SharedPreferences application = app.getSharedPreferences("application", 0);
		// The update times the server sent are kept, so a later sign-in can ask only for changes.
		assertEquals("2015-05-20 09:30:00", application.getString("productUpdateTime", ""));
		assertEquals("2015-05-20 09:30:00", application.getString("categoryUpdateTime", ""));
		assertEquals("zy", application.getString("type", ""));
		assertEquals("11:30", application.getString("orderWaiGouTime", ""));
		assertEquals("14:00", application.getString("orderFeiWaiGouTime", ""));
		SharedPreferences userInfo = app.getSharedPreferences("userInfo", 0);
		assertEquals(1001, userInfo.getInt("storeId", 0));
		assertEquals("麦香坊人民路店", userInfo.getString("storeName", ""));
		assertEquals("直营店", userInfo.getString("store_type", ""));
		assertEquals(1, userInfo.getInt("roleId", 0));
		SharedPreferences setting = app.getSharedPreferences("setting", 0);
		assertTrue(setting.getBoolean("rememberPwd", false));
		assertEquals("123456", setting.getString("password", ""));

		List<Long> intervals = new ArrayList<Long>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			intervals.add(alarm.getIntervalMs());
		}
		// The scheduled alarms come in no fixed order, so their intervals are sorted before
		// comparing: a 4-minute poll and two daily alarms.
		intervals.sort(null);
		assertEquals(List.of(4 * 60 * 1000L, 24 * 60 * 60 * 1000L, 24 * 60 * 60 * 1000L), intervals);
	}

	@Test
	public void wrongPasswordAndServerDownAreRefused() throws Exception {
		LoginActivity login = TestSupport.openLogin();
		TestSupport.tapLogin(login, "zhangsan", "wrong");
		TestSupport.waitUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));

		// An address with nothing listening makes the sign-in fail as a network error.
		Global.setBaseUrl("127.0.0.2");
		TestSupport.tapLogin(login, "zhangsan", "123456");
		TestSupport.waitUntil(() -> "登录失败，请检查网络连接".equals(ShadowToast.getTextOfLatestToast()));
		// Neither failure starts an activity.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void signInWhoseCutoffTimesFailToSyncSchedulesOnlyThePoll() throws Exception {
		LoginActivity login = TestSupport.openLogin();
		Intent next = TestSupport.intercepting((response, context) -> {
			if (TestSupport.uri(context).endsWith("/sync/syncParam.htm")) {
				// Only the parameter sync fails; the login and the other syncs answer normally.
				response.setStatusCode(500);
			}
		}, () -> signInAndWait(login, "zhangsan", "123456"));

		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", app.getSharedPreferences("application", 0).getString("orderWaiGouTime", ""));
		// With the cutoff times missing, only the 4-minute poll is scheduled.
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
	}

	@Test
	public void signInFromAnotherDeviceWarnsFirst() throws Exception {
		LoginActivity login = TestSupport.openLogin();
		// This user's sign-in is answered with a notice of a session on another device, shown as a
		// timestamp followed by the warning.
		TestSupport.tapLogin(login, "lisi", "654321");
		String warning = " 在另外一台设备登录，如果不是你登录，请及时修改密码。";
		TestSupport.waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(warning));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d" + warning));
		assertEquals(null, shadowOf(login).getNextStartedActivity());

		// The negative button dismisses the warning and carries on to MainActivity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void secondSignInSyncsOnlyWhatChangedUnlessTheShopTypeChanged() throws Exception {
		signInAndWait(TestSupport.openLogin(), "zhangsan", "123456");
		SQLiteDatabase db = new DbService(app).getWritableDatabase();
		db.execSQL("delete from product where id=101");

		signInAndWait(TestSupport.openLogin(), "zhangsan", "123456");
		// With the shop type unchanged, the second sign-in asks only for changes since the stored
		// update times, so the deleted product stays gone.
		assertEquals(0, count("select count(*) from product where id=101"));

		app.getSharedPreferences("application", 0).edit().putString("type", "jm").commit();
		signInAndWait(TestSupport.openLogin(), "zhangsan", "123456");
		// A changed shop type forces a full sync, which brings product 101 back and stores the
		// server's type "zy" again.
		assertEquals(1, count("select count(*) from product where id=101"));
		assertEquals("zy", app.getSharedPreferences("application", 0).getString("type", ""));
	}
}
