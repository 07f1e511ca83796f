// The host's side, for runs under Robolectric (not part of the app): on a device every AlarmManager
// talks to the one system service, so an alarm set from one screen is cancelled from another.
// Robolectric keeps the alarms per AlarmManager, and a child of an ActivityGroup gets its own: here
// every AlarmManager sets and cancels the application's alarms.
package host;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;

@Implements(AlarmManager.class)
public class ShadowSharedAlarmManager extends ShadowAlarmManager {

	private ShadowSharedAlarmManager shared() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Override
	@Implementation
	protected void setRepeating(int type, long triggerAtTime, long interval, PendingIntent operation) {
		if (shared() == this) {
			super.setRepeating(type, triggerAtTime, interval, operation);
		} else {
			shared().setRepeating(type, triggerAtTime, interval, operation);
		}
	}

	@Override
	@Implementation
	protected void cancel(PendingIntent operation) {
		if (shared() == this) {
			super.cancel(operation);
		} else {
			shared().cancel(operation);
		}
	}
}
