/*
 * Loads the current Parse user's scorecards from a cloud function and shows each one as a card in
 * a staggered, scale-in animated list; tapping a card opens ScorecardByBranchesActivity for that
 * scorecard. The first load in onActivityCreated and each pull-to-refresh call
 * refreshContent(true), which runs the inherited refresh and then queryScorecard; its background
 * callback picks which of the three views to show, passes non-empty results to
 * initCardsWithScorecards, notifies the host activity and stops the spinner. The list's first
 * visible position is saved with the instance state, read back in onCreateView and applied after
 * the next result arrives.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Agency;
import com.telnonix.mobile.android.ui.card.ScorecardCard;
import com.telnonix.mobile.android.ui.phone.ScorecardByBranchesActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ScorecardFragment extends BaseListFragment {
    private static final String TAG = LogUtils.makeLogTag(ScorecardFragment.class);
    private int filterType = 0;

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    /**
     * The host activity must implement this, because onAttach casts it; onComplete is called once
     * for each finished query, whether it failed, returned null or returned scorecards.
     */
    public interface OnScorecardRefreshCompleteListener {
        public void onComplete();
    }

    //// ================================== LIFECYCLE ================================== ////

    OnScorecardRefreshCompleteListener mCallback;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // An activity that does not implement the listener fails here with a
            // ClassCastException naming that activity, so the fragment never runs with a null
            // mCallback.
            mCallback = (OnScorecardRefreshCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnScorecardRefreshCompleteListener");
        }
    }// end onAttach

    @Override
public void onDetach() {
    super.onDetach();
}

    /////////////////////////////////////////////////////////////////////////////////////////////
    //                              Create Fragment Components                                 //
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = (ViewGroup) inflater.inflate(R.layout.fragment_scorecards_list,
                container, false);

        // A restored state sets the list position to reapply after the next query; a fresh start
        // uses INVALID_POSITION, which turns the restore step in queryScorecard off.
        if (savedInstanceState != null) {
            mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, ListView.INVALID_POSITION);
            mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
        } else {
            mListViewStatePosition = ListView.INVALID_POSITION;
            mListViewStateTop = 0;
        }

        return rootView;
    }// end onCreateView

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A swipe reloads with clearCards true, the same call as the initial load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent(true);
            }
        });

        refreshContent(true);
    }// end onActivityCreated

    /////////////////////////////////////////////////////////////////////////////////////////////
    //                                    Parse Queries                                        //
    ////////////////////////////////////////////////////////////////////////////////////////////

    private void queryScorecard(){
        ParseUser user = ParseUser.getCurrentUser();
        String scorecardCode = "0";

        // The current user must be logged in and have userType and agency set, since both are
        // dereferenced without checks; a user type of "BLACKOPS-USER" sends scorecard code "2",
        // any other type sends "0".
        if(user.get("userType").toString().equals("BLACKOPS-USER")){
            scorecardCode = "2";
        }
        else{
            scorecardCode = "0";
        }

        Agency agency = (Agency)user.get("agency");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("userId", user.getObjectId());
        params.put("agencyId", agency.getObjectId());
        // Page size is fixed at 10; the skip value comes from the inherited counter, which is
        // raised by one only after a page that returned at least one scorecard.
        params.put("limit", 10);
        params.put("skip", getSkipAmount());
        params.put("scorecardCode", scorecardCode);

        ParseCloud.callFunctionInBackground("getScorecardsForUserTest", params, new FunctionCallback<Object>() {
            public void done(Object object, ParseException e) {
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    // This call shows only the middle (empty) view. On
                    // this error path the refresh spinner is stopped and the listener is called.
                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                    mCallback.onComplete();
                    mSwipeRefreshLayout.setRefreshing(false);
                }else {
                    // A null result is handled like an error: the empty view is shown, the
                    // listener is notified and the spinner stops.
                    if (object == null) {
                        updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        mCallback.onComplete();
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else {
                        HashMap response = (HashMap) object;
                        // The response must be a map whose "scorecards" entry is a list of maps,
                        // one per scorecard, as read field by field in initCardsWithScorecards.
                        ArrayList<HashMap> scorecardHash = (ArrayList<HashMap>) response.get("scorecards");
                        if (scorecardHash.size() > 0) {
                            incrementSkipAmount(1);
                            // A result can arrive after the fragment has been detached, so the
                            // views and cards are only touched while it is still added.
                            if (isAdded()) {
                                updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                                initCardsWithScorecards(scorecardHash);
                            }
                        } else if (mCardArrayAdapter == null) {
                            LogUtils.LOGD(TAG, "mCardArrayAdapter == null");
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        } else if (mCardArrayAdapter.getCount() == 0) {
                            LogUtils.LOGD(TAG, "mCardArrayAdapter.getCount() == 0");
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        }
                        mCallback.onComplete();
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The saved position is applied once and then reset to INVALID_POSITION,
                        // so later pages and refreshes do not jump the list back to it.
                        if (mListViewStatePosition != ListView.INVALID_POSITION) {
                            if (isAdded()) {
                                mListView.setSelection(mListViewStatePosition);
                                mListViewStatePosition = ListView.INVALID_POSITION;
                            }
                        }

                    }
                }// end else
            }
        });// end done
    }

    private void oldQuery(){
    }

    @Override
    public void refreshContent(boolean clearCards) {
        // The inherited refresh runs before the query is sent, and the cards that come back are
        // merged into the adapter by initCardsWithScorecards.
        super.refreshContent(clearCards);
        queryScorecard();
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //                                   ACTIONBAR STUFF                                       //
    ////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public int getTitleResourceId() {
        return R.string.title_scorecards_fragment;
    }

    /**
     * Set in onCreateView from the saved state; the position is consumed by the first query result
     * that finds the fragment still added.
     */
    private int mListViewStatePosition;
    private int mListViewStateTop;

    private static final String STATE_POSITION = "position";
    private static final String STATE_TOP = "top";



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The list is only read while the fragment is added; otherwise nothing is written and
        // onCreateView falls back to INVALID_POSITION.
        if(isAdded()){
            int i = 0;
            View v = mListView.getChildAt(0);
            if(v != null){
                // The first visible child's top gives its pixel offset within the list; with no
                // children the offset stays 0.
                i = v.getTop();
            }
            outState.putInt(STATE_POSITION, mListView.getFirstVisiblePosition());
            outState.putInt(STATE_TOP, i);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Every card built here is a ScorecardCard, which makes the casts valid; its id, name and logo
     * string are passed on as the "scorecardId", "scorecardName" and "logo" extras.
     */
    private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
        @Override
        public void onClick(Card card, View v) {
            String scorecardId = ((ScorecardCard) card).getScorecardId();
            String scorecardName = ((ScorecardCard) card).getScorecardName();
            String logo = ((ScorecardCard) card).getThumbnailString();
            Intent intent;

            intent = new Intent(getActivity(), ScorecardByBranchesActivity.class);
            intent.putExtra("scorecardId", scorecardId);
            intent.putExtra("scorecardName", scorecardName);
            intent.putExtra("logo", logo);
            startActivity(intent);
        }
    };

    private void initCardsWithScorecards(ArrayList<HashMap> scorecardHash) {
        final ArrayList<Card> cards = new ArrayList<Card>();
        for(int i = 0;i < scorecardHash.size();i++) {
            HashMap scorecardHashMap = scorecardHash.get(i);
            String scorecardId = (String)scorecardHashMap.get("scorecardId");
            String scorecardName = (String)scorecardHashMap.get("scorecardName");
            String thumbnailString = (String)scorecardHashMap.get("logo");
            // The cast unboxes the value, so "storeNumber" must be an Integer in the response, or
            // this throws.
            int branchCount = (int)scorecardHashMap.get("storeNumber");

            ScorecardCard scorecardCard = new ScorecardCard(getActivity());
            scorecardCard.setScorecardId(scorecardId);
            scorecardCard.setScorecardName(scorecardName);
            scorecardCard.setThumbnailString(thumbnailString);
            scorecardCard.setBranchCount(branchCount);
            scorecardCard.setOnClickListener(mCardListener);

            cards.add(scorecardCard);
        }
        // Cards are only added to the adapter while an activity is attached, because the adapter
        // is built from it.
        if(getActivity() != null) {
            if (mCardArrayAdapter == null) {
                // The first non-empty page creates the card adapter and wraps it in a scale-in
                // animation adapter; the list is given both, the wrapper for display and the inner
                // adapter for the cards.
                mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cards);
                mCardArrayAdapter.setInnerViewTypeCount(2);
                AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);
                animCardArrayAdapter.setAbsListView(mListView);
                mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);
            } else {
                int index = 0;
                // An empty adapter, after a clearing refresh for example, takes the whole page
                // without a duplicate check.
                if(mCardArrayAdapter.getCount() == 0){
                    mCardArrayAdapter.addAll(cards);
                }
                else {
                    // add only cards whose scorecard is not already in the adapter
                    for(index = 0;index < cards.size();index++){
                        ScorecardCard newCard = (ScorecardCard)cards.get(index);
                        boolean doesScorecardExist = false;
                        // Each new card is compared by scorecardId against every card already
                        // held; for example, with A and B loaded and a page bringing B and C, only
                        // C is appended.
                        for(int i = 0;i < mCardArrayAdapter.getCount();i++){
                            ScorecardCard existingCard = (ScorecardCard)mCardArrayAdapter.getItem(i);
                            if(existingCard.getScorecardId().equals(newCard.getScorecardId())){
                                doesScorecardExist = true;
                                break;
                            }
                        }
                        if(!doesScorecardExist){
                            mCardArrayAdapter.add(newCard);
                        }
                    }
                }
                // Called once after all additions, so the list redraws a single time for the whole
                // page.
                mCardArrayAdapter.notifyDataSetChanged();
            }
        }
    }//end initCardsWithScorecards

}// end ScorecardFragment
