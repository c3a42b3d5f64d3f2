/*
 * Logs the demo user in against the live backend, checks the current user name and its userType
 * field, then logs out so no session is left behind.
 */
package com.telnonix.mobile.android;

import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TwoWayApplicationTest {

	@Test
	public void theApplicationReachesTheServer() throws Exception {
		ParseUser user = ParseUser.logIn(Backend.DEMO_USER, Backend.PASSWORD);
		assertEquals(Backend.DEMO_USER, ParseUser.getCurrentUser().getUsername());
		assertEquals("FIELD-USER", user.getString("userType"));
		ParseUser.logOut();
	}
}
