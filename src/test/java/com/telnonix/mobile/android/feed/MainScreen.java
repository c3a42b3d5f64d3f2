package com.telnonix.mobile.android.feed;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.LoginActivity;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app's start — the log-in screen's fields and button, then the main screen it
 * opens — and the main screen's drawer.
 */
public final class MainScreen {

    private MainScreen() {
    }

    public static AppCompatActivity open(String user, String password) throws Exception {
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        Backend.waitFor(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(
                Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
        forgetStarted(activity);
        return activity;
    }

    /** Drops the screens the main screen started on its own (permission screen and the like). */
    public static void forgetStarted(Activity main) {
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
    }

    /** Taps the drawer entry with this label. */
    public static void drawer(Activity main, String label) throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (((TextView) row.findViewById(R.id.text1)).getText().toString().equals(label)) {
                drawer.performItemClick(row, i, i);
                Backend.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }
}
