// The host's side, for runs under Robolectric (not part of the app): a child activity of an
// ActivityGroup gets its real parent back, as on a device. Robolectric's own shadow answers null.
// As on a device too, a child's finish() reaches its parent, and getCurrentFocus() answers the
// focused view of the activity's window (Robolectric's shadow answers a field set by tests).
package host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.view.View;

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
		Activity parent = getParent();
		if (parent != null) {
			parent.finishFromChild(realActivity);
		} else {
			super.finish();
		}
	}

	@Implementation
	protected View getCurrentFocus() {
		return realActivity.getWindow() == null ? null : realActivity.getWindow().getCurrentFocus();
	}

	/** A tab's group is an activity like the others here (Robolectric's ActivityGroup shadow is not). */
	@Implements(ActivityGroup.class)
	public static class Group extends ShadowParentActivity {
	}
}
