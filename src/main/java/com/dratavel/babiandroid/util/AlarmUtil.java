/*
 * Cancels pending broadcasts aimed at three receivers by rebuilding a matching PendingIntent for
 * each one and passing it to AlarmManager.cancel.
 */
package com.dratavel.babiandroid.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dratavel.babiandroid.NoticeReceiver;
import com.dratavel.babiandroid.RemindFeiWaigouReceiver;
import com.dratavel.babiandroid.RemindWaigouReceiver;

public class AlarmUtil {
	
	public static void cancelAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, NoticeReceiver.class);
		// Cancel removes an alarm only if its intent matches this one in component and request
		// code 0.
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.cancel(mAlarmSender);
		
		intent = new Intent(context, RemindFeiWaigouReceiver.class);
		mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.cancel(mAlarmSender);
		
		intent = new Intent(context, RemindWaigouReceiver.class);
		mAlarmSender = PendingIntent.getBroadcast(context, 0, intent, 0);
		am.cancel(mAlarmSender);
	}
}
