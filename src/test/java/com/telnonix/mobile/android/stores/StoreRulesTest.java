/*
 * Robolectric tests of two store rules run against the demo backend: how the getBranchActivity
 * cloud function pages a branch's activity feed, and how the spinner position picked in the
 * check-in dialog becomes the saved Checkin's checkinType. Each test runs between a StoresSession
 * log-in, which also fills the local tables, and a Parse log-out. The check-in test deletes
 * branch02's Checkin rows before it starts and deletes the row it made at the end, so its query
 * can only find that one fresh row.
 */
package com.telnonix.mobile.android.stores;

import static com.telnonix.mobile.android.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Spinner;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.phone.StoreTabPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StoreRulesTest {

    @Before
    public void logIn() throws Exception {
        // No function codes are passed, so every functionality row is copied locally and the
        // check-in options feature stays on.
        StoresSession.logIn(RuntimeEnvironment.getApplication());
    }

    @After
    public void logOut() {
        // Logging out after each test means the next test's log-in builds its session from
        // scratch.
        ParseUser.logOut();
    }

    // The overview's activity feed comes newest first in pages of 10; a page past the end is
    // empty, which ends the paging.
    @Test
    public void branchActivityPagesNewestFirstAndEndsEmpty() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("branchId", "branch01");
        params.put("skip", 0);
        List<Map> page = ParseCloud.callFunction("getBranchActivity", params);
        // The first page must hold at least the 4 rows the demo data gives branch01 and no more
        // than the page size of 10.
        assertTrue(page.size() >= 4 && page.size() <= 10);
        for (int i = 1; i < page.size(); i++) {
            // Each entry may be no later than the one before it, so equal timestamps pass. For
            // example, i = 1 compares entry 1 against entry 0.
            assertTrue(!((Date) page.get(i).get("TimeStamp")).after((Date) page.get(i - 1).get("TimeStamp")));
        }
        // A skip of 1000 lies well past the demo rows, so the call must return an empty list,
        // which is the signal that paging has ended.
        params.put("skip", 1000);
        assertTrue(((List<?>) ParseCloud.callFunction("getBranchActivity", params)).isEmpty());
    }

    // With the check-in options feature, the chosen option's position is saved as the check-in
    // type.
    @Test
    public void chosenCheckInOptionIsSavedAsTheCheckinType() throws Exception {
        // Any check-in left on branch02 would make getFirst below ambiguous.
        ParseObject.deleteAll(ParseQuery.getQuery("Checkin")
                .whereEqualTo("branch", ParseObject.createWithoutData(Branch.class, "branch02")).find());
        final StoreTabPageActivity a = Robolectric.buildActivity(StoreTabPageActivity.class,
                StorePageTest.storeIntent("branch02")).setup().get();
        // The check-in menu item is only tapped once the store's content is visible.
        waitFor(() -> a.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.menu_item1).performClick();
        // The check-in dialog opens asynchronously, so the test proceeds only after it exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.checking_type)).setSelection(2);
        // Position 2 was chosen just before this confirm tap.
        dialog.findViewById(R.id.btn_yes).performClick();
        waitFor(() -> !dialog.isShowing());
        ParseObject checkin = ParseQuery.getQuery("Checkin")
                .whereEqualTo("branch", ParseObject.createWithoutData(Branch.class, "branch02")).getFirst();
        // The position is stored as the string "2", not as the option's label.
        assertEquals("2", checkin.getString("checkinType"));
        // Deleting the row leaves branch02 with no check-ins for the next run.
        checkin.delete();
    }
}
