/*
 * Two Robolectric tests of branch02's surveys. Each one opens a store by setting the branch's
 * Parse URI as the intent data, waits until the row shows "5 / 5 questions done", and then checks
 * that the "Store Standards" row is there. The second test also taps that row and checks the
 * recorded start of ScorecardCategoryPagerActivity for the branch and scorecard ids. Each test
 * logs in through the log-in screen first and logs out through Parse afterwards.
 */
package com.telnonix.mobile.android.surveys;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.ui.StoreSurveyActivity;
import com.telnonix.mobile.android.ui.phone.ScorecardCategoryPagerActivity;
import com.telnonix.mobile.android.ui.phone.StoreTabPageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.telnonix.mobile.android.surveys.Screens.STANDARDS;
import static com.telnonix.mobile.android.surveys.Screens.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store page's surveys, in its Surveys tab and on their own screen (the store page's
 * survey shortcut starts StoreSurveyActivity with the store as its data).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreSurveysTest {

    @Before
    public void logIn() throws Exception {
        // The main-screen intent that comes back is not needed here; only the session and the
        // filled local tables matter.
        Screens.logIn();
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    // The store page's Surveys tab lists the store's surveys with their progress.
    @Test
    public void storePageSurveysTabListsTheStoresSurveys() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreTabPageActivity.class)
                .setData(Screens.branchUri("branch02"));
        final StoreTabPageActivity page = Robolectric.buildActivity(StoreTabPageActivity.class, intent).setup().get();
        // Tab selection only works once the store's content is shown.
        Backend.waitFor(() -> page.findViewById(R.id.content).getVisibility() == View.VISIBLE);
        // Position 2 is the Surveys tab.
        page.onItemClick(2);
        // survey_list is null until the tab's page is built, so it is checked first. The progress
        // text comes later than the names, so waiting for it means the list is fully filled.
        Backend.waitFor(() -> page.findViewById(R.id.survey_list) != null
                && shows(page.findViewById(R.id.survey_list), "5 / 5 questions done"));
        assertTrue(shows(page.findViewById(R.id.survey_list), "Store Standards"));
    }

    // The store page's survey shortcut opens these surveys on their own screen.
    @Test
    public void storeSurveysListTheStoresScorecardsAndOpenOne() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreSurveyActivity.class)
                .setData(Screens.branchUri("branch02"));
        StoreSurveyActivity activity = Robolectric.buildActivity(StoreSurveyActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.survey_list);
        Backend.waitFor(() -> list.getAdapter() != null && shows(list, "5 / 5 questions done"));
        // branch02 carries exactly one scorecard.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shows(list, "Store Standards"));

        // Under Robolectric the click records the activity start instead of performing it, and
        // getNextStartedActivity below takes that recorded start.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScorecardCategoryPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("branch02", next.getStringExtra("branchId"));
        assertEquals(STANDARDS, next.getStringExtra("scorecardId"));
    }
}
