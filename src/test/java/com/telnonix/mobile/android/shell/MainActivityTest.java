/*
 * Exercises the main screen that log-in opens: the greeting and drawer header, the screen behind
 * each drawer entry, and the options and floating menus. It also covers profile photo upload, the
 * update offer for a newer server build, sign-out, drawer filtering by user type and tier, and the
 * redirect when no one is signed in. Helpers read drawer rows through the list's adapter, click
 * them, and return the fragment in the content frame. The helpers idle the main looper so queued
 * fragment work has run before each check. A server object a test creates is kept in a field and
 * deleted afterwards.
 */
package com.telnonix.mobile.android.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.manager.LabelManager;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.ui.FunctionDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen the log-in opens, and the rules of its drawer and log-in check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Server build record made by the update test only; it stays null in every other test, so
     * tearDown then deletes nothing.
     */
    private ParseObject newBuild;

    @After
    public void tearDown() throws Exception {
        // The delete runs after failing tests too, so a leftover newer build record cannot change
        // what later tests see when the main screen starts.
        if (newBuild != null) {
            newBuild.delete();
        }
    }

    /**
     * Runs the tasks already queued on the main looper, so posted fragment transactions and UI
     * updates take effect before a check reads them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds each row from the adapter instead of reading the ListView's children, so every entry
     * is read even if the list was never laid out. StartApp also prints the drawer with this
     * helper, hence package access.
     */
    static List<String> drawerEntries(Activity main) {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            names.add(((TextView) row.findViewById(R.id.text1)).getText().toString());
        }
        return names;
    }

    /**
     * Idles first so a fragment swap requested by a click has been committed, then returns
     * whatever fragment fills the content frame, or null if none does.
     */
    private static Fragment content(Activity main) {
        idle();
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void clickDrawer(Activity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        // performItemClick wants a row view, a position and an id; a freshly built row is passed
        // and the position doubles as the id handed to the drawer's listener.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        idle();
    }

    @Test
    public void theMainScreenGreetsTheUserAndShowsTheHeaderDrawerAndHomeScreen() throws Exception {
        final Activity main = Shell.mainScreen(Backend.DEMO_USER).get();

        assertEquals("Hi Demo, welcome to TwoWay", ShadowToast.getTextOfLatestToast());
        assertEquals("Demo User", ((TextView) main.findViewById(R.id.profile_name)).getText().toString());
        final TextView agency = (TextView) main.findViewById(R.id.agency_name);
        // The agency name and the label replacement both arrive from the server after start, so
        // both are polled until present before the header text is compared.
        Backend.waitFor(() -> agency.getVisibility() == View.VISIBLE && "deadline".equals(LabelManager.getInstance().getLabelByReplaceTarget("due date")));
        assertEquals("Demo Agency", agency.getText().toString());
        assertEquals(16, drawerEntries(main).size());
        assertEquals("NewFeedContenerFragment", content(main).getClass().getSimpleName());
        final ParseUser user = ParseUser.getCurrentUser();
        // Opening the main screen must write lastAppOpenDate on the current user; Backend.saved is
        // given that user and a predicate, so the value is awaited rather than read immediately.
        assertNotNull(Backend.saved(user, () -> user.getDate("lastAppOpenDate") != null).getDate("lastAppOpenDate"));
    }

    @Test
    public void eachDrawerCodeOpensItsScreen() throws Exception {
        Activity main = Shell.mainScreen(Backend.DEMO_USER).get();
        // LinkedHashMap keeps insertion order, so its keys double as the expected first fifteen
        // drawer entries in order.
        Map<String, String> screens = new LinkedHashMap<>();
        screens.put("Home", "NewFeedContenerFragment");
        screens.put("Surveys", "ScorecardFragment");
        screens.put("Promotions", "PromotionsFragment");
        screens.put("My Stores", "MyStoresFragment");
        screens.put("Notifications", "NotificationsFragment");
        screens.put("iSpy", "iSpyFragment");
        screens.put("Planograms", "PrinciplesFragment");
        screens.put("Schedule", "ScheduleFragment");
        screens.put("Rankings", "TabHostFragment");
        screens.put("POS", "POSFragment");
        screens.put("My Tasks", "UserTaskFragment");
        screens.put("Ticket Requests", "TicketsRequestFragment");
        screens.put("My POS", "MyPOSFragment");
        screens.put("My History", "MyHistoryFragment");
        screens.put("My Applications", "StoreCodeFragment");
        List<String> entries = drawerEntries(main);
        // Only the first 15 entries open fragments; the sixteenth starts an activity and is
        // checked on its own after the loop.
        assertEquals(new ArrayList<>(screens.keySet()), entries.subList(0, 15));
        for (int i = 0; i < 15; i++) {
            clickDrawer(main, i);
            // The entry's name is the assertion message, so a failure says which drawer entry
            // opened the wrong screen.
            assertEquals(entries.get(i), screens.get(entries.get(i)), content(main).getClass().getSimpleName());
        }
        clickDrawer(main, 15);
        // The regex drops everything up to the last dot, leaving the bare class name whether or
        // not the short name keeps a package prefix.
        assertEquals("ServiceCallActivity", shadowOf(main).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
    }

    @Test
    public void theOptionsMenuRefreshesFiltersAndOpensAboutAndDailyActivity() throws Exception {
        Activity main = Shell.mainScreen(Backend.DEMO_USER).get();

        assertTrue(shadowOf(main).clickMenuItem(R.id.action_filter));
        // The filter dialog goes through the framework fragment manager, so its pending
        // transaction is run before the latest dialog is looked up.
        main.getFragmentManager().executePendingTransactions();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // The three choices are read by position from the dialog list's adapter, so their order is
        // part of the check.
        assertEquals(Arrays.asList("All", "Not completed", "Completed"), Arrays.asList(
                filter.getListView().getAdapter().getItem(0), filter.getListView().getAdapter().getItem(1),
                filter.getListView().getAdapter().getItem(2)));
        filter.dismiss();

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_about));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("TwoWay version"));

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_daily_activity));
        assertEquals("com.telnonix.mobile.android.ui.DailyStatsActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Refresh is tried with the second drawer screen showing; afterwards the refresh item must
        // carry an action view.
        clickDrawer(main, 1);
        assertTrue(shadowOf(main).clickMenuItem(R.id.action_refresh));
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_refresh).getActionView());
    }

    @Test
    public void theFloatingMenuOffersTheUsersActions() throws Exception {
        Activity main = Shell.mainScreen(Backend.DEMO_USER).get();
        // The home fragment's view holds the floating menu, so its items are looked up there
        // rather than in the activity.
        View home = content(main).getView();
        FloatingActionButton newISpy = (FloatingActionButton) home.findViewById(R.id.menu_item1);
        // Shown in the menu (the collapsed menu keeps its buttons invisible, hidden ones are gone).
        assertNotEquals(View.GONE, newISpy.getVisibility());
        assertEquals("New iSpy", newISpy.getLabelText());
        assertEquals("New POS", ((FloatingActionButton) home.findViewById(R.id.menu_item2)).getLabelText());
        assertEquals("New Ticket", ((FloatingActionButton) home.findViewById(R.id.menu_item3)).getLabelText());

        // Clicking New iSpy must start the new-iSpy activity directly, with no dialog in between.
        newISpy.performClick();
        assertEquals("com.telnonix.mobile.android.ui.phone.iSpyNewActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The fourth item asks for confirmation first; only after the positive button must a VIEW
        // intent for the new-schedule page be started.
        home.findViewById(R.id.menu_item4).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://127.0.0.1/schedule/new", link.getDataString());
    }

    @Test
    public void aNewProfilePhotoFromTheGalleryIsUploaded() throws Exception {
        Activity main = Shell.mainScreen(Backend.DEMO_USER).get();
        main.findViewById(R.id.profile_photo).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Option 1 of the photo dialog is the gallery choice, as the ACTION_PICK check below
        // confirms.
        shadowOf(options).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A real 40×40 JPEG is written so the URI handed back to the activity points at image data
        // it can decode.
        File photo = File.createTempFile("profile", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Returns the file's URI as the gallery would; the dialog that follows is confirmed to
        // start the upload.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        final ParseUser user = ParseUser.getCurrentUser();
        // The finally block removes the photo from the shared demo user and saves again, so later
        // runs start without one even when the assertion fails.
        try {
            assertNotNull(Backend.saved(user, () -> user.getParseFile("profilePhoto") != null).getParseFile("profilePhoto"));
        } finally {
            user.remove("profilePhoto");
            user.save();
        }
    }

    @Test
    public void aNewerBuildOnTheServerIsOfferedDownloadedAndInstalled() throws Exception {
        // On a device the public Download folder lies under the external storage root that the
        // FileProvider serves; Robolectric keeps the two apart unless told.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // The newer build is saved after log-in but before the main screen starts, and the offer
        // is only awaited once the screen is up.
        Intent next = Shell.logIn(Backend.DEMO_USER);
        newBuild = ParseObject.create("AppBuild");
        newBuild.put("appVersion", "1.1");
        // appVersion 1.1 with versionCode 2 is what the expected message shows as "1.1 (2)".
        newBuild.put("versionCode", 2);
        newBuild.put("deviceType", "android");
        // Starting the count at 0 lets the final check expect exactly 1 after a single install.
        newBuild.put("downloads", 0);
        newBuild.put("excludes", new ArrayList<>());
        // The file body is short text; only its name is checked, through the ending of the install
        // URI.
        ParseFile apk = new ParseFile("twoway-1.1.apk", "new build".getBytes());
        apk.save();
        newBuild.put("location", apk);
        newBuild.save();

        final Activity main = Shell.start(next).get();
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Version 1.1 (2) of TwoWay is now available. Tap Install to download the latest version."
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A one-element array lets the lambda keep the intent it found, since a lambda cannot
        // assign a local variable.
        final Intent[] install = new Intent[1];
        // The download completes asynchronously, so the install intent is polled for instead of
        // read once.
        Backend.waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(install[0].getData().toString().endsWith("2way-1.1.apk"));
        assertEquals(1, Backend.saved(newBuild, () -> newBuild.getInt("downloads") == 1).getInt("downloads"));
    }

    @Test
    public void signingOutClearsTheLocalTablesAndReturnsToLogIn() throws Exception {
        Activity main = Shell.mainScreen(Backend.DEMO_USER).get();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_sign_out));

        assertEquals("com.telnonix.mobile.android.ui.LoginActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The local tables must already be empty when sign-out returns, while the server logout is
        // awaited because it completes later.
        assertTrue(new FunctionDB(main).getAllFunctions("0").isEmpty());
        Backend.waitFor(() -> ParseUser.getCurrentUser() == null);
    }

    @Test
    public void drawerEntriesFollowTheUserTypeAndTier() throws Exception {
        Intent next = Shell.logIn(Backend.DEMO_USER);
        FunctionDB functions = new FunctionDB(org.robolectric.RuntimeEnvironment.getApplication());
        // Two extra functions are inserted after log-in but before the main screen starts. The
        // demo user's tier is gold, as LoginActivityTest checks, so the "gold" row must appear and
        // the "silver,bronze" row must not.
        functions.insertFunctions(new Functionality("131", "Gold extra", "ic_action_navigation_home", "FIELD-USER", "0", "gold"));
        functions.insertFunctions(new Functionality("132", "Silver extra", "ic_action_navigation_home", "FIELD-USER", "0", "silver,bronze"));
        List<String> gold = drawerEntries(Shell.start(next).get());
        assertTrue(gold.contains("Gold extra"));
        assertFalse(gold.contains("Silver extra"));
        // Logging out first makes the next log-in as the POS user start with no current user.
        ParseUser.logOut();

        Activity pos = Shell.mainScreen(Backend.POS_USER).get();
        // The POS user gets exactly these five entries in this order, and its first screen is the
        // POS fragment rather than home.
        assertEquals(Arrays.asList("Notifications", "POS", "Ticket Requests", "My POS", "My History"), drawerEntries(pos));
        assertEquals("POSFragment", content(pos).getClass().getSimpleName());
    }

    @Test
    public void anUnauthenticatedUserIsSentToLogIn() throws Exception {
        // Precondition: no user carries over from another test. Starting from the launcher must
        // then finish the activity at once and hand over to the log-in screen.
        assertNull(ParseUser.getCurrentUser());
        Activity main = Shell.start(Shell.launcherIntent()).get();
        assertTrue(main.isFinishing());
        assertEquals("com.telnonix.mobile.android.ui.LoginActivity",
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
