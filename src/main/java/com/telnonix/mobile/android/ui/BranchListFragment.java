/*
 * Lists branches as clickable cards, pages them in from Branch queries and caches loaded pages
 * locally per user. refreshContent runs the paged query with the current skip amount, an optional
 * location and a field-user filter. handleBranches then caches the results, builds cards through
 * initCards, advances the skip amount, notifies the host activity through onComplete and stops the
 * refresh spinner. queryBranches runs a one-off search whose results replace the grid, and it sets
 * isSearching so scroll paging stops until a clearing refresh. A saved scroll position is restored
 * once results arrive.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.card.BranchCard;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

public class BranchListFragment extends BaseListFragment {
    private static final String TAG = makeLogTag(MyStoresFragment.class);

    /**
     * All branches loaded since the last clearing refresh; updateCache pins this whole list under
     * the user's pin name.
     */
    ArrayList<Branch> allBranches;
    /**
     * Set only when the launching intent carries both latitude and longitude; otherwise null, so
     * queries run without a location.
     */
    private ParseGeoPoint geoLocation;

    private boolean useLocation = true;
    /**
     * Set by queryBranches; while set, scroll paging stops issuing the paged branch query. A
     * refresh that clears the list (pull to refresh, filter) ends the search.
     */
    private boolean isSearching = false;

    public boolean isUseLocation() {
        return useLocation;
    }

    public void setUseLocation(boolean useLocation) {
        this.useLocation = useLocation;
    }

    /**
     * The serialization (saved instance state) Bundle key representing the
     * first visible item position.
     */
    private static final String STATE_POSITION = "position";

    /**
     * The serialization (saved instance state) Bundle key representing the
     * top offset of the first visible item.
     */
    private static final String STATE_TOP = "top";

    /**
     * The restored list position and top offset.
     */
    private int mListViewStatePosition;
    private int mListViewStateTop;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface BranchListFragmentListener {
        public void onComplete();
        public void onBranchItemClick(Branch store);
    }

    BranchListFragmentListener mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast makes the host activity the receiver of completion and click events; a host
            // without the interface fails here at attach time with a ClassCastException.
            mCallback = (BranchListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BranchListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BranchListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras must be present; the 0.0 defaults are not reached because presence is
        // checked first.
        if(getActivity().getIntent().hasExtra("longitude") && getActivity().getIntent().hasExtra("latitude")){
            double longitude = getActivity().getIntent().getDoubleExtra("longitude", 0.0);
            double latitude = getActivity().getIntent().getDoubleExtra("latitude", 0.0);
            this.geoLocation = new ParseGeoPoint(latitude,longitude);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_branches_list, container, false);

        // With no saved state the position is INVALID_POSITION, which tells handleBranches there
        // is nothing to restore.
        if (savedInstanceState != null) {
            // Restore last state for checked position.
            mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, ListView.INVALID_POSITION);
            mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
        }else{
            mListViewStatePosition = ListView.INVALID_POSITION;
            mListViewStateTop = 0;
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must follow super.onActivityCreated, which looks up mSwipeRefreshLayout; a pull clears
        // the list and reloads from the first page.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent(true);
            }
        });

        // Initial load: clears any cards and starts the first paged query.
        refreshContent(true);
    }

    @Override
    public int getTitleResourceId(){
        return R.string.title_store_list_fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the first visible position and how far its view is offset from the top, so
        // handleBranches can put the grid back at the same spot after the fragment is recreated.
        if (isAdded()) {
            // Save the ListView state (= includes scroll position) as a Bundle
            View currentItemView = mListView.getChildAt(0);
            int top = (currentItemView != null) ? currentItemView.getTop() : 0;
            outState.putInt(STATE_POSITION, mListView.getFirstVisiblePosition());
            outState.putInt(STATE_TOP, top);
        }

        super.onSaveInstanceState(outState);
    }


    private void initCards(List<Branch> branches, boolean clearAdapter) {

        ArrayList<Card> cards = new ArrayList<>();

        for (int i=0; i<branches.size(); i++) {
            Branch branch = branches.get(i);
            BranchCard card = new BranchCard(getActivity());
            card.setBranch(branch);
            card.setOnClickListener(mCardListener);
            cards.add(card);
        }

        if(getActivity() != null) {
            if(clearAdapter){
                // Dropping the adapter forces a new one below, so a search replaces the grid
                // content instead of appending to it.
                mCardArrayAdapter = null;
            }

            if (mCardArrayAdapter == null) {
                mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cards);
                // The card adapter is wrapped in a scale-in animation adapter, and both are handed
                // to the grid; later pages go straight to the inner adapter.
                AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);
                animCardArrayAdapter.setAbsListView(mListView);

                mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);
            } else {
                // Later pages append to the existing adapter, so cards loaded by scrolling extend
                // the grid.
                mCardArrayAdapter.addAll(cards);
                mCardArrayAdapter.notifyDataSetChanged();
            }
        }
    }


    public void queryBranches(String query){
        // Searches start from offset 0 and set isSearching, so later scroll-triggered
        // refreshContent(false) calls skip the paged query.
        setSkipAmount(0);

        isSearching = true;

        LOGD(TAG, "Query Branches with: " + query);

        updateViewVisibility(View.VISIBLE, View.GONE, View.GONE);

        String userType = ParseUser.getCurrentUser().getString("userType");
        boolean filterByUser = false;
        // Field users get results filtered by user; any other userType queries unfiltered.
        if(userType.equals("FIELD-USER")){
            filterByUser = true;
        }

        Branch.findInBackground(query, false, filterByUser, new FindCallback<Branch>() {
                    @Override
                    public void done(List<Branch> branchList, ParseException e) {
                        if (e != null) {
                            LOGD(TAG, e.getLocalizedMessage());

                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        } else {
                            // A null pin name keeps search results out of the local cache, and
                            // clearAdapter true replaces whatever the grid showed.
                            handleBranches(null, branchList, true);
                        }
                    }
                }, getActivity());
    }

    /**
     * Refresh the Content On the Fragment View
     */
    @Override
    public void refreshContent(boolean clearList) {
        super.refreshContent(clearList);
        // A clearing refresh ends any search and restarts the cached list, since the base call has
        // already emptied the adapter and zeroed the skip amount.
        if (clearList) {
            isSearching = false;
            allBranches = new ArrayList<>();
        }
        if(!isSearching) {
            LOGD(TAG, "Refresh Branches");

            String userType = ParseUser.getCurrentUser().getString("userType");
            boolean filterByUser = false;
            if(userType.equals("FIELD-USER")){
                filterByUser = true;
            }

            // The pin name includes the current user's object id, so each user's cached branches
            // are stored under a separate label.
            final String pinName = "iSpyBranches" + ParseUser.getCurrentUser().getObjectId();

            Branch.findInBackground(getActivity(), pinName, new FindCallback<Branch>() {
                        @Override
                        public void done(List<Branch> branchList, ParseException e) {
                            if (e != null) {
                                LOGD(TAG, e.getLocalizedMessage());

                                // On failure the blank slate is shown, the host is notified and
                                // the spinner is stopped, as on success.
                                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                                mCallback.onComplete();
                                mSwipeRefreshLayout.setRefreshing(false);
                            } else {
                                handleBranches(pinName, branchList, false);
                            }
                        }
                    }, getSkipAmount(), filterByUser, useLocation ? geoLocation : null);
        }
    }

    private void updateCache(final String pinName, List<Branch> itemList){
        if(allBranches == null){
            allBranches = new ArrayList<>();
        }

        // Appending before pinning means the pin holds every page loaded so far, not only the
        // newest one.
        allBranches.addAll(itemList);

        // Pinning runs in the unpin callback so the old copy is removed before the full list is
        // written; the unpin result is not checked before re-pinning.
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                ParseObject.pinAllInBackground(pinName, allBranches);
            }
        });
    }

    private void handleBranches(final String pinName, final List<Branch> itemList, boolean clearAdapter){
        mProgressStatus.setVisibility(View.GONE);

        if (itemList.size() > 0) {
            // The skip amount advances by one for each non-empty result and is passed unchanged as
            // the paging argument of the next query.
            incrementSkipAmount(1);

            // Only paged results fetched while online are cached; search calls pass a null pin
            // name.
            if(AppStatus.getInstance(getActivity()).isOnline() && pinName != null) {
                updateCache(pinName, itemList);
            }

            mBlankSlateView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            if (isAdded()) {
                initCards(itemList, clearAdapter);
            }
        } else {
            // An empty search result clears the old cards; an empty paged result keeps what is
            // already shown.
            if (clearAdapter && mCardArrayAdapter != null) {
                mCardArrayAdapter.clear();
                mCardArrayAdapter.notifyDataSetChanged();
            }
            // The blank slate appears only when no cards remain, so running out of pages does not
            // hide a populated grid.
            if (mCardArrayAdapter == null) {
                mBlankSlateView.setVisibility(View.VISIBLE);
            }else{
                if(mCardArrayAdapter.getCount() == 0){
                    mBlankSlateView.setVisibility(View.VISIBLE);
                }
            }
        }

        mCallback.onComplete();

        // Stop the refreshing indicator
        mSwipeRefreshLayout.setRefreshing(false);

        // The restored position and offset are applied once while added, then cleared.
        if (mListViewStatePosition != ListView.INVALID_POSITION) {

            // Restoring waits until data has loaded so the saved position refers to items that
            // exist; if the fragment is not added, the position stays pending for the next result.
            if (isAdded()) {
                mListView.setSelectionFromTop(mListViewStatePosition, mListViewStateTop);
                mListViewStatePosition = ListView.INVALID_POSITION;
            }
        }
    }


    /**
     * Listeners
     */
    private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
        @Override
        public void onClick(Card card, View view) {
            // The cast holds because initCards creates only BranchCard instances for this
            // listener.
            mCallback.onBranchItemClick(((BranchCard) card).getBranch());
        }
    };

}
