/*
 * Drives the store page's check-in button through one full check-in and check-out against the
 * backend, then reads the saved Checkin and Checkout rows and the linked ScheduleTarget back with
 * ParseQuery to confirm each step was stored. The test logs in, clears earlier visits for
 * branch03, and opens the page for a scheduled visit. Loading and saving finish asynchronously, so
 * every view or dialog read is guarded by waitFor.
 */
package com.telnonix.mobile.android.stores;

import static com.telnonix.mobile.android.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.phone.StoreTabPageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CheckInTest {

    /**
     * Runs after every test, failed ones included, so a session left by this test cannot leak into
     * the next one.
     */
    @After
    public void logOut() {
        ParseUser.logOut();
    }

    // Checking in from a schedule visit saves a Checkin at the store, marks the schedule
    // target and turns the button into check-out; checking out then saves a Checkout.
    @Test
    public void checkInSavesCheckinAndMarksTheScheduleTarget() throws Exception {
        StoresSession.logIn(RuntimeEnvironment.getApplication(), "115");
        // Removing every Checkin and Checkout for branch03 first means the newest row found later
        // can only come from this run, and the page starts in the check-in state.
        for (String visits : new String[]{"Checkin", "Checkout"}) {
            ParseObject.deleteAll(ParseQuery.getQuery(visits)
                    .whereEqualTo("branch", ParseObject.createWithoutData(Branch.class, "branch03")).find());
        }
        // The scheduleTarget extra ties the visit to storesTarget03; the ScheduleTarget assertions
        // below read that same object back.
        final StoreTabPageActivity a = Robolectric.buildActivity(StoreTabPageActivity.class,
                StorePageTest.storeIntent("branch03").putExtra("scheduleTarget", "storesTarget03")).setup().get();
        // The content view turns visible only once the store has loaded, so clicking the menu item
        // earlier would act on an unloaded page.
        waitFor(() -> a.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.menu_item1).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Opened for a scheduled visit, the dialog hides the check-in type chooser, so Yes is
        // accepted without picking an option.
        assertEquals(View.GONE, dialog.findViewById(R.id.checking_type).getVisibility());
        dialog.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> !dialog.isShowing());

        // Ordering by createdAt descending picks the row saved by the Yes click above.
        ParseObject checkin = ParseQuery.getQuery("Checkin")
                .whereEqualTo("branch", ParseObject.createWithoutData(Branch.class, "branch03"))
                .orderByDescending("createdAt").getFirst();
        assertEquals(ParseUser.getCurrentUser().getObjectId(), checkin.getParseUser("createdBy").getObjectId());
        ParseObject target = ParseQuery.getQuery("ScheduleTarget").get("storesTarget03");
        assertEquals(checkin.getObjectId(), target.getParseObject("checkIn").getObjectId());
        // The button label changes only after the save completes, so it is polled rather than read
        // once.
        waitFor(() -> a.getString(R.string.check_out).equals(
                ((com.github.clans.fab.FloatingActionButton) a.findViewById(R.id.menu_item1)).getLabelText()));
        assertFalse(dialog.isShowing());

        a.findViewById(R.id.menu_item1).performClick();
        // getLatestDialog keeps returning the closed check-in dialog until a new one is shown, so
        // the wait compares by reference.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        final Dialog checkOut = ShadowDialog.getLatestDialog();
        checkOut.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> !checkOut.isShowing());
        ParseObject checkout = ParseQuery.getQuery("Checkout")
                .whereEqualTo("branch", ParseObject.createWithoutData(Branch.class, "branch03"))
                .orderByDescending("createdAt").getFirst();
        // The same ScheduleTarget now points its checkOut field at the new Checkout row, next to
        // the checkIn set earlier.
        assertEquals(checkout.getObjectId(),
                ParseQuery.getQuery("ScheduleTarget").get("storesTarget03").getParseObject("checkOut").getObjectId());
        waitFor(() -> a.getString(R.string.check_in).equals(
                ((com.github.clans.fab.FloatingActionButton) a.findViewById(R.id.menu_item1)).getLabelText()));
    }
}
