/*
 * Loads cards into a grid and pages more in as the user scrolls to its end. onScroll detects that
 * the last item is visible and that the item count has changed since the last load. It then
 * records that count in mPreviousTotalCount and calls refresh(false), which subclasses extend to
 * fetch the next batch. refresh(true) instead empties the adapter and resets both the skip counter
 * and the recorded count. A zero recorded count is what makes refresh show the progress view.
 */
package com.telnonix.mobile.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import com.telnonix.mobile.android.R;

import it.gmariotti.cardslib.library.internal.CardGridArrayAdapter;
import it.gmariotti.cardslib.library.view.CardGridView;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

/**
 * This is the base fragment for all fragments that require the use of a grid view
 */
public abstract class BaseGridFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private static final String TAG = makeLogTag(BaseGridFragment.class);

    /**
     * Paging offset for subclasses; reset to 0 by refresh(true) and moved forward by
     * incrementSkipAmount.
     */
    private int skipAmount = 0;


    protected View mProgressStatus;
    protected CardGridView mListView;
    protected CardGridArrayAdapter mCardArrayAdapter;

    /**
     * Item count at which the last load-more was started; 0 means no page has been requested since
     * the last clear.
     */
    protected int mPreviousTotalCount = 0;

    /**
     * Skip Amount Getters and Setters
     */
    public int getSkipAmount() {
        return skipAmount;
    }

    public void setSkipAmount(int skipAmount) {
        this.skipAmount = skipAmount;
    }

    public void incrementSkipAmount(int skipAmount) {
        this.skipAmount += skipAmount;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mProgressStatus = getView().findViewById(R.id.progress_status);
    }

    /**
     * Refresh the Content On the Fragment View
     */
    public void refresh(boolean clearList){
        if(clearList) {
            if (mCardArrayAdapter != null) {
                LOGD(TAG, "Clear Card Array Adapter");
                mCardArrayAdapter.clear();
                LOGD(TAG, "Card Array Adapter Count: " + mCardArrayAdapter.getCount());
            }

            setSkipAmount(0);

            mPreviousTotalCount = 0;
        }

        // On a scroll-triggered call, onScroll has just set this to the nonzero item count, so the
        // progress view replaces the grid only on a first or cleared load.
        if (mPreviousTotalCount == 0) {
            updateViewVisibility(View.VISIBLE, View.GONE, View.GONE);
        }
    }

    public void refresh(boolean clearList, boolean useNetwork){
        refresh(clearList);
    }

    /**
     * Scroll Views
     */

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // ignore
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if(totalItemCount == 0 || mListView == null){
            return;
        }

        boolean loadMore = false;
        // Example: 20 items, first visible 12 and 8 visible gives 12 + 8 >= 20, so the first time
        // a total of 20 is seen a load starts; later events with the same total are ignored until
        // the adapter grows.
        if (mPreviousTotalCount != totalItemCount &&
                firstVisibleItem + visibleItemCount >= totalItemCount) {
            loadMore = true;
        }


        if (loadMore) {
            mPreviousTotalCount = totalItemCount;
            refresh(false);
        }
    }

    /**
     * Helper method to set the visibility of the corresponding views
     * @param progressStatusViewVisibility
     * @param blankSlateViewVisibility
     * @param listViewVisibility
     */
    protected void updateViewVisibility(int progressStatusViewVisibility, int blankSlateViewVisibility, int listViewVisibility){
        // mProgressStatus is not null-checked here, so this needs onActivityCreated to have run
        // first.
        mProgressStatus.setVisibility(progressStatusViewVisibility);
        mBlankSlateView.setVisibility(blankSlateViewVisibility);
        if(mListView != null) {
            mListView.setVisibility(listViewVisibility);
        }
    }

}
