/*
 * Checks the polling alarm that sign-in schedules alongside two other alarms. Firing it makes
 * NoticeReceiver start a worker thread that posts notifications for notices, a failed report and
 * changed complaints, and stores notices in the local notice table. poll bridges that asynchrony:
 * it records live threads before firing and joins the new ones afterwards. When the session has
 * ended, the poll is refused and every scheduled alarm is gone. CutoffReminderTest also uses
 * alarmOf to find its alarms by receiver class.
 */
package com.dratavel.babiandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

import com.dratavel.babiandroid.http.AccountHttp;
import com.dratavel.babiandroid.util.DbService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 24: the alarm that sign-in schedules polls the server for notices, failed reports and
 * changed complaints; a refused poll cancels the alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeReceiverTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notices = shadowOf(manager);

	/**
	 * Matches the component class in each alarm's saved pending intent against the receiver's
	 * name. Returns null when no alarm targets that receiver.
	 */
	static ScheduledAlarm alarmOf(ShadowAlarmManager alarms, Class<?> receiver) {
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				return alarm;
			}
		}
		return null;
	}

	/** Fires the poll alarm and waits for the worker thread that its receiver starts. */
	private void poll() throws Exception {
		// The set of threads alive before the alarm fires. Any thread missing from it was started
		// during the poll.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		alarms.fireAlarm(alarmOf(alarms, NoticeReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only threads with the default "Thread-" name are joined, so other threads started
			// meanwhile are skipped. Each join waits at most 15 seconds.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(15000);
			}
		}
	}

	private static Intent opened(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** The first row of a query of the local database, as text. */
	private String[] firstRow(String sql) {
		DbService db = new DbService(app);
		Cursor c = db.getReadableDatabase().rawQuery(sql, null);
		// Callers pass queries that return at least one row, and only that first row is read.
		c.moveToFirst();
		String[] row = new String[c.getColumnCount()];
		for (int i = 0; i < row.length; i++) {
			// Every column is read as text, so a count comes back as a string such as "2".
			row[i] = c.getString(i);
		}
		c.close();
		db.close();
		return row;
	}

	/**
	 * Counts unread notices for store 1001. After the poll two are expected.
	 */
	private static final String UNREAD = "select count(*) from notice where store_id = 1001 and is_read = 0";

	@Test
	public void pollNotifiesNoticesFailedReportsAndChangedComplaints() throws Exception {
		TestSupport.signIn("zhangsan", "123456");
		// The poll interval in milliseconds: 4 × 60 × 1000 = 240000, four minutes.
		assertEquals(4 * 60 * 1000, alarmOf(alarms, NoticeReceiver.class).interval);
		// an earlier complaint notification's intent, still there
		PendingIntent.getActivity(app, 0, new Intent(app, OrderQueryResultActivity.class).putExtra("complainId", new int[] { 1 }), 0);
		poll();
		// Three alarms: the poll and the two cutoff reminders. An answered poll leaves all of them
		// in place.
		assertEquals(3, alarms.getScheduledAlarms().size()); // answered polls go on

		Notification notice = notices.getNotification(10000);
		assertEquals("您有新的通知", shadowOf(notice).getContentTitle().toString());
		assertEquals(NoticeActivity.class.getName(), opened(notice).getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(NoticeActivity.class, opened(notice)).setup().get();
		assertNull(screen.getParent()); // opened outside the tab
		ListView list = (ListView) screen.findViewById(R.id.lv_result);
		// Two notices came from the poll, and the list shows them in the order that puts this
		// title first.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("新品上市：莲蓉馅面包培训资料",
				((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_notice_title)).getText().toString());
		assertEquals("2", firstRow(UNREAD)[0]);
		String[] first = firstRow("select title, url, publish_time from notice order by publish_time");
		assertEquals("关于节假日订货安排的通知", first[0]);
		assertEquals("http://127.0.0.1:8201/babiserver-1.0/notice/1.html", first[1]);
		assertEquals(16, first[2].length()); // yyyy-MM-dd HH:mm

		// The failed-report notification is posted under its own id, 20000.
		assertEquals("销量上报失败，请重试", shadowOf(notices.getNotification(20000)).getContentText().toString());

		Notification complaint = notices.getNotification(30000);
		assertEquals("投诉状态有更新", shadowOf(complaint).getContentTitle().toString());
		Intent results = opened(complaint);
		assertEquals(OrderQueryResultActivity.class.getName(), results.getComponent().getClassName());
		assertEquals("complain", results.getStringExtra("type"));
		// Only the changed complaint, id 4, is passed to the results screen.
		assertArrayEquals(new int[] { 4 }, results.getIntArrayExtra("complainId"));
		// opened outside the tab, once the session has ended
		AccountHttp.logout(app);
		// The results screen, opened after logout, must report the login timeout through a toast.
		Robolectric.buildActivity(OrderQueryResultActivity.class, results).setup();
		TestSupport.waitUntil(() -> "登录超时，请重新登录。".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void refusedPollCancelsTheAlarms() throws Exception {
		TestSupport.signIn("zhangsan", "123456");
		assertEquals(3, alarms.getScheduledAlarms().size());
		AccountHttp.logout(app); // the server ends the session
		poll();
		// The refused poll cancels all three alarms, not only its own, and posts no notice
		// notification.
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertNull(notices.getNotification(10000));
	}
}
