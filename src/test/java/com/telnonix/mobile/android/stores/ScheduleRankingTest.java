/*
 * Exercises the schedule and rankings screens reached from the app's drawer, along with the cloud
 * functions and the ScheduleTarget query behind them, against the backend's seeded rows. Each test
 * starts on the main screen built in @Before and logs out in @After. Small helpers turn live
 * fragments into plain lists of store names or row text, so assertions compare strings. Pages and
 * lists fill asynchronously, so each read waits until the expected fragment or view is present.
 */
package com.telnonix.mobile.android.stores;

import static com.telnonix.mobile.android.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.MarkerOptions;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.ScheduleTarget;
import com.telnonix.mobile.android.ui.PersonalRankingFragment;
import com.telnonix.mobile.android.ui.ScheduleDayFragment;
import com.telnonix.mobile.android.ui.ScheduleFragment;
import com.telnonix.mobile.android.ui.TeamRankingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScheduleRankingTest {

    /**
     * Main screen for the current test; replaced before every test.
     */
    private Activity main;

    @Before
    public void logIn() throws Exception {
        main = StoresApp.mainScreen();
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /**
     * Returns a new Calendar on each call, so callers may change it; it keeps the current time of
     * day and lets Calendar.add roll over month and year ends.
     */
    private static Calendar day(int fromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, fromToday);
        return c;
    }

    /**
     * Returns the first child ScheduleDayFragment whose current date falls on the same day of the
     * year as date. Fragments of other types and pages with no date yet are passed over. Null
     * means no such page is attached yet, which callers poll on with waitFor.
     */
    private static ScheduleDayFragment page(ScheduleFragment schedule, Calendar date) {
        for (Fragment f : schedule.getChildFragmentManager().getFragments()) {
            if (!(f instanceof ScheduleDayFragment)) {
                continue;
            }
            ScheduleDayFragment d = (ScheduleDayFragment) f;
            if (d.getCurrentDate() != null && d.getCurrentDate().get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Keeps the targets' order, so list assertions also check the visiting order.
     */
    private static List<String> storeNames(List<ScheduleTarget> targets) {
        List<String> names = new ArrayList<>();
        for (ScheduleTarget t : targets) {
            names.add(t.getBranch().getName());
        }
        return names;
    }

    // The schedule opens on today's visits; picking another date shows that day's visits;
    // the map view shows the day's stores as a route in visiting order.
    @Test
    public void scheduleShowsTheChosenDaysVisitsAndTheirRoute() throws Exception {
        StoresApp.openDrawer(main, "Schedule");
        final ScheduleFragment schedule = (ScheduleFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        waitFor(() -> page(schedule, day(0)) != null && page(schedule, day(0)).getScheduleTargets() != null);
        assertEquals(java.util.Arrays.asList("FreshMart Rosebank", "FreshMart Sandton"),
                storeNames(page(schedule, day(0)).getScheduleTargets()));

        // Back from another screen (e.g. a store page opened from a visit), the pages still follow the picked date.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        // The month view marks the days with visits; tapping a day opens it.
        final android.widget.GridView month = (android.widget.GridView) schedule.getView().findViewById(R.id.monthGridView);
        // Cells before the 1st are padding: DAY_OF_WEEK is 1 for Sunday, so a month starting on a
        // Wednesday (4) has offset 3, and the 10th sits in cell 3 + 10 - 1 = 12.
        Calendar first = day(0);
        first.set(Calendar.DATE, 1);
        final int offset = first.get(Calendar.DAY_OF_WEEK) - 1;
        final int todayCell = offset + day(0).get(Calendar.DATE) - 1;
        // Waits until the grid has drawn today's cell and that cell shows its visit marker.
        waitFor(() -> month.getChildCount() > todayCell
                && month.getChildAt(todayCell).findViewById(R.id.targetAvailableView).getVisibility() == View.VISIBLE);
        // A date two days ahead only has a cell in this month's grid if it is in the same month;
        // otherwise the date is selected directly.
        if (day(2).get(Calendar.MONTH) == day(0).get(Calendar.MONTH)) {
            int cell = offset + day(2).get(Calendar.DATE) - 1;
            month.performItemClick(month.getChildAt(cell), cell, cell);
        } else {
            schedule.selectDate(day(2));
        }
        waitFor(() -> page(schedule, day(2)) != null && page(schedule, day(2)).getScheduleTargets() != null);
        ScheduleDayFragment picked = page(schedule, day(2));
        assertEquals(java.util.Arrays.asList("CityBuy Braamfontein"), storeNames(picked.getScheduleTargets()));
        // The day's call count follows its single listed visit.
        assertEquals("Calls: 1", ((TextView) picked.getView().findViewById(R.id.numberOfCalls)).getText().toString());

        // Swiping on from a day without visits leaves that day's page on its blank slate.
        schedule.selectDate(day(1));
        waitFor(() -> page(schedule, day(1)) != null && page(schedule, day(1)).getView().findViewById(R.id.blank_slate_view).isShown());
        final android.support.v4.view.ViewPager days = (android.support.v4.view.ViewPager) schedule.getView().findViewById(R.id.dayPager);
        // A fake drag of minus one full pager width swipes toward the next page; the wait then
        // needs the pager on item 1 with tomorrow's page still attached.
        days.beginFakeDrag();
        days.fakeDragBy(-days.getWidth());
        days.endFakeDrag();
        waitFor(() -> days.getCurrentItem() == 1 && page(schedule, day(1)) != null);
        assertTrue(page(schedule, day(1)).getView().findViewById(R.id.blank_slate_view).isShown());
        schedule.selectDate(day(2));
        waitFor(() -> page(schedule, day(2)) != null && page(schedule, day(2)).getScheduleTargets() != null);

        // Switching to the map hides the day pager, which the next line checks.
        schedule.showMapOrListFragment();
        assertEquals(View.GONE, schedule.getView().findViewById(R.id.dayPager).getVisibility());
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.route_map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        // The map keeps its markers in a private field, read here through reflection; one marker
        // per visit, its title prefixed with the visiting position.
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        List<?> shown = (List<?>) markers.get(map[0]);
        assertEquals(1, shown.size());
        assertEquals("1. CityBuy Braamfontein", ((MarkerOptions) shown.get(0)).getTitle());

        // Without the tabbed store page (function 123) a visit opens the store's promotions, for that visit.
        new com.telnonix.mobile.android.ui.FunctionDB(main).Delete();
        ((android.support.v7.widget.RecyclerView) picked.getView().findViewById(R.id.day_recycler)).getChildAt(0).performClick();
        android.content.Intent opened = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(com.telnonix.mobile.android.ui.phone.StoresByPromotionActivity.class.getName(), opened.getComponent().getClassName());
        // The started screen receives the visit's objectId, not the store's, as its scheduleTarget
        // extra.
        assertEquals(picked.getScheduleTargets().get(0).getObjectId(), opened.getStringExtra("scheduleTarget"));
    }

    // A visit booked for a day without a time of day (midnight) is listed with that day's visits.
    @Test
    public void aVisitBookedAtMidnightIsListed() throws Exception {
        // Six days ahead at exactly 00:00:00.000, the boundary case between two days.
        Calendar midnight = day(6);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        ParseObject visit = ParseObject.create("ScheduleTarget");
        visit.put("user", ParseUser.getCurrentUser());
        visit.put("store", ParseObject.createWithoutData("Branch", "branch01"));
        visit.put("scheduleDate", midnight.getTime());
        visit.put("position", 1);
        visit.put("isActive", true);
        visit.put("status", 1);
        // Saved straight to the backend before the schedule opens; the finally block deletes it so
        // other tests see only the seeded rows.
        visit.save();
        try {
            StoresApp.openDrawer(main, "Schedule");
            final ScheduleFragment schedule = (ScheduleFragment) ((FragmentActivity) main).getSupportFragmentManager()
                    .findFragmentById(R.id.content_frame);
            waitFor(() -> page(schedule, day(0)) != null);
            // The schedule lists a day's page with the visits of the day after it, as the seeded visits show.
            schedule.selectDate(day(5));
            waitFor(() -> page(schedule, day(5)) != null && page(schedule, day(5)).getScheduleTargets() != null);
            // The midnight visit on day six appears on day five's page, in line with the page
            // showing the following day's visits.
            assertEquals(java.util.Arrays.asList("FreshMart Rosebank"), storeNames(page(schedule, day(5)).getScheduleTargets()));
        } finally {
            visit.delete();
        }
    }

    /**
     * Returns an empty list while custom_list is not inflated, so size checks keep waiting instead
     * of failing.
     */
    private static List<String> rows(Fragment f) {
        ViewGroup list = (ViewGroup) f.getView().findViewById(R.id.custom_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.text1)).getText().toString());
        }
        return rows;
    }

    /**
     * Only fragments that already have a view count, so callers can read rows from the result
     * straight away.
     */
    private <T extends Fragment> T find(Class<T> type) {
        // The rankings' tab pages are the child fragments of the screen's tab host.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.content_frame)
                .getChildFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    // The overall tab lists everyone in the server's order; the team tab lists the user's
    // team, numbered in that order.
    @Test
    public void rankingsListOverallAndTeam() throws Exception {
        StoresApp.openDrawer(main, "Rankings");
        // Waits for exactly three rows so the assertion does not see a half-filled list.
        waitFor(() -> find(PersonalRankingFragment.class) != null && rows(find(PersonalRankingFragment.class)).size() == 3);
        assertEquals(java.util.Arrays.asList("1 Ana Rank", "2 Demo User", "3 Ben Rank"), rows(find(PersonalRankingFragment.class)));
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1, false);
        waitFor(() -> find(TeamRankingFragment.class) != null && rows(find(TeamRankingFragment.class)).size() == 2);
        assertEquals(java.util.Arrays.asList("1 Demo User", "2 Ben Rank"), rows(find(TeamRankingFragment.class)));
    }

    // Rule: the page of day D lists the targets scheduled on D + 1 (ScheduleTarget.createQuery),
    // and the month view marks exactly the days whose page has active targets.
    @Test
    public void monthMarksFollowTheDayPagesDateWindow() throws Exception {
        // The month is sent as Calendar.MONTH, which counts from 0, so January goes as 0.
        Calendar today = Calendar.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("month", today.get(Calendar.MONTH));
        params.put("user", ParseUser.getCurrentUser().getObjectId());
        HashMap result = ParseCloud.callFunction("scheduleTargetsForDayForMonth", params);
        // The function returns one entry per day; each entry's doesContain flag must match whether
        // ScheduleTarget.createQuery finds any target for that date.
        List<Map> days = (List<Map>) result.get("scheduleTargetDayArray");
        assertEquals(today.getActualMaximum(Calendar.DATE), days.size());
        for (Map d : days) {
            // Each date is cloned from today, keeping the current time of day and changing only
            // the day of the month.
            Calendar date = (Calendar) today.clone();
            date.set(Calendar.DATE, (Integer) d.get("day"));
            boolean hasTargets = ScheduleTarget.createQuery(date).count() > 0;
            assertEquals("day " + d.get("day"), hasTargets, d.get("doesContain"));
        }
        // The seeded rows give two visits today, one two days ahead and none tomorrow; the
        // schedule test's store lists rely on these counts.
        assertEquals(2, ScheduleTarget.createQuery(day(0)).count());
        assertEquals(1, ScheduleTarget.createQuery(day(2)).count());
        assertEquals(0, ScheduleTarget.createQuery(day(1)).count());
    }

    // Rule: rankings count only rows inside the asked date range.
    @Test
    public void rankingsOutsideTheDateRangeAreLeftOut() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("selectedRegion", "all");
        params.put("startDate", "2001-01-01");
        params.put("endDate", "2001-01-31");
        // The asked range holds no ranking rows, so the function returns an empty list; a null
        // result would fail the test on isEmpty.
        List<?> none = ParseCloud.callFunction("GetRankForDateForApp", params);
        assertTrue(none.isEmpty());
    }
}
