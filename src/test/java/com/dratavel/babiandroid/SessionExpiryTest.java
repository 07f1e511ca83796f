/*
 * Checks how a tab screen reacts when its server session has ended or the server can't be reached.
 * The app starts LoginActivity through the application rather than the screen, so startedOutside
 * reads that start from the application's shadow after polling for it. AccountHttp.logout ends the
 * session on the server while the app still holds its own state, and a tap then sends a request
 * that finds the session gone. The first test then builds the new login screen in the same
 * process, to check that the first login screen's leftover listener does not sign in by itself.
 */
package com.dratavel.babiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.dratavel.babiandroid.http.AccountHttp;
import com.dratavel.babiandroid.util.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 26: a screen whose server session has ended tells so and opens LoginActivity outside its
 * tab, whose finish closes the main screen; a server that is down gives the network toast.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

	/**
	 * The application's shadow records the activities started from the application context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Waits until the tab starts an activity outside it and returns its intent. */
	private Intent startedOutside() throws Exception {
		// The start follows a worker's answer, so it is polled for rather than expected at once.
		TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		shadowOf(Looper.getMainLooper()).idle(); // the toast posted just before
		// getNextStartedActivity removes the intent, which is why the later peek can expect null.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void homeOpensLoginWhenTheSessionHasEnded() throws Exception {
		MainActivity main = TestSupport.signIn("zhangsan", "123456");
		ActivityGroup home = TestSupport.tab(main, 0);
		AccountHttp.logout(app); // the server ends the session
		TestSupport.top(home).findViewById(R.id.btn_order_report).performClick();

		Intent toLogin = startedOutside();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		assertTrue(ShadowToast.showedToast("登录超时，请重新登录。"));
		assertTrue(main.isFinishing()); // the tab's finish reaches the main screen

		// In the same process, the first sign-in screen's update listener is still there: the new
		// screen's update check must not sign in through it.
		Dialog shown = ShadowDialog.getLatestDialog();
		// The new login screen is built from the very intent the app sent.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// An unchanged latest dialog means no new sign-in progress dialog was shown.
		assertSame(shown, ShadowDialog.getLatestDialog()); // no 正在登录
		assertNull(shadowOf(app).peekNextStartedActivity());
		// An empty answer from the user-info call means no session was opened behind the test's
		// back.
		assertTrue(TestSupport.serverGet("/getUserInfo.htm").isEmpty()); // still no session
		TestSupport.tapLogin(login, "zhangsan", "123456");
		TestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Signing in by hand on the new screen still reaches MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cartScreensToastServerDownAndEndedSession() throws Exception {
		MainActivity main = TestSupport.signIn("zhangsan", "123456");
		ActivityGroup home = TestSupport.tab(main, 0);
		Activity screen = TestSupport.top(home);
		Global.setBaseUrl("127.0.0.2"); // nothing listens there
		// The finally block restores the base URL even if the wait fails, so the later steps reach
		// the server again.
		try {
			// as home's order button opens them once yesterday's order is confirmed
			screen.startActivity(new Intent(screen, OrderCategoryActivity.class).putExtra("parentId", "1"));
			TestSupport.waitUntil(() -> ShadowToast.showedToast("网络异常，请检查网络连接。"));
		} finally {
			Global.setBaseUrl("127.0.0.1");
		}
		// An unreachable server only toasts; it never sends the user to login.
		assertNull(shadowOf(app).peekNextStartedActivity());
		Activity categories = TestSupport.top(home);
		assertEquals(OrderCategoryActivity.class, categories.getClass());

		AccountHttp.logout(app);
		// The cart button opens OrderCartActivity inside the tab, and that screen's request is the
		// one that finds the session gone.
		categories.findViewById(R.id.btn_cart).performClick();
		assertEquals(LoginActivity.class.getName(), startedOutside().getComponent().getClassName());
		assertEquals(OrderCartActivity.class, TestSupport.top(home).getClass());
		// The cart screens use a different expiry text (会话超时) from home's (登录超时).
		assertTrue(ShadowToast.showedToast("会话超时，请重新登录。"));
		assertTrue(main.isFinishing()); // the tab's finish reaches the main screen
	}
}
