/*
 * Checks the launcher flow across two launches in one test. The first MainActivity_ hands on to
 * WelcomeActivity_ and finishes itself. After the welcome screen has been opened, a second
 * MainActivity_ hands on to LoginActivity_, whose registration title and name, mobile and register
 * views must all be shown.
 */
package com.dorriro.travelsns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;

import com.dorriro.travelsns.ui.LoginActivity_;
import com.dorriro.travelsns.ui.MainActivity_;
import com.dorriro.travelsns.ui.WelcomeActivity_;

/** The start: the launcher activity leads to the welcome screen once, then to registration. */
public class StartTest extends AppTestBase {

	@Test
	public void firstLaunchWelcomesThenNextLaunchOpensRegistration() throws Exception {
		Activity first = Robolectric.buildActivity(MainActivity_.class).setup().get();
		Intent welcome = nextStarted(first);
		assertEquals(WelcomeActivity_.class.getName(), welcome.getComponent().getClassName());
		assertTrue(first.isFinishing());
		// The welcome screen is opened here, not only checked, before the second launch, which is
		// then expected to skip it and go to registration.
		open(welcome);

		Activity second = Robolectric.buildActivity(MainActivity_.class).setup().get();
		Intent register = nextStarted(second);
		assertEquals(LoginActivity_.class.getName(), register.getComponent().getClassName());
		Activity login = open(register);
		assertEquals("用户注册", login.getTitle().toString());
		assertTrue(login.findViewById(R.id.nameV).isShown());
		assertTrue(login.findViewById(R.id.mobileV).isShown());
		assertTrue(login.findViewById(R.id.registerV).isShown());
	}
}
