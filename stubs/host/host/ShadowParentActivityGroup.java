// The host's side, for runs under Robolectric (not part of the app): an ActivityGroup is an
// Activity like the others here (ShadowParentActivity: its finish() and getCurrentFocus() as on
// a device) and still has Robolectric's ActivityGroup shadow (shadowOf(group)).
package host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

@Implements(ActivityGroup.class)
public class ShadowParentActivityGroup extends ShadowParentActivity {
}
