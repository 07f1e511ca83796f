// The host's side, for runs under Robolectric (not part of the app): a child activity of an
// ActivityGroup gets its real parent back, and its finish() goes to that parent, as on a device.
// Robolectric's own shadow answers null and only marks the child finished.
package host;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowParentActivity extends ShadowActivity {

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}

	@Implementation
	protected void finish() {
		if (getParent() == null) {
			super.finish();
		} else {
			getParent().finishFromChild(realActivity);
		}
	}

	/**
	 * An ActivityGroup (a tab's group) answers getParent() too, so that a child's
	 * getParent().getParent() reaches MainActivity; Robolectric's ActivityGroup shadow is no
	 * ShadowParentActivity, so the call above would fail on a group.
	 */
	@Implements(ActivityGroup.class)
	public static class Group extends ShadowParentActivity {
	}
}
