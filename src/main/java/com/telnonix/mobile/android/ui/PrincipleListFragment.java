/*
 * Shows the current user's principles as a staggered grid of cards, loaded a batch at a time
 * through Principle.findInBackground under a pin name built from the user and agency object ids.
 * refreshContent and doFinalSearchQuery both send their results to handlePrinciples. That handler
 * shows the cards or the blank slate, advances the skip count, stops the swipe spinner and tells
 * the hosting activity through onComplete. While online, each non-empty batch is also added to
 * allPrinciples, and the whole list is re-pinned to the Parse local datastore under that pin name.
 * A scroll position saved in onSaveInstanceState is applied once, after the first load that
 * returns without error.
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
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Agency;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.ui.card.PrincipleCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

public class PrincipleListFragment extends BaseListFragment {
    private static final String TAG = LogUtils.makeLogTag(MyStoresFragment.class);

    private final static String STATE_POSITION = "position";
    private final static String STATE_TOP = "top";

    /**
     * Set in onAttach from the hosting activity; every query callback reports completion and card
     * clicks through it, so it must be set before refreshContent runs.
     */
    PrincipleListFragmentListener mCallback;
    /**
     * Holds every principle from online batches since this fragment was created, in arrival order;
     * updateCache re-pins this whole list, so the pin grows batch by batch instead of holding only
     * the latest one.
     */
    ArrayList<Principle> allPrinciples;

    /**
     * First visible list position to scroll back to, or ListView.INVALID_POSITION when nothing is
     * pending; handlePrinciples uses it once.
     */
    private int mListViewStatePosition;
    /**
     * Pixel offset of that item's top edge from the list top, as read in onSaveInstanceState; it
     * is negative when the item is partly scrolled off.
     */
    private int mListViewStateTop;

    public PrincipleListFragment() {}

    public interface PrincipleListFragmentListener {
        void onComplete();
        void onPrincipleItemClick(Principle principle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host activity must implement the listener; otherwise the cast failure is
            // rethrown with a message naming the activity, so a wrong host fails at attach time
            // rather than at the first callback.
            mCallback = (PrincipleListFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PrincipleListFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_principles_list, container, false);

        if (savedInstanceState != null) {
            // INVALID_POSITION means no position is pending restore. It is also the default
            // when the key is missing.
            mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, ListView.INVALID_POSITION);
            mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
        } else {
            mListViewStatePosition = ListView.INVALID_POSITION;
            mListViewStateTop = 0;
        }

        return root;
    }

    /**
     * Every card built by initCards is a PrincipleCard with this listener, so the cast holds and a
     * tap hands that card's principle to the activity.
     */
    private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
        @Override
        public void onClick(Card card, View view) {
            mCallback.onPrincipleItemClick(((PrincipleCard) card).getPrinciple());
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pull-to-refresh and the first load take the same path, refreshContent(true).
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent(true);
            }
        });

        refreshContent(true);
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_principle_list_fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only while attached; for example item 12 scrolled 40 pixels above the list top
        // saves position 12 and top -40, which handlePrinciples later applies with
        // setSelectionFromTop(12, -40).
        if (isAdded()) {
            View view = mListView.getChildAt(0);
            int top = (view == null) ? 0 : view.getTop();
            int index = mListView.getFirstVisiblePosition();
            outState.putInt(STATE_POSITION, index);
            outState.putInt(STATE_TOP, top);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Wraps each principle in a clickable PrincipleCard. The first call creates the staggered card
     * adapter and hands it to the list behind a ScaleInAnimationAdapter so new cards animate in.
     * Later calls append to that same inherited adapter, so batches accumulate instead of
     * replacing earlier cards. Nothing is attached when the fragment has no activity.
     */
    private void initCards(List<Principle> principles) {
        ArrayList<Card> cards = new ArrayList<Card>();
        for (int i=0; i<principles.size();i++) {
            Principle principle = principles.get(i);
            PrincipleCard card = new PrincipleCard(getActivity());

            card.setPrinciple(principle);
            card.setOnClickListener(mCardListener);

            cards.add(card);
        }

        if (getActivity() != null) {
            if (mCardArrayAdapter == null) {
                mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cards);
                AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);
                animCardArrayAdapter.setAbsListView(mListView);
                mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);
            } else {
                mCardArrayAdapter.addAll(cards);
                mCardArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs a text search in place of the paged query: it calls the base refreshContent directly so
     * this class's own query does not start, then routes results through handlePrinciples with the
     * same pin name, so online search hits are cached like a normal batch.
     */
    public void doFinalSearchQuery(String search) {
        super.refreshContent(true);

        final ParseUser user = ParseUser.getCurrentUser();
        // Requires a logged-in user whose agency field holds an Agency.
        Agency agency = (Agency) user.get("agency");
        // Joining both object ids gives each user and agency pair its own cached set.
        final String pinName = "principles" + user.getObjectId() + agency.getObjectId();

        FindCallback<Principle> searchFindCallback =
                new FindCallback<Principle>() {

                    @Override
                    public void done(List<Principle> principles, ParseException e) {
                        handlePrinciples(pinName, principles, e);
                    }
                };

        Principle.findInBackground(search, searchFindCallback, getActivity());
    }

    @Override
    public void refreshContent(boolean clearList) {
        super.refreshContent(clearList);

        LogUtils.LOGD(TAG, "Refresh principles");

        final ParseUser user = ParseUser.getCurrentUser();
        Agency agency = (Agency) user.get("agency");
        final String pinName = "principles" + user.getObjectId() + agency.getObjectId();

        FindCallback<Principle> findCallback =
                new FindCallback<Principle>() {

                    @Override
                    public void done(List<Principle> principles, ParseException e) {
                        handlePrinciples(pinName, principles, e);
                    }
                };

        // Loads the batch after getSkipAmount(), which handlePrinciples advances by one for each
        // non-empty batch.
        Principle.findInBackground(getActivity(), pinName, findCallback, getSkipAmount());
    }

    /**
     * Handles results from both queries. An empty batch leaves existing cards visible and shows
     * the blank slate only when the adapter is missing or holds no cards.
     */
    private void handlePrinciples(String pinName, List<Principle> principles, ParseException e) {
        if (e != null) {
            LogUtils.LOGD(TAG, e.getLocalizedMessage());
            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
            mCallback.onComplete();
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // An error hides progress through updateViewVisibility, stops the refresh spinner, calls
        // onComplete and returns early.
        mProgressStatus.setVisibility(View.GONE);

        if (principles.size() > 0) {
            incrementSkipAmount(1);

            // The cache is only rewritten while online, so an offline batch does not replace the
            // pinned copy.
            if (AppStatus.getInstance(getActivity()).isOnline()) {
                updateCache(pinName, principles);
            }

            mBlankSlateView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

            // Cards are only built while attached, since initCards needs the activity for each
            // card.
            if (isAdded()) {
                initCards(principles);
            }

        } else if (mCardArrayAdapter == null) {
            mBlankSlateView.setVisibility(View.VISIBLE);
        } else if (mCardArrayAdapter.getCount() == 0) {
            mBlankSlateView.setVisibility(View.VISIBLE);
        }

        mCallback.onComplete();
        mSwipeRefreshLayout.setRefreshing(false);

        // Applied after the cards are added so the saved position exists in the list; resetting to
        // INVALID_POSITION keeps later batches from jumping back.
        if (mListViewStatePosition != ListView.INVALID_POSITION && isAdded()) {
            mListView.setSelectionFromTop(mListViewStatePosition, mListViewStateTop);
            mListViewStatePosition = ListView.INVALID_POSITION;
        }
    }

    /**
     * Appends the batch to allPrinciples, unpins everything under pinName, and re-pins the full
     * list once the unpin finishes; the pin step runs whatever exception the unpin reports. The
     * callback reads allPrinciples when it fires, so batches added before then are pinned too.
     */
    private void updateCache(final String pinName, List<Principle> principles) {
        if (allPrinciples == null) {
            allPrinciples = new ArrayList<Principle>();
        }

        allPrinciples.addAll(principles);

        DeleteCallback deleteCallback = new DeleteCallback() {
            public void done(ParseException e) {
                ParseObject.pinAllInBackground(pinName, allPrinciples);
            }
        };

        ParseObject.unpinAllInBackground(pinName, deleteCallback);
    }
}
