/*
 * Checks that MainActivity, when reached without the app's full log-in, finishes at once and
 * starts LoginActivity. This holds both with no Parse user and with a Parse session opened
 * directly by ParseUser.logIn.
 */
package com.telnonix.mobile.android.ui;

import android.content.Intent;

import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void theMainScreenSendsAUserWhoIsNotSignedInToLogIn() throws Exception {
		ParseUser.logOut();
		assertGoesToLogIn();

		// A Parse session alone is not enough: the functions cached at log-in are missing.
		ParseUser.logIn(Backend.DEMO_USER, Backend.PASSWORD);
		assertGoesToLogIn();
		ParseUser.logOut();
	}

	private static void assertGoesToLogIn() {
		// Only create() is run, so the redirect must already happen in onCreate.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue(activity.isFinishing());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}
}
