/*
 * Shows cards in a staggered grid under a swipe-to-refresh layout and loads more cards as the user
 * scrolls to the end. onActivityCreated finds the grid, the refresh layout and the progress view,
 * and registers this fragment as the grid's scroll listener. onScroll then both toggles
 * pull-to-refresh and calls refreshContent(false) for the next page. refreshContent(true) empties
 * the adapter and resets the skip amount and the recorded count, and subclasses override it to run
 * the actual query.
 */
package com.telnonix.mobile.android.ui;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;

import com.telnonix.mobile.android.R;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.extra.staggeredgrid.view.CardGridStaggeredView;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

public abstract class BaseListFragment extends BaseFragment implements AbsListView.OnScrollListener {
    private static final String TAG = makeLogTag(BaseListFragment.class);

    /**
     * Paging offset read by subclasses when querying; zeroed on a clearing refresh.
     */
    private int skipAmount = 0;


    protected View mProgressStatus;
    protected CardGridStaggeredView mListView;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected CardGridStaggeredArrayAdapter mCardArrayAdapter;

    /**
     * Item count at which the last load-more began; 0 after a clear, which makes refreshContent
     * show the progress view.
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

        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_to_refresh_layout);

        mListView = (CardGridStaggeredView) getView().findViewById(R.id.list);
        mListView.setOnScrollListener(this);

        // Starts disabled; onScroll enables it only while the grid is scrolled to its very top.
        mSwipeRefreshLayout.setEnabled(false);

        mProgressStatus = getView().findViewById(R.id.progress_status);
    }

    /**
     * Refresh the Content On the Fragment View
     */
    public void refreshContent(boolean clearList){
        if(clearList) {
            if (mCardArrayAdapter != null) {
                LOGD(TAG, "Clear Card Array Adapter");
                mCardArrayAdapter.clear();
                LOGD(TAG, "Card Array Adapter Count: " + mCardArrayAdapter.getCount());
            }

            setSkipAmount(0);

            mPreviousTotalCount = 0;
        }

        if (mPreviousTotalCount == 0) {
            updateViewVisibility(View.VISIBLE, View.GONE, View.GONE);
        }
    }

    public void refreshContent(boolean clearList, boolean useNetwork){
        refreshContent(clearList);
    }

    /**
     * Scroll Views
     */

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // ignore
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When view is scrolled to the top at least 1 pixel of the top row is visible.
        final int topRowVerticalPosition = (mListView == null || mListView.getChildCount() == 0) ? 0 : mListView.getChildAt(0).getTop();

        if(mSwipeRefreshLayout != null) {
            // The first child's top goes negative once the first row is partly scrolled off, and
            // counts as 0 when the grid has no children; pull-to-refresh is enabled only with item
            // 0 first and that top at 0 or more, so a downward swipe elsewhere scrolls the grid
            // instead of refreshing.
            mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
        }

        if(totalItemCount == 0 || mListView == null){
            return;
        }

        boolean loadMore = false;
        // Example: with 10 items, first visible 6 and 4 visible, 6 + 4 >= 10 and the count differs
        // from the recorded one, so the next page is requested once; a list of one item never
        // triggers paging.
        if (mPreviousTotalCount != totalItemCount &&
                firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 1) {
            loadMore = true;
        }


        if (loadMore) {
            mPreviousTotalCount = totalItemCount;
            refreshContent(false);
        }
    }

    /**
     * Helper method to set the visibility of the corresponding views
     * @param progressStatusViewVisibility
     * @param blankSlateViewVisibility
     * @param listViewVisibility
     */
    protected void updateViewVisibility(int progressStatusViewVisibility, int blankSlateViewVisibility, int listViewVisibility){

        // Each view is null-checked, so this may be called before onActivityCreated has found
        // them.
        if (mProgressStatus != null) {
            mProgressStatus.setVisibility(progressStatusViewVisibility);
        }

        if (mBlankSlateView != null) {
            mBlankSlateView.setVisibility(blankSlateViewVisibility);
        }

        if(mListView != null) {
            mListView.setVisibility(listViewVisibility);
        }
    }
}
