// The host's side, for runs under Robolectric (not part of the app): a child activity of an
// ActivityGroup gets its real parent back, as on a device (Robolectric's own shadow answers null),
// and its finish() reaches that parent, which finds the focused view of its window. It extends
// Robolectric's ActivityGroup shadow so that ShadowParentActivityGroup can be both.
package host;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;

@Implements(Activity.class)
public class ShadowParentActivity extends ShadowActivityGroup {

	@Implementation
	protected Activity getParent() {
		return ReflectionHelpers.getField(realActivity, "mParent");
	}

	/** As on a device, a child's finish() goes to its parent's finishFromChild. */
	@Implementation
	protected void finish() {
		Activity parent = getParent();
		if (parent != null) {
			parent.finishFromChild(realActivity);
		}
		super.finish();
	}

	/** As on a device, the focused view of the activity's window (Robolectric's shadow answers null). */
	@Implementation
	protected View getCurrentFocus() {
		return realActivity.getWindow() == null ? null : realActivity.getWindow().getCurrentFocus();
	}
}
