/*
 * Checks that MainActivity hosts four tabs. Each tab is an ActivityGroup whose local activity
 * manager holds that tab's root screen under a fixed id, and back inside a tab returns to the
 * screen below. Groups are found as "tab1" to "tab4" in the main activity's manager, and roots by
 * their own ids in each group's manager.
 */
package com.dratavel.babiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void fourTabsShowTheirRootScreens() {
		// The home screen reads the store name from the "userInfo" preferences, so these are
		// written before the activity is set up.
		RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).edit()
				.putString("storeName", "一号店").putString("user_name", "张三").commit();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		TabHost tabHost = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(4, tabHost.getTabWidget().getTabCount());

		Class<?>[] roots = { HomeActivity.class, QueryActivity.class, ComplainActivity.class, UserActivity.class };
		String[] ids = { "homeActivity", "queryActivity", "complainActivity", "userActivity" };
		for (int i = 0; i < 4; i++) {
			// Selecting a tab and idling lets its group start before it is looked up.
			tabHost.setCurrentTab(i);
			shadowOf(Looper.getMainLooper()).idle();
			ActivityGroup frame = (ActivityGroup) main.getLocalActivityManager().getActivity("tab" + (i + 1));
			Activity root = frame.getLocalActivityManager().getActivity(ids[i]);
			assertEquals(roots[i], root.getClass());
			// The root's parent is its tab group, which shows the root runs inside the tab and not
			// as a standalone activity.
			assertSame(frame, root.getParent());
		}
		Activity home = ((ActivityGroup) main.getLocalActivityManager().getActivity("tab1")).getLocalActivityManager().getActivity("homeActivity");
		assertEquals("一号店", ((TextView) home.findViewById(R.id.tv_store_name)).getText().toString());
	}

	@Test
	public void backReturnsToThePreviousScreenOfTheTab() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ActivityGroup complain = TestSupport.tab(main, 2);
		TestSupport.top(complain).findViewById(R.id.rl_complain_not_product).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ComplainNotProductActivity.class, TestSupport.top(complain).getClass());

		TestSupport.top(complain).findViewById(R.id.btn_back).performClick();
		// The assertion runs without idling the looper, so back must replace the top screen
		// synchronously.
		assertEquals(ComplainActivity.class, TestSupport.top(complain).getClass());
	}
}
