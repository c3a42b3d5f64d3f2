/*
 * Hosts two ranking pages, personal and team, in a ViewPager whose tabs are titled "Overall" and
 * "Team". The pager adapter asks selectFragment for each page. selectFragment creates a fresh
 * fragment for position 0 or 1 and stores it in the matching field.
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

public class TabHostFragment extends BaseFragment {


    public static final String TAB_OVERALL = "Overall";
    public static final String TAB_TEAM = "Team";
    private BaseFragment baseFragment;
    private PersonalRankingFragment mPersonalRankingFragment = new PersonalRankingFragment();
    private TeamRankingFragment mTeamRankingFragment = new TeamRankingFragment();
    private View mRoot;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public int getTitleResourceId() {
        return R.string.title_personal_ranking_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_tabhost, container, false);

        mRoot = root;

        viewPager = (ViewPager) mRoot.findViewById(R.id.pager);
        // The adapter uses the child fragment manager, so its
        // page fragments are owned by this fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) mRoot.findViewById(R.id.tabHost);

        tabLayout.setupWithViewPager(viewPager);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Retain this fragment's instance across configuration changes
        setRetainInstance(true);

    }

    /**
     * Each call builds a new fragment and replaces the one held in the field. Any position other
     * than 0 or 1 returns null; getCount's fixed 2 means only 0 and 1 are requested.
     */
    private BaseFragment selectFragment(int position) {
        baseFragment = null;

        switch (position) {
            case 0:
                baseFragment = mPersonalRankingFragment = new PersonalRankingFragment();
                break;
            case 1:
                baseFragment = mTeamRankingFragment = new TeamRankingFragment();
                break;
        }

        return baseFragment;
    }

    /**
     * A state pager adapter may destroy pages the user swipes away from and call getItem again to
     * recreate them.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return selectFragment(position);
        }

        @Override
        public int getCount() {
            // Must match the cases in selectFragment and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            CharSequence title = null;

            switch (position) {
                case 0:
                    title = TAB_OVERALL;
                    break;
                case 1:
                    title = TAB_TEAM;
                    break;
            }

            return title;
        }
    }
}
