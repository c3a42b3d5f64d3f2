/*
 * Hosts the home screen's two tabs in a ViewPager linked to a TabLayout: page 0 is the news feed
 * and page 1 the user's activity. The pager's adapter builds a new tab fragment whenever the pager
 * asks for a page, and refreshContent swaps in a fresh adapter so both tabs are built again.
 */
package com.telnonix.mobile.android.ui;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnonix.mobile.android.R;

/**
 * Home screen: the news feed and the user's own activity as two tabs, with the floating menu.
 */
public class NewFeedContenerFragment extends BaseFragment {

    private int filterType = 0;
    private ViewPager viewPager;

    @Override
    public int getTitleResourceId() {
        return R.string.title_home_fragment;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_new_feed_contener, container, false);
        viewPager = (ViewPager) root.findViewById(R.id.pager);
        // The child fragment manager is used because the tab pages are nested inside this
        // fragment.
        viewPager.setAdapter(new FeedPagerAdapter(getChildFragmentManager()));
        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tabHost);
        // setupWithViewPager creates one tab per page, labelled by the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        return root;
    }

    /**
     * Loads both tabs again from their first page.
     */
    public void refreshContent(boolean clear) {
        // Before onCreateView has run there is no pager and nothing to reload.
        if (viewPager != null) {
            viewPager.setAdapter(new FeedPagerAdapter(getChildFragmentManager()));
        }
    }

    private class FeedPagerAdapter extends FragmentStatePagerAdapter {

        FeedPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gives the activity tab; getCount keeps positions to 0 and
            // 1.
            return position == 0 ? new NewFeedFragment() : new ActivityFeedFragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.title_tab_news_feed : R.string.title_tab_activity);
        }
    }
}
