package com.telnonix.mobile.android.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app's start as a user sees it — the launcher, the log-in screen's own fields
 * and button, then the activity the app starts next.
 */
final class Shell {

    private Shell() {
    }

    /** The activity the app starts as its launcher (the manifest's MAIN/LAUNCHER entry). */
    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Builds the activity an intent names, as the system would start it. */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> start(Intent intent) throws Exception {
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Types the credentials into the log-in screen and taps its button. */
    static void typeAndLogIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_user_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /**
     * Logs in through the log-in screen and returns the intent of the main screen it opens.
     */
    static Intent logIn(String user) throws Exception {
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeAndLogIn(login, user, Backend.PASSWORD);
        Backend.waitFor(() -> login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in as the user and starts the main screen the log-in opens. */
    static ActivityController<Activity> mainScreen(String user) throws Exception {
        return start(logIn(user));
    }
}
