package com.dratavel.babiandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void signInOpensMain() throws Exception {
		MainActivity main = TestSupport.signIn("zhangsan", "123456");
		assertNotNull(main);
		assertEquals(1001, RuntimeEnvironment.getApplication().getSharedPreferences("userInfo", 0).getInt("storeId", 0));
	}
}
