/*
 * Checks log-in through the real log-in screen against the backend. A good log-in must return the
 * launcher's own target activity and leave the local function, array and tier tables filled and
 * the account authenticated. An empty or wrong password must keep the user on the screen with
 * nothing stored.
 */
package com.telnonix.mobile.android.shell;

import android.app.Activity;
import android.content.Intent;

import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.feed.MainScreen;
import com.telnonix.mobile.android.model.ArrayDB;
import com.telnonix.mobile.android.model.TierDB;
import com.telnonix.mobile.android.ui.FunctionDB;
import com.telnonix.mobile.android.ui.LoginActivity;
import com.telnonix.mobile.android.util.AccountUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log-in through the log-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void logInFillsTheLocalTablesAndOpensTheMainScreen() throws Exception {
        // Shell.logIn fills the form with the shared test password and returns the intent the
        // screen started next, so every check below reads the state that log-in left behind.
        Intent next = Shell.logIn(Backend.DEMO_USER);

        // The launcher and the log-in must land on the same component, so changing either the
        // manifest's launcher entry or the log-in's next screen fails here.
        assertEquals(Shell.launcherIntent().getComponent(), next.getComponent());
        assertEquals("com.telnonix.mobile.android.ui.MainActivity", next.getComponent().getClassName());
        Activity app = Robolectric.buildActivity(Activity.class).get();
        // The rows are keyed by user-type code: the demo account must get 16 functions under "0"
        // and 4 under "1".
        assertEquals(16, new FunctionDB(app).getAllFunctions("0").size());
        assertEquals(4, new FunctionDB(app).getAllFunctions("1").size());
        assertEquals("Routine visit", new ArrayDB(app).getArrayValues("checkInOpt").get(0).getName());
        assertEquals("gold", new TierDB(app).selectAll().getType());
        assertTrue(AccountUtils.isAuthenticated(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldStaysOnTheLogInScreen() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The empty password is rejected on the screen itself, so its toast is read at once
        // without waiting.
        MainScreen.typeAndLogIn(login, Backend.DEMO_USER, "");
        assertEquals("Please enter your user name and password.", ShadowToast.getTextOfLatestToast());

        MainScreen.typeAndLogIn(login, Backend.DEMO_USER, "wrong-password");
        // The wrong password needs a server round trip. Waiting for the second toast, rather than
        // reading at once, avoids reading the earlier empty-field toast again.
        Backend.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Invalid username/password.", ShadowToast.getTextOfLatestToast());
        assertNull(ParseUser.getCurrentUser());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(new FunctionDB(login).getAllFunctions("0").isEmpty());
    }
}
