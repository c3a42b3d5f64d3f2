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
 * Shows the user's history in tabs: iSpy, tickets, promotions and POS requests.
 */
public class MyHistoryFragment extends BaseFragment {

    /* The main view for the fragment. */
    private View mRoot;

    /**
     * Tab pages live in the ViewPager and the TabLayout labels them from the adapter's page
     * titles.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /* Instances of class for this fragment */
    private BaseFragment baseFragment;

    /* Fragment Instances for tab based maneuvering. */
    private iSpyFragment miSpotFragment = null;
    /**
     * Only the iSpy, tickets, promotions and MyPOS fields are assigned, in selectFragment; the
     * other fragment fields stay null.
     */
    private TicketsRequestFragment mTicketRequestFragment = null;
    private PromotionsFragment mPromotionsFragment = null;
    private UserTaskFragment mUserTaskFragment = null;
    private ScorecardFragment mScorecardFragment = null;
    private POSFragment mPosRequest= null;
    private MyPOSFragment myPOSFragment = null;

    /**
     * Returns the resource ID for the title of this fragment.
     *
     * @return
     */
    @Override
    public int getTitleResourceId() {
        return R.string.title_my_history_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_tabhost, container, false);

        mRoot = root;

        viewPager = (ViewPager) mRoot.findViewById(R.id.pager);
        // The adapter uses this fragment's child fragment manager, so the tab fragments belong to
        // this fragment, not to the activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        tabLayout = (TabLayout) mRoot.findViewById(R.id.tabHost);
        // Scrollable mode keeps all four tab titles at full width instead of squeezing them to
        // fit.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(viewPager);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes, so the fields set here survive an
        // activity rebuild.
        setRetainInstance(true);
    }

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * This method is responsible for creating the fragments for each tab.
         *
         * @param num
         * @return
         */
        @Override
        public Fragment getItem(int num) {
            return selectFragment(num);
        }

        /**
         * This method is responsible for the amount of tabs for the tab view.
         *
         * @return
         */
        @Override
        public int getCount() {
            // This count must match the cases in getPageTitle and selectFragment; any higher
            // position would get a null title and a null fragment.
            return 4;
        }

        /**
         * This method is responsible for providing the title of each tab for the tab view.
         *
         * @param position
         * @return
         */
        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            switch (position) {
                case 0:
                    title = getResources().getString(R.string.tab_title_ispy);
                    break;
                case 1:
                    title = getResources().getString(R.string.tab_title_ticket);
                    break;
                case 2:
                    title = getResources().getString(R.string.tab_title_promotions);
                    break;
                case 3:
                    title = getResources().getString(R.string.tab_title_pos_requests);
                    break;
            }
            return title;
        }
    }

    /**
     * This method is responsible for creating the fragment for each tab.
     *
     * @param position
     * @return
     */
    private BaseFragment selectFragment(int position) {
        // Each call builds a new fragment and overwrites the field for that tab, so only the most
        // recently created one is kept.
        baseFragment = null;
        switch (position) {
            case 0:
                baseFragment = miSpotFragment = new iSpyFragment();
                break;
            case 1:
                baseFragment = mTicketRequestFragment = new TicketsRequestFragment();
                break;
            case 2:
                baseFragment = mPromotionsFragment =  new PromotionsFragment();
                break;
            case 3:
                // The fourth tab is titled "POS requests" but uses MyPOSFragment, not the
                // POSFragment field.
                baseFragment = myPOSFragment = new MyPOSFragment();
                break;
        }

        return baseFragment;
    }

}
