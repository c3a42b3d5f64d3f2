package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.ProductUtility;
import com.telnonix.mobile.android.ui.card.CardImageThumbnail;
import com.telnonix.mobile.android.ui.card.MyPosCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * Card list of call-to-action records, loaded in pages through the base list fragment's skip
 * amount. A search replaces the regular list until the next swipe refresh or activity creation.
 */
public class MyPOSFragment extends BaseListFragment {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * first visible list position.
     */
    private static final String STATE_POSITION = "position";
    /**
     * Bundle key for the pixel offset of the first visible child, saved so the list can return to
     * the same scroll point.
     */
    private static final String STATE_TOP = "top";

    private static final String TAG = LogUtils.makeLogTag(MyPOSFragment.class);
    private int mListViewStatePosition;
    private int mListViewStateTop;
    /**
     * Product mode read once in onCreateView and passed to every regular list query. It must be
     * set before onActivityCreated starts the first load.
     */
    private boolean multiProducts;

    // flag to check whether list is searched by query or not
    public boolean searchRecord = false;

    /**
     * The hosting activity, set in onAttach. It is told after every successful load or search so
     * it can react to the refresh ending.
     */
    OnMyPOSRefreshCompleteListener mCallback;

    // Container Activity must implement this interface
    public interface OnMyPOSRefreshCompleteListener {
        public void onComplete();

    }
    @Override
    public int getTitleResourceId() {
        return R.string.job_card_request;
    }

    public MyPOSFragment() {

    }

    /**
     * The host activity must implement OnMyPOSRefreshCompleteListener. Any other host fails here,
     * when the fragment attaches, rather than later inside a query callback.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnMyPOSRefreshCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTicketRequestRefreshCompleteListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.ticket_request_list, container, false);
        final ImageView imageView = (ImageView) root.findViewById(R.id.image_view);
        final TextView txtTitle = (TextView) root.findViewById(R.id.title_name);
        final TextView txtMessage = (TextView) root.findViewById(R.id.message_name);

        imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_assignment_ind_black_36dp));

        txtTitle.setText("No " + getString(R.string.job_card_request_message) + "s");
        txtMessage.setText("When you have " + getString(R.string.job_card_request_message) + "s, you'll see them here");

        // Restore list view position on configuration change
        if (null == savedInstanceState) {
            // INVALID_POSITION means there is no saved position to restore, and the callbacks
            // check for this value.
            mListViewStatePosition = ListView.INVALID_POSITION;
            mListViewStateTop = 0;
        } else {
            mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, ListView.INVALID_POSITION);
            mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
        }

        ProductUtility productUtility = new ProductUtility();
        // A fresh ProductUtility is used because nothing shown keeps one. The result decides which
        // query loadPOSRequest builds.
        multiProducts = productUtility.multipleProducts(getActivity());
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The position is saved only while the fragment is attached, since mListView may not exist
        // outside that state. With no visible child the offset falls back to 0.
        if (isAdded()) {
            final View childView = mListView.getChildAt(0);
            final int top = childView == null ? 0 : childView.getTop();
            outState.putInt(STATE_POSITION, mListView.getFirstVisiblePosition());
            outState.putInt(STATE_TOP, top);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Swiping refreshes the list
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Not a search, so the regular list is loaded
                searchRecord = false;
                // list by swipping should clear the existing list
                refreshContent(true);
            }
        });
        // Not a search, so the regular list is loaded
        searchRecord = false;
        // Start the query to load the list
        refreshContent(true);
    }

    @Override
    public void refreshContent(boolean clearList) {
        super.refreshContent(clearList);
        if (false == searchRecord) {
            loadPOSRequest();
        }
    }

    /**
     * Fetches the next page at the current skip amount and adds it to the list. The skip amount
     * goes up by one only when the page is not empty, so an empty page leaves the cursor where it
     * was.
     */
    public void loadPOSRequest() {
        final ParseQuery<CallToAction> query = CallToAction.query(multiProducts);
        CallToAction.findInBackground(new FindCallback<CallToAction>() {
            @Override
            public void done(List<CallToAction> objects, ParseException e) {
                if (e != null) {
                    // If there was a problem, log it and switch the visible views
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    // A failed query shows the second view (the no-connection state), stops the
                    // refresh spinner and fires the completion callback.
                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                    if (mCallback != null) {
                        mCallback.onComplete();
                    }
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                } else {

                    if (objects.size() > 0) {

                        // The skip amount goes up even if the fragment has been detached, so the
                        // page is counted as consumed whether or not it is shown.
                        incrementSkipAmount(1);
                        // add the cards into list only if the fragment is added, else show the no internet connection
                        if (isAdded()) {
                            updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                            initCards(objects);

                        } else if (null == mCardArrayAdapter) {
                            LogUtils.LOGD(TAG, "mCardArrayAdapter == null");
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        } else if (mCardArrayAdapter.getCount() == 0) {
                            LogUtils.LOGD(TAG, "mCardArrayAdapter.getCount() == 0");
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        }
                    } else {
                        // if there is no more records and list itself is empty, show no internet connection
                        if (null == mCardArrayAdapter) {
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        } else if (mCardArrayAdapter.getCount() == 0) {
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        }
                    }
                    if (mCallback != null) {
                        mCallback.onComplete();
                    }
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    // Once a load finishes while the fragment is attached, the saved position
                    // is applied and counts as used. Later loads will not try to restore it again.
                    if (ListView.INVALID_POSITION != mListViewStatePosition && isAdded()) {
                        mListView.setSelectionFromTop(mListViewStatePosition, mListViewStateTop);
                        mListViewStatePosition = ListView.INVALID_POSITION;
                    }
                }
            }
        }, getSkipAmount(), query);
    }

    /**
     * Builds one MyPosCard with a thumbnail for each record. The first call creates the staggered
     * adapter and its animation wrapper; later calls add to that adapter, which is how paged loads
     * build up.
     */
    public void initCards(List<CallToAction> objects) {
        ArrayList<Card> cards = new ArrayList<Card>();
        int i = 0;
        for (i = 0; i < objects.size(); i++) {
            CallToAction callToAction = objects.get(i);
            ProductUtility productUtility = new ProductUtility();
            // The product mode is read again for every card instead of using the multiProducts
            // field.
            boolean value = productUtility.multipleProducts(getActivity());
            CardImageThumbnail thumb = new CardImageThumbnail(getActivity());
            thumb.setExternalUsage(true);
            thumb.setCallToAction(callToAction);
            MyPosCard myPOSCard = new MyPosCard(getActivity(), R.layout.my_pos_card_inner_content);
            myPOSCard.setMultipleProducts(value);
            myPOSCard.setCallToAction(callToAction);
            myPOSCard.addCardThumbnail(thumb);
            cards.add(myPOSCard);
        }
        // Cards can be built after the fragment is detached, but they are attached to the list
        // only while there is an activity to give the adapter.
        if (getActivity() != null) {
            if (null == mCardArrayAdapter) {

                mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cards);
                // The inner view type count of 2 tells the adapter how many distinct card layouts
                // it can recycle. If a second card layout is added, this count has to cover it.
                mCardArrayAdapter.setInnerViewTypeCount(2);
                AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);
                // Set the necessary ListView
                animCardArrayAdapter.setAbsListView(mListView);
                // Set the a ListView for UndoBarController and Card onSwipe action
                mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);

            } else {
                mCardArrayAdapter.addAll(cards);
                mCardArrayAdapter.notifyDataSetChanged();
            }
        }

    }

    // Doing the actual search query
    public void doFinalSearchQuery(String searchText) {
        // Search Records
        super.refreshContent(true);
        // This flag must be set after super.refreshContent. The base call may call refreshContent
        // back, and that must still load the regular list at that point.
        searchRecord = true;
        CallToAction.findInBackgroundPOS(new FindCallback<CallToAction>() {
            @Override
            public void done(List<CallToAction> objects, ParseException e) {
                if (e != null) {
                    // If there was a problem, log it and switch the visible views
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                } else {

                    if(objects.size() > 0) {

                        incrementSkipAmount(1);
                        // add the cards into list only if the fragment is added, else show the no internet connection
                        if (isAdded()) {
                            updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                            initCards(objects);

                        } else if (null == mCardArrayAdapter) {
                            LogUtils.LOGD(TAG, "mCardArrayAdapter == null");
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        } else if (mCardArrayAdapter.getCount() == 0) {
                            LogUtils.LOGD(TAG, "mCardArrayAdapter.getCount() == 0");
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        }
                    } else {
                        // if there is no more records and list itself is empty, show no internet connection
                        if (null == mCardArrayAdapter) {
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        } else if (mCardArrayAdapter.getCount() == 0) {
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        }
                    }
                    if (mCallback != null) {
                        mCallback.onComplete();
                    }
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    if (ListView.INVALID_POSITION != mListViewStatePosition && isAdded()) {
                        mListViewStatePosition = ListView.INVALID_POSITION;
                    }
                }
            }
        }, getSkipAmount(), searchText);
    }
}
