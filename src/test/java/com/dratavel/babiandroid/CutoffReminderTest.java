/*
 * Checks the two daily cutoff reminders in a Robolectric application. Signing in must leave one
 * repeating alarm per reminder receiver, each set half an hour before the server's cutoffs. Firing
 * those alarms must post notifications that quote the cutoff held in the "application"
 * preferences. The helpers support that flow: cutoff builds a time a few minutes from the current
 * clock, setCutoffs stores it under both keys the receivers read, and the main looper is idled
 * after each delivery so the receivers finish before the notification shadow is read. A cutoff
 * that has already passed must post nothing.
 */
package com.dratavel.babiandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Job 25: the two cutoff reminders that sign-in schedules notify before today's cutoff, not
 * after it.
 */
@RunWith(RobolectricTestRunner.class)
public class CutoffReminderTest {

	/**
	 * The alarm and notification shadows come from the same application the receivers run in, so
	 * alarms scheduled at sign-in and notifications posted later are both visible here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * A cutoff the given minutes from now as "H:mm". The minute may pass 59 or fall below 0: the
	 * receivers' Calendar carries it over, so the cutoff stays that near at any hour.
	 */
	private static String cutoff(int minutes) {
		Calendar now = Calendar.getInstance();
		// The hour is left unpadded and only the adjusted minute goes through %02d. At 10:05 with
		// -2 this gives "10:03", at 10:58 with 2 it gives "10:60", and at 10:01 with -2 it gives
		// "10:-1".
		return now.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", now.get(Calendar.MINUTE) + minutes);
	}

	private void setCutoffs(String time) {
		// Both keys get the same time, so one value drives both receivers. commit writes
		// synchronously, so the value is stored before any alarm fires.
		app.getSharedPreferences("application", 0).edit().putString("orderWaiGouTime", time)
				.putString("orderFeiWaiGouTime", time).commit();
	}

	private static String hourMinute(long millis) {
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(millis);
		// Same layout as cutoff, so an alarm at eleven o'clock reads "11:00" and matches the
		// literal strings asserted below.
		return at.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", at.get(Calendar.MINUTE));
	}

	private String text(int id) {
		// Returns the content text of the notification posted under the given id.
		return shadowOf(notices.getNotification(id)).getContentText().toString();
	}

	@Test
	public void remindersNotifyBeforeTheCutoffs() throws Exception {
		TestSupport.signIn("zhangsan", "123456");
		// Finds each alarm by the receiver class named in its pending intent. A null here would
		// fail on the next line.
		ScheduledAlarm waigou = NoticeReceiverTest.alarmOf(alarms, RemindWaigouReceiver.class);
		ScheduledAlarm feiWaigou = NoticeReceiverTest.alarmOf(alarms, RemindFeiWaigouReceiver.class);
		// daily, half an hour before the server's cutoffs 11:30 and 14:00
		assertEquals(AlarmManager.INTERVAL_DAY, waigou.interval);
		assertEquals("11:00", hourMinute(waigou.triggerAtTime));
		assertEquals(AlarmManager.INTERVAL_DAY, feiWaigou.interval);
		assertEquals("13:30", hourMinute(feiWaigou.triggerAtTime));

		String soon = cutoff(2);
		setCutoffs(soon);
		alarms.fireAlarm(waigou);
		alarms.fireAlarm(feiWaigou);
		// Idling the main looper lets both receivers handle the alarms before their notifications
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("外购品订单将在" + soon + "截止", text(4001));
		assertEquals("非外购品订单将在" + soon + "截止", text(4000));
	}

	@Test
	public void noReminderAfterTheCutoff() {
		// Two minutes in the past, so both receivers see a cutoff that has already gone by.
		setCutoffs(cutoff(-2));
		// Sending the broadcasts directly reaches the receivers without signing in, so no alarm is
		// scheduled in this test.
		app.sendBroadcast(new Intent(app, RemindWaigouReceiver.class));
		app.sendBroadcast(new Intent(app, RemindFeiWaigouReceiver.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notices.size());
	}
}
