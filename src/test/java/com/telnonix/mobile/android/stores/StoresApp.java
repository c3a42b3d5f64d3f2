/*
 * Helpers that drive the app through its screens. mainScreen types the demo credentials into
 * LoginActivity, taps log in, waits until the log-in screen finishes, and then builds whatever
 * activity that screen started. openDrawer takes the activity mainScreen returned and taps a
 * drawer row chosen by its visible label.
 */
package com.telnonix.mobile.android.stores;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.LoginActivity;

import org.robolectric.Robolectric;

/** Starts the app as a user does: log-in screen, then the main screen and its drawer. */
final class StoresApp {

    private StoresApp() {
    }

    @SuppressWarnings("unchecked")
    static Activity mainScreen() throws Exception {
        // setup() takes LoginActivity through create, start and resume, so its views exist before
        // the fields are filled in.
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_name)).setText(Backend.DEMO_USER);
        ((EditText) login.findViewById(R.id.login_password)).setText(Backend.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        // The started intent is read only after the log-in screen finishes, once it has handed
        // over to the main screen.
        Backend.waitFor(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        // The class is looked up from the intent's component, so the helper does not fix which
        // main activity the log-in opens. Passing the intent on gives the new activity the same
        // extras.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(main.getComponent().getClassName()), main).setup().get();
    }

    /** Taps the drawer entry with this label. */
    static void openDrawer(Activity main, String label) throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, which is used only to read
            // its label and as the clicked view.
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (label.equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
                // Both the position and the id are i, matching a row whose id is its index.
                drawer.performItemClick(row, i, i);
                Backend.waitFor(() -> true);
                return;
            }
        }
        // Reached when no row carries the label, including when the drawer is empty, and it fails
        // the test.
        throw new AssertionError("no drawer entry " + label);
    }
}
