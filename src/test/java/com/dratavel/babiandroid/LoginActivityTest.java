/*
 * Checks the login button's order of checks. With both fields empty the user name is asked for
 * first, and once a user is typed the empty password is reported. The main looper is idled after
 * each click so the toast exists before it is read.
 */
package com.dratavel.babiandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void launcherRefusesEmptyUserThenEmptyPassword() throws Exception {
		LoginActivity login = TestSupport.openLogin();

		login.findViewById(R.id.btn_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());

		((EditText) login.findViewById(R.id.et_userId)).setText("u1");
		login.findViewById(R.id.btn_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
	}
}
