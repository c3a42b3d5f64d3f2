/*
 * Shows one store (branch) as a six-tab pager with a floating action menu, after loading the
 * branch, an optional schedule target and a check-in and check-out record from Parse. onCreateView
 * finds the views, wires the menu and calls refresh, which reads the branch id from the host
 * activity's intent data and chains queryBranch and then loadInformation. Each step runs inside a
 * Parse background callback and fills the shared fields mBranch, mScheduleTarget, mCheckin and
 * mCheckout, which the tab fragments and menu clicks read later. When the device is offline each
 * query reads from a local pin named after the current user (and, for visits, the branch); when
 * online the fetched objects are pinned again so a later offline load can find them. Menu clicks
 * are forwarded to the host activity through OnStoreTabClickListener, which onAttach obtains.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Checkin;
import com.telnonix.mobile.android.model.Checkout;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.Notes;
import com.telnonix.mobile.android.model.ScheduleTarget;
import com.telnonix.mobile.android.model.Staff;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class StoreTabPageFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(StoreTabPageFragment.class);
    private View mRoot;
    /**
     * Each tab field is reassigned whenever the adapter creates that page, so it refers to the
     * latest instance made for its position; callers check isAdded before using one.
     */
    private OverviewStoreFragment mOverViewStoreFragment = null;
    private SurveysStoreFragment mSurveyStoreFragment = null;
    private PromotionsStoreFragment mPromotionStoreFragment = null;
    private NotesStoreFragment mNotesStoreFragment = null;
    private DocumentsStoreFragment mDocumentStoreFragment = null;
    private StaffStoreFragment mStaffStoreFragment = null;
    /**
     * Taken from the host context in onAttach; the click handlers use it without a null check.
     */
    protected OnStoreTabClickListener mCallback;
    /**
     * Null until the query callbacks run; mCheckin and mCheckout keep their previous value (null
     * at first) when their query fails.
     */
    protected Checkout mCheckout;
    protected Checkin mCheckin;
    protected Branch mBranch;

    /**
     * Scratch value holding only the last fragment built by selectFragment.
     */
    private BaseFragment baseFragment;
    private Context mContext;

    /**
     * Null means the tabs have not been built for the current view; loadInformation relies on this
     * to create the pager once.
     */
    private ViewPagerAdapter adapter = null;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayout mLineContent;
    private LinearLayout mLineLoading;
    private LinearLayout mBlankStateView;
    private FragmentManager fragmentManager = null;
    private FloatingActionMenu floatingMenu;
    private FloatingActionButton menuButtonCheckIn;
    private FloatingActionButton menuButtonSurveys;
    private FloatingActionButton menuButtonChecklist;
    private FloatingActionButton menuButtonNotes;
    private FloatingActionButton menuButtonStaff;
    private FloatingActionButton menuButtonCreditApp;
    /**
     * Set only when the intent extras carry a non-empty "scheduleTarget" id and its lookup
     * succeeds; it is then handed to check-in clicks.
     */
    private ScheduleTarget mScheduleTarget;

    /**
     * Resolved in onCreateView so getPageTitle can return them without needing a Context.
     */
    private String overviewTitle;
    private String surveyTitle;
    private String promotionsTitle;
    private String notesTitle;
    private String documentsTitle;
    private String staffTitle;

    /**
     * The check-in menu button shows one of these, chosen in loadInformation from which visit
     * record is newer.
     */
    private String mCheckOutLabel;
    private String mCheckInLabel;

    @Override
    public int getTitleResourceId() {
        return R.string.title_store_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRoot = (ViewGroup) inflater.inflate(R.layout.activity_store_tab_page, container,
                false);

        viewPager = (ViewPager) mRoot.findViewById(R.id.pager);
        mLineContent = (LinearLayout) mRoot.findViewById(R.id.content);
        mLineLoading = (LinearLayout) mRoot.findViewById(R.id.progress_status);
        mContext = getActivity();
        // Tab pages are nested under this fragment's child manager, so they belong to this
        // fragment rather than the activity.
        fragmentManager = getChildFragmentManager();
        // Reset on every new view so a retained instance builds a fresh adapter for the newly
        // inflated ViewPager.
        adapter = null;

        mBlankStateView = (LinearLayout) mRoot.findViewById(R.id.blank_slate_view);

        overviewTitle = getString(R.string.title_tab_overview);
        surveyTitle = getString(R.string.title_tab_surveys);
        promotionsTitle = getString(R.string.title_tab_promotions);
        notesTitle = getString(R.string.title_tab_notes);
        documentsTitle = getString(R.string.title_tab_documents);
        staffTitle = getString(R.string.title_tab_staff);

        mCheckOutLabel = getString(R.string.check_out);
        mCheckInLabel = getString(R.string.check_in);

        // The menu must be wired before refresh, because the query callbacks change its visibility
        // and label.
        createFloatingMenu();

        refresh();

        return mRoot;
    }


    /**
     * Does nothing while detached; the branch id comes from the activity intent's data through
     * Branch.getBranchId.
     */
    public void refresh() {
        if (getActivity() != null) {
            String branchId = Branch.getBranchId(getActivity().getIntent().getData());
            LogUtils.LOGD(TAG, "Branch.getInBackground for branchId: " + branchId);
            queryBranch(branchId);
        }
    }

    private void queryBranch(final String branchId) {
        // Extras are captured now because the callback below reads them after the query completes.
        final Bundle bundle = getActivity().getIntent().getExtras();

        ParseQuery<Branch> query = new ParseQuery<>(Branch.class);
        // The related user, region and retailer objects are fetched along with the branch.
        query.include("user");
        query.include("region");
        query.include("retailer");

        // The pin name is "storeByPromotion" plus the current user's object id, so it needs a
        // logged-in user.
        final String branchPinName = "storeByPromotion" + ParseUser.getCurrentUser().getObjectId();
        boolean isOnline = AppStatus.getInstance(getActivity()).isOnline();
        // Offline, the query reads the local datastore under that pin; online, it goes to the
        // server.
        if (!isOnline) {
            query.fromPin(branchPinName);
        }
        query.getInBackground(branchId, new GetCallback<Branch>() {
            public void done(Branch branch, ParseException e) {
                // On a failed lookup the menu and spinner are hidden and the blank state shown; no
                // tabs are built.
                if (e != null) {
                    floatingMenu.setVisibility(View.GONE);
                    mLineLoading.setVisibility(View.GONE);
                    mBlankStateView.setVisibility(View.VISIBLE);
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    return;
                }
                if (branch != null) {
                    mBranch = branch;

                    // Connectivity is checked again because it may have changed while the query
                    // ran.
                    boolean isOnline = AppStatus.getInstance(mContext).isOnline();
                    if (isOnline) {
                        updateBranchCache(branchPinName, mBranch);
                    }

                    LogUtils.LOGD(TAG, "Branch name: " + mBranch.getName());

                    // loadInformation runs once on each path: directly when extras are missing or
                    // the id is absent or empty, otherwise after the schedule target lookup ends
                    // either way.
                    if (bundle != null) {
                        if (bundle.get("scheduleTarget") != null) {
                            if (!bundle.getString("scheduleTarget").isEmpty()) {


                                String scheduleTargetID = bundle.getString("scheduleTarget");
                                ParseQuery<ScheduleTarget> query = new ParseQuery<ScheduleTarget>(ScheduleTarget.class);
                                query.getInBackground(scheduleTargetID, new GetCallback<ScheduleTarget>() {
                                    @Override
                                    public void done(ScheduleTarget scheduleTarget, ParseException e) {
                                        // If the schedule target lookup fails, the page still
                                        // loads without it.
                                        if (e == null) {
                                            mScheduleTarget = scheduleTarget;
                                        } else {
                                            LogUtils.LOGD(TAG, e.getLocalizedMessage());
                                        }
                                        loadInformation();


                                    }
                                });
                            } else {
                                loadInformation();
                            }
                        } else {
                            loadInformation();
                        }
                    } else {
                        loadInformation();
                    }


                }
            }
        });
    }

    /**
     * Runs the check-in query and, inside its callback, the check-out query, so the inner callback
     * has both results together; mBranch must already be set.
     */
    public void loadInformation() {

        ParseQuery<Checkin> query = Checkin.createLightQuery(mBranch);

        final String checkinPinName = "checkin" + ParseUser.getCurrentUser().getObjectId() + mBranch.getObjectId();
        boolean isOnline = AppStatus.getInstance(mContext).isOnline();
        if (!isOnline) {
            query.fromPin(checkinPinName);
        }

        query.getFirstInBackground(new GetCallback<Checkin>() {
            public void done(final Checkin checkin, ParseException e) {
                // A failure is only logged and loading continues, with mCheckin left at its
                // previous value.
                if (e == null) {
                    mCheckin = checkin;
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }

                ParseQuery<Checkout> query = Checkout.createLightQuery(mBranch);

                final String checkoutPinName = "checkout" + ParseUser.getCurrentUser().getObjectId() + mBranch.getObjectId();
                boolean isOnline = AppStatus.getInstance(mContext).isOnline();
                if (!isOnline) {
                    query.fromPin(checkoutPinName);
                }

                query.getFirstInBackground(new GetCallback<Checkout>() {
                    public void done(final Checkout checkout, ParseException e) {

                        if (e == null) {
                            mCheckout = checkout;
                        } else {
                            LogUtils.LOGD(TAG, e.getLocalizedMessage());
                        }

                        boolean isOnline = AppStatus.getInstance(mContext).isOnline();
                        if (isOnline) {
                            // The callback parameters are re-pinned, not the fields, so after a
                            // failed query that parameter is null and nothing is pinned for it.
                            updateCheckInCheckOutCache(checkinPinName, checkoutPinName, checkin, checkout);
                        }

                        // On reloads through refreshPage the overview tab already exists, so the
                        // new visit state is pushed into it directly.
                        if (mOverViewStoreFragment != null) {
                            if (mOverViewStoreFragment.isAdded()) {
                                mOverViewStoreFragment.setCheckin(mCheckin);
                                mOverViewStoreFragment.setCheckout(mCheckout);
                                mOverViewStoreFragment.setCheckinState();
                            }
                        }

                        // The adapter is built once per view, only after the first check-in and check-out
                        // lookups finish, so the tabs get the loaded branch and visit; later
                        // reloads only push new state into the overview tab.
                        if (adapter == null) {
                            // fragmentManager is set in onCreateView; the content is shown and the
                            // spinner hidden either way.
                            if (fragmentManager != null) {
                                adapter = new ViewPagerAdapter(fragmentManager);
                                viewPager.setAdapter(adapter);

                                tabLayout = (TabLayout) mRoot.findViewById(R.id.tabHost);
                                tabLayout.setupWithViewPager(viewPager);
                            }

                            mLineContent.setVisibility(View.VISIBLE);
                            mLineLoading.setVisibility(View.GONE);
                        }

                        // Example: check-in created at 10:00, check-out at 09:00, so the check-in
                        // is newer in milliseconds and the label becomes check-out; equal times
                        // give check-in; with no check-in the label is left as it was.
                        if (checkin != null) {
                            if (checkout != null) {
                                if (checkin.getCreatedAt().getTime() > checkout.getCreatedAt().getTime()) {
                                    menuButtonCheckIn.setLabelText(mCheckOutLabel);
                                } else {
                                    menuButtonCheckIn.setLabelText(mCheckInLabel);
                                }
                            } else {
                                menuButtonCheckIn.setLabelText(mCheckOutLabel);
                            }
                        }

                    }
                });

            }
        });
    }

    /**
     * Each object is unpinned from its pin name and pinned again in the unpin callback, refreshing
     * the stored copy; the re-pin runs even when unpinning reports an error.
     */
    public void updateCheckInCheckOutCache(final String checkInPinName, final String checkOutPinName, final Checkin checkin, final Checkout checkout) {

        if (checkin != null) {
            checkin.unpinInBackground(checkInPinName, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    checkin.pinInBackground(checkInPinName);
                }
            });
        }
        if (checkout != null) {
            checkout.unpinInBackground(checkOutPinName, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    checkout.pinInBackground(checkOutPinName);
                }
            });
        }
    }

    /**
     * Needs mRoot inflated; every handler closes the menu with animation and passes the current
     * fields to mCallback, so mBranch is null if a button is tapped before the branch loads.
     */
    public void createFloatingMenu() {
        floatingMenu = (FloatingActionMenu) mRoot.findViewById(R.id.add_float_button);
        menuButtonCheckIn = (FloatingActionButton) mRoot.findViewById(R.id.menu_item1);
        menuButtonChecklist = (FloatingActionButton) mRoot.findViewById(R.id.menu_item2);
        menuButtonSurveys = (FloatingActionButton) mRoot.findViewById(R.id.menu_item3);
        menuButtonNotes = (FloatingActionButton) mRoot.findViewById(R.id.menu_item5);
        menuButtonStaff = (FloatingActionButton) mRoot.findViewById(R.id.menu_item4);
        menuButtonCreditApp = (FloatingActionButton) mRoot.findViewById(R.id.menu_item6);

        // The credit application button stays in the layout but is hidden unless
        // displayCreditAppMenuItem allows it.
        if (displayCreditAppMenuItem() == false) {
            menuButtonCreditApp.setVisibility(View.GONE);
        }

        menuButtonCheckIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                // The current visit records go along so the host can decide between checking in
                // and checking out.
                mCallback.onCheckInClick(mBranch, mScheduleTarget, mCheckin, mCheckout);
            }
        });
        menuButtonSurveys.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                mCallback.onSurveyClick(mBranch);
            }
        });
        menuButtonChecklist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                mCallback.onCheckListClick(mBranch);
            }
        });

        menuButtonNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                mCallback.onNotesClick(mBranch);
            }
        });
        menuButtonStaff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                mCallback.onStaffClick(mBranch);
            }
        });

        menuButtonCreditApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.close(true);
                mCallback.onCreditAppNewClick(mBranch);
            }
        });
    }

    /**
     * Scrolls smoothly to a tab; positions run 0 to 5 as defined by the adapter, and viewPager
     * must already exist.
     */
    public void setCurrentItem(int num) {
        viewPager.setCurrentItem(num, true);
    }

    /**
     * FragmentStatePagerAdapter asks getItem for a page when needed and may destroy off-screen
     * pages while saving their state; getItem builds a new fragment each time.
     */
    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int num) {

            return selectFragment(num);
        }

        @Override
        public int getCount() {
            // Must match the positions handled in getPageTitle and selectFragment; anything else
            // yields a null title and a null fragment.
            return 6;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            CharSequence title = null;

            switch (position) {
                case 0: // Overview
                    title = overviewTitle;
                    break;
                case 1: // Promotions
                    title = promotionsTitle;
                    break;
                case 2: // Surveys
                    title = surveyTitle;
                    break;
                case 3: // notes
                    title = notesTitle;
                    break;
                case 4: // documents
                    title = documentsTitle;
                    break;
                case 5: // Staff
                    title = staffTitle;
                    break;
            }

            return title;
        }
    }

    /**
     * Each page receives the branch, and some the visit state and callback, only when created, so
     * later field changes reach only the overview tab through loadInformation.
     */
    private BaseFragment selectFragment(int position) {

        baseFragment = null;

        switch (position) {
            case 0:
                baseFragment = mOverViewStoreFragment = new OverviewStoreFragment();
                mOverViewStoreFragment.setCallback(mCallback);
                mOverViewStoreFragment.setCheckin(mCheckin);
                mOverViewStoreFragment.setCheckout(mCheckout);
                mOverViewStoreFragment.setBranch(mBranch);
                break;

            case 1:
                baseFragment = mPromotionStoreFragment = new PromotionsStoreFragment();
                mPromotionStoreFragment.setBranch(mBranch);
                break;

            case 2:
                baseFragment = mSurveyStoreFragment = new SurveysStoreFragment();
                mSurveyStoreFragment.setBranch(mBranch);
                break;

            case 3:
                baseFragment = mNotesStoreFragment = new NotesStoreFragment();
                mNotesStoreFragment.setBranch(mBranch);
                mNotesStoreFragment.setCallback(mCallback);
                break;
            case 4:
                baseFragment = mDocumentStoreFragment = new DocumentsStoreFragment();
                mDocumentStoreFragment.setBranch(mBranch);
                break;
            case 5:
                baseFragment = mStaffStoreFragment = new StaffStoreFragment();
                mStaffStoreFragment.setBranch(mBranch);
                mStaffStoreFragment.setCallback(mCallback);
                break;
        }

        return baseFragment;
    }

    /**
     * Returns true when the local function list for the given code is non-empty.
     */
    private boolean displayCreditAppMenuItem() {
        boolean value = false;

        // The credit application entry is shown only when function code "128" is available
        List<Functionality> functionsList =
                new FunctionDB(getContext()).getAllFunctionsCode("128");
        if (functionsList.size() > 0) {
            value = true;
        }
        return value;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment object is kept across activity recreation, so loaded fields survive while
        // onCreateView still inflates new views.
        this.setRetainInstance(true);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The host activity must implement this; onAttach rejects any context that does not.
     */
    public interface OnStoreTabClickListener {
        public void onItemClick(int position);

        public void onSurveyClick();

        public void onSurveyClick(Branch branch);

        public void onStaffClick(Branch branch);

        public void onNotesClick(Branch branch);

        public void onCheckInClick(Branch branch, ScheduleTarget scheduleTarget, Checkin checkin, Checkout checkout);

        public void onCheckListClick(Branch branch);

        public void onNotesAddClick(Notes notes);

        public void onStaffAddClick(Staff staffNew);

        public void onCreditAppNewClick(Branch branch);
    }

    /**
     * Runs only while attached with a view; if the branch never loaded it restarts from refresh,
     * otherwise it reloads just the visit records because the tabs already exist.
     */
    public void refreshPage() {
        if (isAdded() && getView() != null) {
            if (mBranch == null) {
                refresh();
            } else {
                loadInformation();
            }
        }
    }

    /**
     * Unpins the branch from the given pin and pins it again in the callback, replacing the stored
     * copy used for offline loads.
     */
    private void updateBranchCache(final String pinName, final Branch branch) {
        branch.unpinInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                branch.pinInBackground(pinName);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that is not a listener makes the cast fail, and a ClassCastException with
            // a message is rethrown.
            mCallback = (OnStoreTabClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TicketRequestInformationFragmentListener");
        }
    }

    /**
     * Re-runs the notes tab's onResume so it can reload; skipped when that page has not been
     * created or is not added.
     */
    public void refreshNotes() {
        if (mNotesStoreFragment != null) {
            if (mNotesStoreFragment.isAdded()) {
                mNotesStoreFragment.onResume();
            }
        }
    }

    /**
     * Same as refreshNotes, for the staff tab.
     */
    public void refreshStaff() {
        if (mStaffStoreFragment != null) {
            if (mStaffStoreFragment.isAdded()) {
                mStaffStoreFragment.onResume();
            }
        }
    }
}
