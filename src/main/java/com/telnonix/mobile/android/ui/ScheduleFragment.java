/*
 * Builds the schedule screen from a month grid, a route fragment in the map frame and a three-page
 * day pager, and keeps them on the same date. The month grid reports taps through selectDate,
 * which re-dates all three day pages around the chosen day, queries their targets and sends the
 * centre page's result to the route fragment. Swiping the pager to an edge page rotates the pages'
 * dates and lists and snaps back to the centre, so three fragments stand in for an endless run of
 * days. The pager is built only after the location client has connected or failed, so each day
 * page starts with the last known location when there is one.
 */
package com.telnonix.mobile.android.ui;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.ScheduleTarget;
import com.telnonix.mobile.android.util.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ScheduleFragment extends BaseFragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ScheduleDayFragment.ListScheduleDayAdapter.OnGetLocation, ScheduleMonthFragment.ScheduleMonthListener {
    private static final String TAG = LogUtils.makeLogTag(ScheduleFragment.class);

    /**
     * Built in onActivityCreated, connected in onStart and disconnected in onStop; getLocation
     * also disconnects it once a location has been read.
     */
    protected GoogleApiClient mGoogleApiClient;
    private View mapFrameView;
    private Location location;
    /**
     * True while the pager is hidden; it is flipped only by showMapOrListFragment.
     */
    private boolean mIsMapShowing;
    private Menu menu;

    private ViewPager dayViewPager;
    private RouteScheduleFragment routeScheduleFragment;
    /**
     * Once built it holds three pages: index 0 is the previous day, 1 the shown day and 2 the next
     * day. It stays null until initDayPager runs.
     */
    private ArrayList<ScheduleDayFragment> dayFragments;

    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_schedule_fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the date item to today whenever the fragment resumes, if a menu has been handed
        // in.
        updateMenuTitles(null);
    }

    /**
     * Copies only year, month and day onto a fresh calendar and formats it as day and full month
     * name in UK English, e.g. 5 March gives "05 March"; a null date gives today's title.
     */
    private String getDateTitle(Calendar newDate) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM", Locale.UK);
        if (newDate != null) {
            calendar.set(Calendar.YEAR, newDate.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, newDate.get(Calendar.MONTH));
            calendar.set(Calendar.DATE, newDate.get(Calendar.DATE));
        }
        return dateFormat.format(calendar.getTime());
    }

    public boolean isMapShowing() {
        return mIsMapShowing;
    }

    /**
     * Does nothing until setMenu has supplied a menu; that menu must contain the action_date item.
     */
    public void updateMenuTitles(Calendar newDate) {
        if (menu != null) {
            MenuItem menuItem = menu.findItem(R.id.action_date);
            menuItem.setTitle(getDateTitle(newDate));
        }
    }

    /**
     * Replaces whatever occupies the map frame; commitAllowingStateLoss lets this run even after
     * the state has been saved, at the cost of the change being lost on restore.
     */
    private void openFragment(BaseFragment baseFragment) {
        if (baseFragment != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.map_frame, baseFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The client is built here so that it exists before onStart calls connect; connection
        // results arrive through this fragment's callbacks.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // The child fragments are added here; the month grid starts on today's month, is marked as
        // the centre page and reports taps back to this fragment.
        if (getView() != null) {
            dayViewPager = (ViewPager) getView().findViewById(R.id.dayPager);
            mapFrameView = getView().findViewById(R.id.map_frame);
            routeScheduleFragment = new RouteScheduleFragment();
            openFragment(routeScheduleFragment);
            ScheduleMonthFragment monthFragment = new ScheduleMonthFragment();
            monthFragment.setCurrentMonth(Calendar.getInstance());
            monthFragment.setIsCenterPage(true);
            monthFragment.setmCallback(this);
            getChildFragmentManager().beginTransaction().replace(R.id.month_frame, monthFragment).commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_schedule, container, false);

        // Views are looked up here as well, so the pager exists before any connection callback
        // reaches it.
        dayViewPager = (ViewPager) root.findViewById(R.id.dayPager);
        mapFrameView = root.findViewById(R.id.map_frame);

        updateMenuTitles(null);

        return root;
    }

    private void initDayPager() {
        dayFragments = new ArrayList<>();
        // A limit of two keeps both neighbours of the centre page alive, so all three fragments
        // stay attached while paging.
        dayViewPager.setOffscreenPageLimit(2);
        for (int i = 0; i < 3; i++) {
            Calendar currentDate = Calendar.getInstance();
            // i - 1 gives offsets -1, 0 and +1, i.e. yesterday, today and tomorrow.
            currentDate.add(Calendar.DATE, i - 1);
            ScheduleDayFragment scheduleDayFragment = new ScheduleDayFragment();
            scheduleDayFragment.setCurrentDate(currentDate);
            scheduleDayFragment.setCurrentLocation(location);
            dayFragments.add(scheduleDayFragment);
        }
        // The adapter also listens to page changes, which is how a finished swipe reaches
        // swapDayPages.
        EndlessDayPagerAdapter adapter = new EndlessDayPagerAdapter(getChildFragmentManager(), dayFragments, dayViewPager);
        dayViewPager.addOnPageChangeListener(adapter);
        dayViewPager.setAdapter(adapter);
        // Starts on the centre page without animation, so a swipe either way has a page to land
        // on.
        dayViewPager.setCurrentItem(1, false);
    }

    @Override
    public void resizeHeight(GridView monthView, Calendar month) {

    }

    /**
     * Toggles only the pager and the floating menu button; the map frame itself is not touched
     * here.
     */
    public void showMapOrListFragment() {
        if (!isMapShowing()) {
            mIsMapShowing = true;
            dayViewPager.setVisibility(View.GONE);
            getFloatingMenu().hideMenuButton(true);
        } else {
            mIsMapShowing = false;
            dayViewPager.setVisibility(View.VISIBLE);
            getFloatingMenu().showMenuButton(true);
        }
    }

    /**
     * Always false, and resizeHeight and setHasCompletedDraw are empty, so the centre month grid
     * calls both each time it draws its last cell.
     */
    @Override
    public boolean hasCompletedDraw() {
        return false;
    }

    @Override
    public void setHasCompletedDraw(boolean complete, Calendar month) {

    }

    /**
     * Reached from taps on the month grid and from the first load after the location client
     * connects or fails.
     */
    @Override
    public void selectDate(Calendar selectedDate) {
        updateSelectedDay(selectedDate);
        updateMenuTitles(selectedDate);
    }

    /**
     * Sets the three pages to the day before, the selected day and the day after; a null date
     * means today. Only the centre page's query result is passed to the route fragment. Nothing
     * is done until the fragment list exists, which is once the pager has been built.
     */
    private void updateSelectedDay(Calendar selectedDate) {
        if (dayFragments == null) return;
        for (int i = 0; i < dayFragments.size(); i++) {
            final int counter = i;
            Calendar tempDate = Calendar.getInstance();
            if (selectedDate != null) tempDate.setTime(selectedDate.getTime());
            // Month edges are handled by hand: on the 1st the previous page becomes the last day
            // of the previous month, e.g. 1 March gives 28 February in a non-leap year; in January
            // the month becomes -1, which the lenient Calendar rolls into December of the year
            // before.
            if (tempDate.get(Calendar.DATE) == 1 && i == 0) {
                tempDate.set(Calendar.MONTH, tempDate.get(Calendar.MONTH) - 1);
                tempDate.set(Calendar.DATE, tempDate.getActualMaximum(Calendar.DATE));
            } else if (tempDate.get(Calendar.DATE) == tempDate.getActualMaximum(Calendar.DATE) && i == 2) {
                tempDate.set(Calendar.MONTH, tempDate.get(Calendar.MONTH) + 1);
                tempDate.set(Calendar.DATE, 1);
            } else {
                // Every other case is a plain offset of -1, 0 or +1 day from the selected date.
                tempDate.add(Calendar.DATE, i - 1);
            }
            ScheduleDayFragment selectedDayPage = dayFragments.get(i);
            selectedDayPage.setCurrentDate(tempDate);
            selectedDayPage.setCurrentLocation(location);
            selectedDayPage.queryScheduleTarget(new FindCallback<ScheduleTarget>() {
                @Override
                public void done(List<ScheduleTarget> objects, ParseException e) {
                    if (e != null) {
                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    } else {
                        if (routeScheduleFragment != null && counter == 1) {
                            routeScheduleFragment.setScheduleTargets((ArrayList) objects);
                        }
                    }
                }
            });
        }
        // Animates back to the centre page, which now shows the selected day.
        dayViewPager.setCurrentItem(1, true);
    }

    /**
     * The first location is read here, before the pager is built, so each day page is created with
     * it. getLocation then disconnects the client, so every onStart connects again: the pager is
     * built once per view (a rebuilt adapter would re-attach the old pages by tag).
     */
    @Override
    public void onConnected(Bundle bundle) {
        location = getLocation();
        if (dayViewPager.getAdapter() == null) {
            initDayPager();
            selectDate(Calendar.getInstance());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // If the location client can't connect, the pager is still built once, with a null
        // location on every page.
        if (dayViewPager.getAdapter() == null) {
            initDayPager();
            selectDate(Calendar.getInstance());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connecting on every start is needed because getLocation disconnects as soon as it has
        // read a location.
        mGoogleApiClient.connect();

    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    /**
     * Returns the last known fused location, or null when Play services is unavailable or the
     * client isn't connected; the fused provider itself may also return null.
     */
    private Location getLocation() {
        Location location;
        // If Google Play Services is available
        if (servicesConnected() && mGoogleApiClient.isConnected()) {
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            // Disconnecting right away means only one reading is taken per start; later location
            // changes are not tracked.
            mGoogleApiClient.disconnect();
        } else {
            location = null;
        }
        return location;
    }

    private boolean servicesConnected() {

        // Check that Google Play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());

        // If Google Play services is available
        return resultCode == ConnectionResult.SUCCESS;

    }

    /**
     * Pushes the stored location into each day page and redraws its list. dayFragments is non-null
     * whenever location is, since location is only set in onConnected just before the pager is
     * built, or after it already was.
     */
    @Override
    public void requestLocation() {
        if (location != null) {
            for (ScheduleDayFragment dayFragment : dayFragments) {
                dayFragment.setCurrentLocation(location);
                dayFragment.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Serves the same three fragments for as long as it lives; the pages' contents are rotated in
     * swapDayPages instead of new fragments being made.
     */
    private class EndlessDayPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        ViewPager dayViewPager;
        private ArrayList<ScheduleDayFragment> fragments;

        EndlessDayPagerAdapter(FragmentManager manager, ArrayList<ScheduleDayFragment> fragments, ViewPager dayViewPager) {
            super(manager);
            this.fragments = fragments;
            this.dayViewPager = dayViewPager;
        }

        @Override
        public int getCount() {
            return 3;
        }

        /**
         * FragmentPagerAdapter asks for a position only when it has no fragment under that
         * position's tag, so later date changes must go through the existing fragments.
         */
        @Override
        public Fragment getItem(int position) {
            dayFragments.get(dayViewPager.getCurrentItem()).getCurrentDate();
            return fragments.get(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Waits for the scroll to settle. Landing on page 2 means the user moved forward a day
            // and landing on page 0 means back; the date passed on is that of the page landed on.
            if (state == ViewPager.SCROLL_STATE_IDLE && dayViewPager.getCurrentItem() != 1) {
                swapDayPages(dayViewPager.getCurrentItem() == 2, dayFragments.get(dayViewPager.getCurrentItem()).getCurrentDate());
            }
        }
    }

    /**
     * Recentres the pager after a swipe. Example, forward from a centre of the 10th: page 2 (the
     * 11th) has been reached, so the centre takes the 11th and page 2's targets, page 0 takes the
     * 10th and the old centre's list, and page 2 becomes the 12th with no targets and queries
     * again. The route fragment and the menu title follow the 11th.
     */
    private void swapDayPages(boolean pageForward, Calendar pageDate) {
        ScheduleDayFragment pageToUpdate;
        // pageToUpdate is the page the user landed on; endPage is the one on the opposite side.
        if (pageForward) {
            pageToUpdate = dayFragments.get(2);
        } else {
            pageToUpdate = dayFragments.get(0);
        }
        ScheduleDayFragment centerPage = dayFragments.get(1);
        ScheduleDayFragment endPage;
        if (!pageForward) {
            endPage = dayFragments.get(2);
        } else {
            endPage = dayFragments.get(0);
        }
        // The centre's targets are copied before updateDayPage overwrites them, so the end page
        // receives the old centre's list (null, as stored for a day without targets, stays null).
        ArrayList<ScheduleTarget> tempScheduleTargets = null;
        if (centerPage.getScheduleTargets() != null) {
            tempScheduleTargets = new ArrayList<>(centerPage.getScheduleTargets());
        }
        // The route fragment shows the landed page's targets at once, as no new query is made for
        // that day.
        routeScheduleFragment.setScheduleTargets(pageToUpdate.getScheduleTargets());

        Calendar newPageDate = Calendar.getInstance();
        newPageDate.setTime(pageDate.getTime());
        Calendar endPageDate = Calendar.getInstance();
        endPageDate.setTime(pageDate.getTime());
        // The new edge page lies one day past the landed date in the swipe direction, and the
        // opposite edge one day behind it.
        if (pageForward) {
            newPageDate.add(Calendar.DATE, 1);
            endPageDate.add(Calendar.DATE, -1);
        } else {
            newPageDate.add(Calendar.DATE, -1);
            endPageDate.add(Calendar.DATE, 1);
        }
        // Order matters: pageToUpdate's list is read for the centre here, before the third call
        // sets it to null.
        updateDayPage(centerPage, pageDate, pageToUpdate.getScheduleTargets());
        updateDayPage(endPage, endPageDate, tempScheduleTargets);
        updateDayPage(pageToUpdate, newPageDate, null);
        // Only the centre and opposite pages are redrawn here, before the jump back puts the
        // centre in view.
        centerPage.initView();
        endPage.initView();
        // The jump is not animated, so the same date stays on screen while the pages behind it are
        // swapped.
        dayViewPager.setCurrentItem(1, false);
        pageToUpdate.queryScheduleTarget(null);
        updateMenuTitles(pageDate);
    }

    /**
     * Sets the date, this fragment's last known location and the target list in one step; a null
     * list is stored as null.
     */
    private void updateDayPage(ScheduleDayFragment pageToUpdate, Calendar newDate, ArrayList<ScheduleTarget> scheduleTargets) {
        pageToUpdate.setCurrentDate(newDate);
        pageToUpdate.setCurrentLocation(location);
        pageToUpdate.setScheduleTargets(scheduleTargets);
    }
}
