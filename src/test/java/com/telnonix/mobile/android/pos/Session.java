package com.telnonix.mobile.android.pos;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.LoginActivity;
import com.telnonix.mobile.android.ui.MainActivity;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Logs in through the app's log-in screen, which also fills the local tables signed-in screens need,
 * and drives the main screen it opens.
 */
final class Session {

	private Session() {
	}

	/** Logs in and returns the intent of the main screen the log-in screen opens. */
	static Intent logIn(String user) throws Exception {
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_user_name)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(Backend.PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		Backend.waitFor(login::isFinishing);
		if (ParseUser.getCurrentUser() == null) {
			throw new AssertionError("log-in failed");
		}
		return shadowOf(login).getNextStartedActivity();
	}

	/** Logs in and opens the drawer entry of the main screen. */
	static MainActivity open(String user, String drawerEntry) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn(user)).setup().get();
		ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (drawerEntry.equals(((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.text1)).getText().toString())) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return main;
			}
		}
		throw new AssertionError("no drawer entry " + drawerEntry);
	}

	/** The screen the main screen shows. */
	static Fragment content(Activity main) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}
}
