package com.telnonix.mobile.android.shell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.feed.MainScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    /**
     * Logs in through the log-in screen and returns the intent of the main screen it opens.
     */
    static Intent logIn(String user) throws Exception {
        return MainScreen.logIn(user, Backend.PASSWORD);
    }

    /** Logs in as the user and starts the main screen the log-in opens. */
    static ActivityController<Activity> mainScreen(String user) throws Exception {
        return start(logIn(user));
    }
}
