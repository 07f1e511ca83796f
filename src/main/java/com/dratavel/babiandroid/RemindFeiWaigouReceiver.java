/*
 * When the broadcast arrives, reads the "orderFeiWaiGouTime" preference as today's cutoff time. If
 * that moment is still ahead, it posts an auto-cancelling reminder under notification id 4000 that
 * shows the time.
 */
package com.dratavel.babiandroid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;

public class RemindFeiWaigouReceiver extends BroadcastReceiver
{

	NotificationManager notificationManager;
	SharedPreferences preferences;
	
	@Override
	@Deprecated
	public void onReceive(Context context, Intent intent) {
		notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		preferences=context.getSharedPreferences("application", Context.MODE_PRIVATE);
		String time=preferences.getString("orderFeiWaiGouTime", "");
		Calendar c = Calendar.getInstance();
		// The stored value must be hours, a colon, then minutes. For example, "17:30" sets hour 17
		// and minute 30. With no colon, indexOf returns -1 and substring throws. Seconds and
		// milliseconds keep their current values.
		c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0,time.indexOf(":"))));
        c.set(Calendar.MINUTE,Integer.parseInt(time.substring(time.indexOf(":")+1)));
		// Remind only while today's cutoff time has not yet passed
		if(System.currentTimeMillis()<c.getTimeInMillis()){
		Notification n = new Notification(R.drawable.ic_launcher, 
				"订单上报提醒", System.currentTimeMillis()); 
		n.flags = Notification.FLAG_AUTO_CANCEL; 
		n.defaults=Notification.DEFAULT_ALL;
		// The content intent wraps an empty Intent, and FLAG_AUTO_CANCEL removes the notification
		// once it is tapped.
		PendingIntent pi = PendingIntent.getActivity(context, 0, 
		new Intent(), 0); 
	    n.setLatestEventInfo(context, "订单上报提醒", 
		"非外购品订单将在"+time+"截止", pi); 
		// A fixed id means each new broadcast replaces this receiver's earlier reminder, while the
		// 4001 reminder stays separate.
		notificationManager.notify(4000, n); 
		}
		
	}

}
