// The host's side, for runs under Robolectric (not part of the app): TabHost and its TabSpec run
// their real code, so that a tab's intent starts its activity as on a device. Robolectric's own
// shadows only keep the tab specs.
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
