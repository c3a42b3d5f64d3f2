/*
 * Shows one branch's header (retailer image, name, last check-in or check-out time), four count
 * tiles and a paged list of recent branch activities. onActivityCreated binds the views and calls
 * loadStoreInformation, which fills the header and then asks checkOnlineStatus to fetch counts
 * from the cloud function or from the local pin. sharedStoreCount renders the counts, caches
 * online ones, and can then start loadStoreActivities. Activity pages flow through
 * storeActivitiesSharedCode into the adapter, and scrolling, swipe refresh and check-in changes
 * request further or fresh pages. The shared counters skip and mPreviousTotalCount tie these paths
 * together.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.DeleteCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListStoreActivitiesAdapter;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Checkin;
import com.telnonix.mobile.android.model.Checkout;
import com.telnonix.mobile.android.model.StoreOverViewActivityClass;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens to its own list's scrolling, both to request the next page and to allow swipe refresh
 * only when the list is at its top.
 */
public class OverviewStoreFragment extends BaseFragment implements AbsListView.OnScrollListener{
    private static final String TAG = LogUtils.makeLogTag(OverviewStoreFragment.class);
    /**
     * Rebuilt as a new list for each page that arrives, so it holds only that page's rows before
     * they go to the adapter.
     */
    public List<StoreOverViewActivityClass> storeViewClassList;
    public TextView mLastCheckin ;
    public LinearLayout mBlankState ;
    public LinearLayout mLoadingStatus ;
    public TextView textBranchName ;
    public ListView listViewActivities ;
    public LinearLayout mControlContainer ;
    public TextView mPromotionsCount ;
    public TextView mNotesCount ;
    public TextView mStaffCount ;
    public LinearLayout lineLoadingActivitiesProgress;
    public TextView mDocumentsCount;

    public LinearLayout lineContainer4;
    public LinearLayout lineContainer3;
    public LinearLayout lineContainer2;
    public LinearLayout lineContainer1;
    public SwipeRefreshLayout mSwipeRefreshLayout;
    public Checkin mCheckin;
    public Checkout mCheckout;
    public Branch mBranch;

    /**
     * Receives a tab index when a count tile is tapped, so it must be set before any tile is
     * tapped.
     */
    public StoreTabPageFragment.OnStoreTabClickListener mCallback ;

    /**
     * Page size, used only to turn the page counter into the skip amount sent to the server.
     */
    public int queryLimit = 10;
    /**
     * Counts pages received, online or cached. It grows by one for each non-null response, and a
     * refresh sets it back to 0.
     */
    public int skip = 0;
    /**
     * Row total at which the last next-page load was requested, so repeated scroll events at the
     * same total do not request the same page again.
     */
    public int mPreviousTotalCount = 0;
    public Context mContext;
    protected ImageView mImageView;


    public void setCallback (StoreTabPageFragment.OnStoreTabClickListener callback){
        this.mCallback = callback;
    }

    public void setCheckin(Checkin mCheckin) {
        this.mCheckin = mCheckin;
    }

    public void setCheckout(Checkout mCheckout) {
        this.mCheckout = mCheckout;
    }

    public Checkout getCheckout(){ return mCheckout;  }
    public Checkin getCheckin (){ return mCheckin; }
    public Branch getBranch () {
        return mBranch;
    }
    public void setBranch(Branch mBranch) {
        this.mBranch = mBranch;
    }

    /**
     * Null until the first page with rows arrives; while null, the next rows create a new adapter
     * instead of being appended.
     */
    private ListStoreActivitiesAdapter mAdapter;

    @Override
    public int getTitleResourceId() {
        return R.string.title_tab_overview;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_overview_store,container, false);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();

        mImageView = (ImageView) getView().findViewById(R.id.branch_image);
        textBranchName =(TextView)getView().findViewById(R.id.branch_name);
        mLastCheckin =  (TextView)getView().findViewById(R.id.last_checkin);
        mControlContainer = (LinearLayout)getView().findViewById(R.id.controlContainer);
        mLoadingStatus = (LinearLayout)getView().findViewById(R.id.progress_status);
        mBlankState = (LinearLayout)getView().findViewById(R.id.blank_slate_view);
        lineLoadingActivitiesProgress = (LinearLayout)getView().findViewById(R.id.progress_status_activities);
        listViewActivities = (ListView)getView().findViewById(R.id.listActivities);
        mPromotionsCount = (TextView)getView().findViewById(R.id.promotion_text_view);
        mDocumentsCount = (TextView)getView().findViewById(R.id.Document_text_view);
        mNotesCount = (TextView)getView().findViewById(R.id.Notes_text_view);
        mStaffCount = (TextView)getView().findViewById(R.id.Staff_text_view);
        lineContainer1 = (LinearLayout)getView().findViewById(R.id.container1);
        lineContainer2 = (LinearLayout)getView().findViewById(R.id.container2);
        lineContainer3 = (LinearLayout)getView().findViewById(R.id.container3);
        lineContainer4 = (LinearLayout)getView().findViewById(R.id.container4);
        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_to_refresh_layout);
        listViewActivities.setOnScrollListener(this);
        // A new view starts paging over from the first page with a new adapter.
        mAdapter = null;
        skip = 0;
        mPreviousTotalCount = 0;
        // mAdapter is null at this point, so updateChekinState, reached from here, does not call
        // swipeRefreshListner, which is still unassigned until the next statement.
        loadStoreInformation();

        // A refresh starts paging over from the first page: the page counter and the scroll guard
        // are reset, and the current rows (if a page with rows has come) are cleared before reloading.
        swipeRefreshListner = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                    skip = 0;
                    mPreviousTotalCount = 0;
                    listViewActivities.setVisibility(View.GONE);
                    if (mAdapter != null) mAdapter.clear();
                    loadStoreActivities();
            }
        };

        mSwipeRefreshLayout.setOnRefreshListener(swipeRefreshListner);


        // The four tiles forward the fixed indexes 1, 3, 4 and 5 to the callback.
        lineContainer1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            mCallback.onItemClick(1);
            }
        });
        lineContainer2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            mCallback.onItemClick(3);
            }
        });
        lineContainer3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            mCallback.onItemClick(4);
            }
        });
        lineContainer4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            mCallback.onItemClick(5);
            }
        });
    }
    /**
     * Kept as a field so updateChekinState can start the same reload that a swipe gesture starts.
     */
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListner ;
    /**
     * The three getter assignments re-read the fields set through the setters. The header and the
     * check-in text are drawn first, then the counts are fetched, with the activities load chained
     * after them.
     */
    public void loadStoreInformation (){
        mBranch = getBranch();
        mCheckin  = getCheckin();
        mCheckout = getCheckout();
        setLabes();
        setCheckinState();
        checkOnlineStatus(true);
    }
    /**
     * With no branch set, nothing is requested, so the loading view stays visible and activities
     * are not loaded. Otherwise the getBranchCounts reply goes to sharedStoreCount marked as
     * online data.
     */
    public void loadStoreCountsOnline(final boolean loadActivities){
        if (mBranch != null){
            Map<String,Object> params = new HashMap<String, Object>();
            params.put("branchId", mBranch.getObjectId());
            ParseCloud.callFunctionInBackground("getBranchCounts", params, new FunctionCallback<Object>() {
                public void done(Object response, ParseException e) {
                    sharedStoreCount (response, e, loadActivities , false);
                }
            });
        }
    }
    /**
     * Chooses the data source from connectivity at the moment of the call; the flag is passed
     * through to decide whether activities follow the counts.
     */
    public void checkOnlineStatus(boolean loadActivities){
        if (!AppStatus.getInstance(getContext()).isOnline()){
            loadStoreCountsOffline (loadActivities);
        }else {
            loadStoreCountsOnline(loadActivities);
        }
    }
    /**
     * Reads the first object under the pin named from the current user's id and the branch id, the
     * same name the online path writes. It needs a current user and a non-null branch. The
     * callback always goes through sharedStoreCount, so activities still load when asked even if
     * nothing is pinned.
     */
    public void loadStoreCountsOffline (final boolean loadActivities){
            String pinName = "storeCounts" + ParseUser.getCurrentUser().getObjectId() + mBranch.getObjectId();
            ParseQuery<ParseObject> query = ParseQuery.getQuery("OfflineStoreCounts");
            query.fromPin(pinName);
            query.getFirstInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    sharedStoreCount(object, e, loadActivities, true);
                }
            });

    }
    /**
     * Shared handler for the online and cached counts. The loadActivities flag makes the activities load
     * only after the counts have arrived. It is true on first creation and false on resume, so
     * resuming does not reload the list.
     */
    public void sharedStoreCount (Object object,ParseException e , boolean loadActivities, boolean offline){
        // Runs before any checks, so on an error or an empty result the tiles are still shown with
        // whatever text they already had.
        mLoadingStatus.setVisibility(View.GONE);
        mControlContainer.setVisibility(View.VISIBLE);
        if (e == null) {
            if (object != null) {

                int notesCount;
                int documentsCount;
                int promotionsCount;
                int staffCount;

                if (!offline){
                    // The online reply is read as a map, and each of the four keys is cast and
                    // unboxed to an int.
                    promotionsCount = (int)((HashMap) object).get("Promotions");
                    notesCount = (int)((HashMap) object).get("Notes");
                    documentsCount = (int)((HashMap) object).get("Documents");
                    staffCount = (int)((HashMap) object).get("Staff");

                    // Connectivity is checked again before writing, and the fresh counts replace
                    // the cached copy under the same pin name the offline reader uses.
                    if (AppStatus.getInstance(mContext).isOnline()){
                        String pinName = "storeCounts" +ParseUser.getCurrentUser().getObjectId()+mBranch.getObjectId();
                        ParseObject OfflineStoreCounts = new ParseObject("OfflineStoreCounts");
                        OfflineStoreCounts.put("Promotions",promotionsCount);
                        OfflineStoreCounts.put("Notes",notesCount);
                        OfflineStoreCounts.put("Documents",documentsCount);
                        OfflineStoreCounts.put("Staff",staffCount);
                        updateStoreCountCache(pinName,OfflineStoreCounts);
                    }

                }else {

                    // Cached counts come back as a pinned object, read with getInt.
                    ParseObject offlineData = (ParseObject) object;

                    promotionsCount = offlineData.getInt("Promotions");
                    notesCount = offlineData.getInt("Notes");
                    documentsCount = offlineData.getInt("Documents");
                    staffCount = offlineData.getInt("Staff");
                }
                mPromotionsCount.setText(String.valueOf(promotionsCount));
                mDocumentsCount.setText(String.valueOf(documentsCount));
                mNotesCount.setText(String.valueOf(notesCount));
                mStaffCount.setText(String.valueOf(staffCount));
            }
        }else {
            LogUtils.LOGD(TAG, e.getLocalizedMessage());
        }
        // The activities load is chained here whether or not the counts succeeded, so it starts
        // only after the counts reply has come.
        if (loadActivities){
            loadStoreActivities();
        }
    }
    /**
     * Unpins everything under the name and, only after that completes, pins the new object, so the
     * pin keeps one object and the new one is not removed by the unpin. The pin runs even if the
     * unpin reported an error.
     */
    private void updateStoreCountCache(final String pinName, final ParseObject offLine) {
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                offLine.pinInBackground(pinName);
            }
        } );
    }
    /**
     * Same unpin-then-pin order as the count cache, applied to the cached first page of
     * activities.
     */
    private void updateStoreActivityCache(final String pinName, final ParseObject offline) {
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                offline.pinInBackground(pinName);
            }
        } );
    }
    /**
     * Sends the row offset as page size times pages received. For example, after two pages skip is
     * 2, so the server gets 10 * 2 = 20.
     */
    public void loadStoreActivitiesOnline (final boolean offline){
        Map<String,Object> params = new HashMap<String, Object>();

        int skipAmount = queryLimit *skip;
        params.put("branchId", mBranch.getObjectId());
        params.put("skip", skipAmount);

        ParseCloud.callFunctionInBackground("getBranchActivity", params, new FunctionCallback<Object>() {
            public void done(Object response, ParseException e) {
                storeActivitiesSharedCode (response,e,offline);
            }
        });
    }
    /**
     * Reads the single cached page stored under the user and branch pin name, and marks the result
     * as offline data.
     */
    public void loadStoreActivitiesOffline (final boolean offline){
        String pinName = "activities"+ParseUser.getCurrentUser().getObjectId()+mBranch.getObjectId();

        ParseQuery<ParseObject> query = ParseQuery.getQuery("OfflineActivity");
        query.fromPin(pinName);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                storeActivitiesSharedCode (object,e,offline);
            }
        });
    }
    /**
     * Hides the activities spinner and stops the refresh indicator first, so both end whatever the
     * outcome.
     */
    public  void storeActivitiesSharedCode (Object object, ParseException e,boolean offline){
        lineLoadingActivitiesProgress.setVisibility(View.GONE);
        mSwipeRefreshLayout.setRefreshing(false);
        if(e == null){
            if (object != null) {
                Object mData = object;
                // Counted for cached data too. After a cached first page, skip is 1, so the next
                // cached call sees skip 2, sets loadMore to false, and the same cached rows are
                // not appended twice.
                skip++;
                boolean loadMore = true;
                storeViewClassList = new ArrayList<StoreOverViewActivityClass>();
                if (!offline) {
                    // Only the first online page replaces the single cached copy, so the cache
                    // holds the newest rows.
                    if (AppStatus.getInstance(mContext).isOnline() && skip == 1){
                        String pinName = "activities"+ParseUser.getCurrentUser().getObjectId()+mBranch.getObjectId();
                        ParseObject offlineStore = new ParseObject("OfflineActivity");
                        // The raw response list is stored under "value", which is where the
                        // offline branch reads it back.
                        offlineStore.put("value",object);
                        updateStoreActivityCache(pinName,offlineStore);
                    }

                } else {
                    Toast.makeText(mContext, "You are currently offline", Toast.LENGTH_LONG).show();
                    mData = ((ParseObject) object).get("value");
                    if (skip > 1) {
                        loadMore = false;
                    }
                }
                if (loadMore) {
                    try {
                        // Each element must be a map with a Date under TimeStamp and strings under
                        // Object, Title and Type. Any failed cast lands in the catch, which shows
                        // the blank state.
                        ArrayList response = (ArrayList) mData;
                        if (response.size() > 0) {
                            StoreOverViewActivityClass storeClass;
                            for (Object data : response) {
                                storeClass = new StoreOverViewActivityClass((Date) ((HashMap) data).get("TimeStamp"), (String) ((HashMap) data).get("Object"), (String) ((HashMap) data).get("Title"), (String) ((HashMap) data).get("Type"));
                                storeViewClassList.add(storeClass);
                            }
                            listViewActivities.setVisibility(View.VISIBLE);
                            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                            mBlankState.setVisibility(View.GONE);
                            // The first page with rows creates and attaches the adapter, and later
                            // pages are appended to it.
                            if (mAdapter == null) {
                                mAdapter = new ListStoreActivitiesAdapter(mContext, storeViewClassList);
                                listViewActivities.setAdapter(mAdapter);
                            } else {
                                mAdapter.addAll(storeViewClassList);
                                mAdapter.notifyDataSetChanged();

                            }

                        } else if (mAdapter == null || mAdapter.isEmpty()) {
                            mBlankState.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e1) {
                        LogUtils.LOGD(TAG, e1.getLocalizedMessage());
                        Toast.makeText(mContext,"Something happend please try again",Toast.LENGTH_SHORT).show();
                        mBlankState.setVisibility(View.VISIBLE);
                    }
                }
            }else {
                // A success with no data shows the blank state.
                mBlankState.setVisibility(View.VISIBLE);
            }
        }else {
            LogUtils.LOGD(TAG, e.getLocalizedMessage());
            Toast.makeText(mContext,"Error loading store activities, please try again",Toast.LENGTH_SHORT).show();
            mBlankState.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Called from the counts chain, from refresh and from scrolling; the source is chosen from
     * connectivity at each call.
     */
    public void loadStoreActivities (){

        if  (!AppStatus.getInstance(getContext()).isOnline()){
            loadStoreActivitiesOffline(true);
        }else {
            loadStoreActivitiesOnline(false);
        }
    }
    /**
     * An empty state means there is no check-in, so the "never checked in" text is shown.
     * Otherwise, matching the check-in title picks the check-in timestamp; any other label picks
     * the checkout one. If the matching record is null, the time stays 0, which is the epoch.
     */
    public void updateChekinState (String checkingState){
        if (!checkingState.equals("")) {
            long createdAtTimeMillis = 0 ;
            if (checkingState.equals(getString(R.string.title_last_checked_in))){
                if (mCheckin != null){
                    createdAtTimeMillis =  mCheckin.getCreatedAt().getTime();
                }
            }else {
                if (mCheckout != null){
                    createdAtTimeMillis = mCheckout.getCreatedAt().getTime();
                }
            }
            // Shows the label followed by an abbreviated relative span from that time to now, at
            // one-second resolution.
            mLastCheckin.setText(checkingState+" "+DateUtils.getRelativeTimeSpanString (createdAtTimeMillis,
                    System.currentTimeMillis(),
                    DateUtils.SECOND_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));

            // When rows are already shown, a state change reloads the list from its first page and
            // shows the refresh indicator, as a swipe would.
            if (mAdapter != null){
                mSwipeRefreshLayout.setRefreshing(true);
                swipeRefreshListner.onRefresh();
            }


        }else {
            mLastCheckin.setText(getString(R.string.title_never_checked_in));
        }
    }
    /**
     * Loads the retailer thumbnail only if it is non-empty, resized to a square dimension and
     * centred inside the view. When a branch is set, its retailer is read without a null check.
     */
    public void setLabes (){
        if (mBranch != null){
            if (mBranch.getRetailer().getThumbnail() != null && mBranch.getRetailer().getThumbnail().length() >0){
                //Load image
                Picasso.with(getContext())
                        .load(mBranch.getRetailer().getThumbnail())
                        .resizeDimen(R.dimen.image_branch_size,R.dimen.image_branch_size)
                        .centerInside()
                        .into(mImageView);
            }
            if (mBranch.getName() != null){
                textBranchName.setText(mBranch.getName());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only while the fragment has a view. It redraws the check-in text and refetches the
        // counts without chaining an activities load. If the list already has an adapter,
        // updateChekinState still starts a refresh.
        if (isAdded()&& getView() != null) {
            setCheckinState();
            checkOnlineStatus(false);
        }

    }
    /**
     * The check-in label wins only when the check-in is strictly newer than the checkout, so equal
     * timestamps show the checked-out label. A check-in without a checkout shows checked in.
     */
    public void setCheckinState(){
        if (mCheckin != null) {
            if (mCheckout != null){
                if (mCheckin.getCreatedAt().getTime() > mCheckout.getCreatedAt().getTime() ){
                    updateChekinState(getString(R.string.title_last_checked_in));
                } else {
                    updateChekinState(getString(R.string.title_last_checked_out));
                }
            }else {
                updateChekinState(getString(R.string.title_last_checked_in));
            }
        } else {
            updateChekinState("");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The top of the first child is 0 or more only when that row is not scrolled up, and an
        // empty list counts as being at the top.
        int topRowVerticalPosition = (listViewActivities == null || listViewActivities.getChildCount() == 0) ?
                0 : listViewActivities.getChildAt(0).getTop();
        if (mSwipeRefreshLayout != null){
            // Swipe refresh is enabled only when the first row is fully at the top, so pulling
            // down mid-list scrolls the list instead of refreshing.
            mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
        }
        if  ((totalItemCount != 0) && (listViewActivities != null) && (mPreviousTotalCount != totalItemCount)){
            // For example, with 10 rows, first visible 3 and 7 visible, 3 + 7 >= 10 requests the
            // next page. mPreviousTotalCount becomes 10, so later events at 10 rows do nothing
            // until the total changes. If the next page is empty, the total stays 10 and no more
            // pages are requested until a refresh resets the guard.
            boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
            if (loadMore) {
                mPreviousTotalCount = totalItemCount;
                loadStoreActivities();
            }
        }
    }
}
