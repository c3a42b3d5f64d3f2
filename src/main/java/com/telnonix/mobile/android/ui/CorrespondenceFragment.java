/*
 * Shows communications as clickable cards in a staggered grid, loaded from a background query and
 * reloaded by a swipe gesture. onCreateView reads any saved scroll position into two fields, and
 * onActivityCreated wires the swipe listener and starts the first load. Each load's callback
 * builds or appends cards, hides the progress view, stops the refresh spinner, reports onComplete
 * to the host activity and applies the saved position once. The host activity must implement
 * CorrespondenceFragmentListener, which onAttach checks; a card click passes that card's promotion
 * and branch to it. The inherited skip amount is passed to each query and grows after every
 * non-empty result.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.ui.card.CorrespondenceCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

public class CorrespondenceFragment extends BaseListFragment  {

    private static final String TAG = LogUtils.makeLogTag(CorrespondenceFragment.class);
    /**
     * Bundle keys pairing onSaveInstanceState with onCreateView; both sides must use the same
     * strings or the restored values fall back to their defaults.
     */
    private static final String STATE_POSITION = "position";
    private static final String STATE_TOP = "top";

    //Callback to the host activity
    CorrespondenceFragmentListener mCallback;

    /**
     * First visible list position to restore; AdapterView.INVALID_POSITION means there is nothing
     * to restore, and it is reset to that value once applied.
     */
    private int mListViewStatePosition;
    /**
     * Pixel offset of the first visible child, saved and read back alongside the position.
     */
    private int mListViewStateTop;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface CorrespondenceFragmentListener {
        public void onCorrespondenceItemClick(Promotion promotion, Branch branch);
        public void onComplete();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails here rather than later at the first click or load callback if the
            // activity lacks the interface.
            mCallback = (CorrespondenceFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CorrespondenceFragmentListener");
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_branches_list,
                container, false);

        // With no saved state, both fields start at their "nothing to restore" values so the load
        // callback skips setSelection.
        if (savedInstanceState != null) {
            mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, AdapterView.INVALID_POSITION);
            mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
        } else {
            mListViewStatePosition = AdapterView.INVALID_POSITION;
            mListViewStateTop = 0;
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A swipe reloads through the same path as the first load, passing true for clearList.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent(true);
            }
        });

        // Starts the first load once the activity exists, since the callbacks touch the host
        // activity and inherited views.
        refreshContent(true);
    }

    @Override
    public int getTitleResourceId() {
        // A positive resource id from getTitleResource wins; zero or below falls back to the
        // default title string.
        return (getTitleResource() > 0 ? getTitleResource() : R.string.title_my_stores_fragment);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Skipped while detached so the list view is not read when the fragment has no views.
        if (isAdded()) {
            View v = mListView.getChildAt(0);
            // Uses 0 when the list has no children; a partly scrolled first row has a negative
            // top, for example -40 when 40 pixels are off screen.
            int top = (v == null) ? 0 : v.getTop();
            outState.putInt(STATE_POSITION, mListView.getFirstVisiblePosition());
            outState.putInt(STATE_TOP, top);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * One listener shared by every card built in initCards.
     */
    private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
        @Override
        public void onClick(Card card, View view) {
            // The cast holds because initCards is the only place cards get this listener, and it
            // creates only CorrespondenceCard instances.
            mCallback.onCorrespondenceItemClick(((CorrespondenceCard) card).getCommunication().getPromotion(),
                    ((CorrespondenceCard) card).getCommunication().getBranch());
        }
    };

    /**
     * Turns one page of communications into cards, one per item in list order; the first call
     * builds the adapter chain and later calls append to it.
     */
    private void initCards(List<Communication> communications) {
        ArrayList<Card> cards = new ArrayList<Card>();
        for (int i = 0; i < communications.size(); i++) {
            Communication communication = communications.get(i);
            CorrespondenceCard correspondenceCard = new CorrespondenceCard(getActivity());

            correspondenceCard.setCommunication(communication);
            correspondenceCard.setOnClickListener(mCardListener);

            cards.add(correspondenceCard);
        }
        // On the first call the card adapter is wrapped in a scale-in animation adapter, and the
        // list receives both the wrapper and the inner adapter.
        if (mCardArrayAdapter == null) {
            mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cards);
            mCardArrayAdapter.setInnerViewTypeCount(2);
            AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);
            animCardArrayAdapter.setAbsListView(mListView);
            mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);
        } else {
            // Later pages are added after the cards already shown, so repeated loads extend the
            // grid.
            mCardArrayAdapter.addAll(cards);
            mCardArrayAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void refreshContent(boolean clearList) {
        super.refreshContent(clearList);

        Communication.findInBackground(new FindCallback<Communication>() {
            public void done(List<Communication> communications, ParseException e) {
                // On failure the error is logged, and the progress view and refresh spinner are
                // cleared before onComplete is reported.
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    mProgressStatus.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                    mCallback.onComplete();
                } else {

                    mProgressStatus
                            .setVisibility(View.GONE);

                    // The skip grows by 1 per non-empty page, not by the page size: after three
                    // non-empty loads it is 3 higher than at the start.
                    if (communications.size() > 0) {
                        incrementSkipAmount(1);
                        mBlankSlateView.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        // initCards needs getActivity, so cards are built only while the fragment
                        // is attached.
                        if (isAdded()) {
                            initCards(communications);
                        }
                    } else {
                        // An empty page shows the blank slate only when no cards exist at all;
                        // cards from earlier pages stay visible.
                        if (mCardArrayAdapter == null) {
                            mBlankSlateView.setVisibility(View.VISIBLE);
                        } else {
                            if (mCardArrayAdapter.getCount() == 0) {
                                mBlankSlateView.setVisibility(View.VISIBLE);
                            }
                        }

                    }

                    // The host is told the load finished on both the success and the failure path.
                    mCallback.onComplete();

                    mSwipeRefreshLayout.setRefreshing(false);

                    // Applies the saved position after the first successful load, then clears it
                    // so it is used once only.
                    if (mListViewStatePosition != AdapterView.INVALID_POSITION && isAdded()) {
                        mListView.setSelection(mListViewStatePosition);
                        mListViewStatePosition = AdapterView.INVALID_POSITION;
                    }
                }
            }

        }, getSkipAmount());
    }

}
