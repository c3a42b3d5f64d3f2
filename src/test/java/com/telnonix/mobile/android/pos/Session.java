package com.telnonix.mobile.android.pos;

import android.widget.EditText;

import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.LoginActivity;

import org.robolectric.Robolectric;

/**
 * Logs in through the app's log-in screen, which also fills the local tables signed-in screens need.
 */
final class Session {

	private Session() {
	}

	static void logIn(String user) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_user_name)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(Backend.PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		Backend.waitFor(login::isFinishing);
		if (ParseUser.getCurrentUser() == null) {
			throw new AssertionError("log-in failed");
		}
	}
}
