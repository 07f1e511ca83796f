package com.dratavel.babiandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import java.util.concurrent.Callable;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dratavel.babiandroid.util.Global;
import com.dratavel.babiandroid.util.HttpClientUtil;

import babiserver.ShopServer;

/**
 * What the tests share: the server replacement, waiting for the screens' worker threads, signing
 * in through LoginActivity and reaching a tab's screens as MainActivity joins them.
 */
final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Idles the main looper, where the worker threads post back, until the condition holds.
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.nanoTime() + 60_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Starts the server replacement with its data restored, then opens the manifest's launcher
	 * screen.
	 */
	static LoginActivity openLogin() {
		ShopServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
	}

	/**
	 * Types the user and password and taps 登录; returns once the server's answer is handled.
	 */
	static void tapLogin(final LoginActivity login, String user, String password) throws Exception {
		((EditText) login.findViewById(R.id.et_userId)).setText(user);
		((EditText) login.findViewById(R.id.et_pwd)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
	}

	/**
	 * Signs in as a user whose last sign-in was from this device and opens the MainActivity that
	 * LoginActivity starts.
	 */
	static MainActivity signIn(String user, String password) throws Exception {
		final LoginActivity login = openLogin();
		tapLogin(login, user, password);
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/**
	 * Selects tab (0 home, 1 query, 2 complaint, 3 user) and returns its group.
	 */
	static ActivityGroup tab(MainActivity main, int tab) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
		shadowOf(Looper.getMainLooper()).idle();
		return (ActivityGroup) main.getLocalActivityManager().getActivity("tab" + (tab + 1));
	}

	/**
	 * The screen on top of a tab's group.
	 */
	static Activity top(ActivityGroup group) {
		return group.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Taps a view of the group's screen and waits until the screen it opens is on top.
	 */
	static <T extends Activity> T tap(ActivityGroup group, View view, Class<T> type) throws Exception {
		Activity before = top(group);
		view.performClick();
		waitUntil(() -> type.isInstance(top(group)) && top(group) != before);
		return type.cast(top(group));
	}

	/**
	 * What the server replacement answers to the signed-in app's client for a path and query.
	 */
	static String serverGet(String pathAndQuery) throws Exception {
		return EntityUtils.toString(HttpClientUtil.getHttpClient(null)
				.execute(new HttpGet(Global.getBaseUrl() + pathAndQuery)).getEntity(), "UTF-8");
	}

	/**
	 * Runs the action with the interceptor on the app's one client, which sees each answer and
	 * its request (see {@link #uri}), and takes it off after.
	 */
	static <T> T intercepting(HttpResponseInterceptor interceptor, Callable<T> action) throws Exception {
		DefaultHttpClient client = (DefaultHttpClient) HttpClientUtil.getHttpClient(null);
		client.addResponseInterceptor(interceptor);
		try {
			return action.call();
		} finally {
			client.removeResponseInterceptorByClass(interceptor.getClass());
		}
	}

	/** The path and query of the request that an interceptor's answer is for. */
	static String uri(HttpContext context) {
		return ((HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST)).getRequestLine().getUri();
	}
}
