/*
 * Tests the store page StoreTabPageActivity: its overview counters and activity feed,
 * pull-to-refresh, the notes, documents and staff tabs, check-in validation and the survey
 * shortcut. Every test logs in in @Before and opens a page through open, which waits until the
 * overview counters have loaded. Screens the page starts for a result are built from the recorded
 * intent by runForResult, driven by an Act callback, and their result code is handed back to the
 * page. Data each test writes to the backend is counted or read back through ParseQuery.
 */
package com.telnonix.mobile.android.stores;

import static com.telnonix.mobile.android.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.phone.StoreTabPageActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.StoreSurveyActivity;
import com.telnonix.mobile.android.ui.phone.NotesDetailActivity;
import com.telnonix.mobile.android.ui.phone.StaffDetailsActivity;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StorePageTest {

    /**
     * Controller of the page opened most recently; each call to open replaces it.
     */
    private ActivityController<StoreTabPageActivity> page;

    @Before
    public void logIn() throws Exception {
        StoresSession.logIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Builds a twoway:branch/<id> data URI, e.g. twoway:branch/branch01 for branch01;
     * Branch.getBranchId reads the id back, and CheckInTest reuses this intent.
     */
    static Intent storeIntent(String branchId) {
        return new Intent(RuntimeEnvironment.getApplication(), StoreTabPageActivity.class)
                .setData(new Uri.Builder().scheme("twoway").path("branch/" + branchId).build());
    }

    private StoreTabPageActivity open(String branchId) throws Exception {
        return open(storeIntent(branchId));
    }

    private StoreTabPageActivity open(Intent intent) throws Exception {
        page = Robolectric.buildActivity(StoreTabPageActivity.class, intent).setup();
        final StoreTabPageActivity a = page.get();
        // A non-empty notes counter shows the overview counters have arrived, so callers can read
        // them at once.
        waitFor(() -> a.findViewById(R.id.content).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.Notes_text_view) != null
                && ((TextView) a.findViewById(R.id.Notes_text_view)).length() > 0);
        return a;
    }

    // The store page opens on the overview: counters and the activity feed from the server.
    @Test
    public void storePageShowsOverviewCountersAndActivity() throws Exception {
        final StoreTabPageActivity a = open("branch01");
        assertEquals("2", ((TextView) a.findViewById(R.id.Notes_text_view)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.Document_text_view)).getText().toString());
        assertEquals("1", ((TextView) a.findViewById(R.id.Staff_text_view)).getText().toString());
        assertEquals("FreshMart Rosebank", ((TextView) a.findViewById(R.id.branch_name)).getText().toString());
        // The activity feed fills separately from the counters, so it is waited for on its own.
        waitFor(() -> ((ListView) a.findViewById(R.id.listActivities)).getCount() == 4);
        assertEquals(6, ((TabLayout) a.findViewById(R.id.tabHost)).getTabCount());
    }

    // Pulling down on the overview of a store with no activity reloads it and shows the blank state again.
    @Test
    public void pullToRefreshOnAStoreWithoutActivity() throws Exception {
        final StoreTabPageActivity a = open("branch04");
        final View blank = a.findViewById(R.id.blank_slate_view);
        waitFor(() -> blank.getVisibility() == View.VISIBLE);
        // Hiding the blank slate first makes the next wait prove the refresh showed it again,
        // instead of passing on the state it already had.
        blank.setVisibility(View.GONE);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) a.findViewById(R.id.swipe_to_refresh_layout);
        // A pull ends in the layout's refresh listener (its spinner animation does not run here).
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        waitFor(() -> blank.getVisibility() == View.VISIBLE);
    }

    // A visit's store page loads even when the visit it was opened for is gone from the server.
    @Test
    public void aStorePageOpenedForARemovedVisitStillLoads() throws Exception {
        // removedVisit names a visit that is not on the server; the counters must load all the
        // same.
        final StoreTabPageActivity a = open(storeIntent("branch01").putExtra("scheduleTarget", "removedVisit"));
        assertEquals("2", text(a, R.id.Notes_text_view));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits a fixed time by polling until the clock passes the end, e.g. settle(1500) returns once
     * 1.5 seconds have gone by; used where there is no view state to wait on.
     */
    private static void settle(long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the screen the store page started for a result, lets act work on it, hands the result back. */
    private <T extends Activity> void runForResult(StoreTabPageActivity a, Class<T> screen, Act<T> act) throws Exception {
        // Takes the next start-for-result the page recorded and checks it targets the expected
        // screen before building it.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        final T child = Robolectric.buildActivity(screen, started.intent).setup().get();
        // Gives the child screen time to load before act works on its views.
        settle(1500);
        act.on(child);
        // The child must finish on its own after act, as after a save or delete.
        waitFor(child::isFinishing);
        // Only the child's result code is passed back; the data intent is empty.
        shadowOf(a).receiveResult(started.intent, shadowOf(child).getResultCode(), new Intent());
    }

    /**
     * Lets lambdas passed to runForResult throw checked exceptions.
     */
    interface Act<T> {
        void on(T activity) throws Exception;
    }

    /**
     * Waits until the tab's list is inflated, since it exists only after the tab is shown.
     */
    private static ListView tabList(Activity a, int id) throws Exception {
        waitFor(() -> a.findViewById(id) != null);
        return (ListView) a.findViewById(id);
    }

    // A note created, edited and removed through the note screen shows in the notes tab and
    // in the overview's note count.
    @Test
    public void notesAreCreatedEditedAndRemoved() throws Exception {
        final StoreTabPageActivity a = open("branch02");
        // branch02 starts with no notes, so the counts below stay exact.
        assertEquals("0", text(a, R.id.Notes_text_view));
        a.findViewById(R.id.menu_item5).performClick();
        runForResult(a, NotesDetailActivity.class, n -> {
            ((EditText) n.findViewById(R.id.txtDescription)).setText("Promo stand moved to aisle 3");
            n.findViewById(R.id.btnSave).performClick();
        });
        // The click on container2 shows the tab holding notesList, which tabList then waits for.
        a.findViewById(R.id.container2).performClick();
        final ListView notes = tabList(a, R.id.notesList);
        waitFor(() -> notes.getCount() == 1);
        notes.performItemClick(notes.getChildAt(0), 0, 0);
        runForResult(a, NotesDetailActivity.class, n -> {
            n.findViewById(R.id.btnEdit).performClick();
            ((EditText) n.findViewById(R.id.txtDescription)).setText("Promo stand moved to aisle 4");
            n.findViewById(R.id.btnSave).performClick();
        });
        // getView with a null convert view builds a fresh row from the adapter, so the edited text
        // is read from the data and not from a stale child view.
        waitFor(() -> notes.getCount() == 1 && "Promo stand moved to aisle 4".equals(
                ((TextView) notes.getAdapter().getView(0, null, notes).findViewById(R.id.title)).getText().toString()));
        // A freshly opened page reloads the counter from the server, proving the note was saved
        // there.
        final StoreTabPageActivity b = open("branch02");
        assertEquals("1", text(b, R.id.Notes_text_view));
        b.findViewById(R.id.container2).performClick();
        final ListView notesAgain = tabList(b, R.id.notesList);
        waitFor(() -> notesAgain.getCount() == 1);
        notesAgain.performItemClick(notesAgain.getChildAt(0), 0, 0);
        runForResult(b, NotesDetailActivity.class, n -> {
            n.findViewById(R.id.btnEdit).performClick();
            // Deleting needs edit mode first, then the positive button of the confirmation dialog.
            n.findViewById(R.id.btnDelete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        });
        // A third fresh page shows the count back at zero after the delete.
        assertEquals("0", text(open("branch02"), R.id.Notes_text_view));
    }

    // A note that opens with a word longer than the list's limit is cut at the limit in the list.
    @Test
    public void aNoteOpeningWithAVeryLongWordIsCutInTheList() throws Exception {
        // A single word longer than 50 characters, so the list must cut inside it.
        final String reference = "REF40063813339314006381333931400638133393140063813339314006381333931";
        final StoreTabPageActivity a = open("branch03");
        a.findViewById(R.id.menu_item5).performClick();
        runForResult(a, NotesDetailActivity.class, n -> {
            ((EditText) n.findViewById(R.id.txtDescription)).setText(reference + " recount the stand");
            n.findViewById(R.id.btnSave).performClick();
        });
        a.findViewById(R.id.container2).performClick();
        final ListView notes = tabList(a, R.id.notesList);
        waitFor(() -> notes.getCount() == 1);
        // The list title keeps the first 50 characters and appends "...".
        assertEquals(reference.substring(0, 50) + "...",
                ((TextView) notes.getAdapter().getView(0, null, notes).findViewById(R.id.title)).getText().toString());
    }

    // The documents tab lists the store's documents; a staff member added through the
    // staff screen is saved at the store and listed in the staff tab.
    @Test
    public void documentsAndStaffTabs() throws Exception {
        final StoreTabPageActivity a = open("branch01");
        // Tabs are chosen by index: 4 for documents and 5 for staff.
        a.onItemClick(4);
        waitFor(() -> a.findViewById(R.id.documentList) != null && ((ListView) a.findViewById(R.id.documentList)).getCount() == 1);
        a.findViewById(R.id.menu_item4).performClick();
        runForResult(a, StaffDetailsActivity.class, s -> {
            ((EditText) s.findViewById(R.id.staff_first_name)).setText("Sipho");
            ((EditText) s.findViewById(R.id.staff_last_name)).setText("Dlamini");
            ((EditText) s.findViewById(R.id.staff_role)).setText("Merchandiser");
            s.findViewById(R.id.staff_save).performClick();
        });
        ParseQuery<ParseObject> added = ParseQuery.getQuery("Staff").whereEqualTo("firstName", "Sipho")
                .whereEqualTo("branch", ParseObject.createWithoutData(Branch.class, "branch01")).whereNotEqualTo("isDeleted", true);
        ParseObject sipho = added.getFirst();
        assertEquals("Merchandiser", sipho.getString("role"));
        a.onItemClick(5);
        // Two rows: the seeded staff member plus the one just added.
        waitFor(() -> a.findViewById(R.id.staffList) != null && ((ListView) a.findViewById(R.id.staffList)).getCount() == 2);
        // Cleanup marks the row deleted instead of removing it, which keeps the staff tab count at
        // two for the next run.
        sipho.put("isDeleted", true);
        sipho.save();
    }

    // A staff member removed elsewhere opens read-only, so it cannot be saved again as a new one.
    @Test
    public void aStaffMemberThatNoLongerLoadsCannotBeSavedAsANewOne() throws Exception {
        ParseObject thandi = ParseObject.create("Staff");
        thandi.put("firstName", "Thandi");
        thandi.put("branch", ParseObject.createWithoutData(Branch.class, "branch04"));
        thandi.save();
        final StoreTabPageActivity a = open("branch04");
        a.onItemClick(5);
        final ListView staff = tabList(a, R.id.staffList);
        waitFor(() -> staff.getCount() == 1);
        // The row is removed from the server after the list shows it, so the click opens a staff
        // member that no longer loads.
        thandi.delete();
        staff.performItemClick(staff.getChildAt(0), 0, 0);
        final StaffDetailsActivity s = Robolectric.buildActivity(StaffDetailsActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        waitFor(() -> s.findViewById(R.id.staff_container).getVisibility() == View.VISIBLE);
        // With the save button hidden, the details cannot be saved again as a new staff member.
        assertEquals(View.GONE, s.findViewById(R.id.staff_save).getVisibility());
    }

    // With the check-in options feature, Yes without an option shows the dialog's error and
    // saves nothing.
    @Test
    public void checkInWithoutChosenOptionShowsErrorAndSavesNothing() throws Exception {
        ParseQuery<ParseObject> checkins = ParseQuery.getQuery("Checkin")
                .whereEqualTo("branch", ParseObject.createWithoutData(Branch.class, "branch02"));
        // Clearing earlier check-ins keeps the page in the check-in state, so the button opens the
        // check-in dialog.
        ParseObject.deleteAll(checkins.find());
        final StoreTabPageActivity a = open("branch02");
        // Counted after the page opened, so anything the Yes click saves would raise the count.
        int before = checkins.count();
        a.findViewById(R.id.menu_item1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without a scheduleTarget extra the type chooser is shown and an option is required.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.checking_type).getVisibility());
        dialog.findViewById(R.id.btn_yes).performClick();
        // Nothing on screen signals that no save happened, so a fixed pause gives any save time to
        // land before counting.
        settle(500);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txtErrorMessage).getVisibility());
        assertTrue(dialog.isShowing());
        assertEquals(before, checkins.count());
    }

    // The survey shortcut opens the store's surveys.
    @Test
    public void surveyShortcutOpensTheStoresSurveys() throws Exception {
        StoreTabPageActivity a = open("branch01");
        a.findViewById(R.id.menu_item3).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(StoreSurveyActivity.class.getName(), started.getComponent().getClassName());
        // The survey screen receives the same branch URI as the store page.
        assertEquals("branch01", Branch.getBranchId(started.getData()));
    }
}
