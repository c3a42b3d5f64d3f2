/*
 * Lists the current user's promotions as cards in a staggered grid, with paging, swipe-to-refresh
 * and an open/closed filter. refreshContent chooses a source. Offline, it queries promotions
 * pinned locally under a per-user name, 20 at a time, newest EndDate first. Online, it calls the
 * cloud function getPromotionsForUser, reads the "promotions" entry of the returned map, and
 * re-pins that page. Both paths feed initCardsWithPromotions, which skips promotions already shown
 * by objectId and creates the animated adapter on the first batch. Every finished load, failed or
 * not, calls the host's onComplete and stops the swipe spinner. Tapping a card opens the by-store
 * screen for that promotion.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.ui.card.PromotionCard;
import com.telnonix.mobile.android.ui.phone.PromotionByStoreActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PromotionsFragment extends BaseListFragment {

    private static final String TAG = LogUtils.makeLogTag(PromotionsFragment.class);
    /**
     * Filter codes used by refreshContent: ALL adds no condition, OPEN matches open == true, and
     * CLOSED matches open == false.
     */
    private static final int PROMOTION_FILTER_ALL = 0;
    private static final int PROMOTION_FILTER_OPEN = 1;
    private static final int PROMOTION_FILTER_CLOSED = 2;

    /**
     * The host activity, cast in onAttach. refreshContent calls its onComplete on every success,
     * empty and error path.
     */
    OnPromotionRefreshCompleteListener mCallback;
    /**
     * Maps each objectId already turned into a card to its promotion, so overlapping or repeated
     * pages add no duplicate cards. It is created in onActivityCreated, before the first
     * refreshContent, which depends on it.
     */
    private HashMap<String, Promotion> mAddedPromotionIds;
    /**
     * Changing it does not reload anything; the new filter applies on the next refreshContent.
     */
    private int filterType = PROMOTION_FILTER_ALL;

    // The position of the item at the top of the list is saved here
    private static final String STATE_POSITION = "position";
    private static final String STATE_TOP = "top";
    private int mListViewStatePosition;
    private int mListViewStateTop;

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach time, with a message
            // naming the activity.
            mCallback = (OnPromotionRefreshCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPromotionRefreshCompleteListener");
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
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_promotions_list, container,
                false);
        TextView txtTile = (TextView)root.findViewById(R.id.title_name);
        // The empty-state title and subtitle are built from the promotion_name string, for example
        // "No " followed by that name.
        txtTile.setText("No " + getString(R.string.promotion_name));
        TextView txtDecription = (TextView)root.findViewById(R.id.subtitle_name);
        txtDecription.setText("When you have " + getString(R.string.promotion_name) + ", you'll see them here");

        // Restore the previous ListView state
        if (savedInstanceState != null) {
            // INVALID_POSITION means no saved scroll state. These values are stored but are not
            // applied here.
            mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, ListView.INVALID_POSITION);
            mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
        } else {
            mListViewStatePosition = ListView.INVALID_POSITION;
            mListViewStateTop = 0;
        }

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A swipe does a full refresh, which clears the record of shown ids before loading.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent(true);
            }
        });
        // The id map is created here, before the first load, which is a full refresh that clears
        // it.
        mAddedPromotionIds = new HashMap<String, Promotion>();
        refreshContent(true);
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_promotions_fragment;
    }

    /*
    Saves the scroll position of the ListView
    into the instance state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (isAdded()) {
            // Save ListView state
            int position = mListView.getFirstVisiblePosition();
            int top = 0;
            View v = mListView.getChildAt(0);
            if (v != null) {
                top = v.getTop();
            }
            // Set the position and top to be stored in the outState
            outState.putInt(STATE_POSITION, position);
            outState.putInt(STATE_TOP, top);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void refreshContent(boolean clearList) {
        super.refreshContent(clearList);
        // A full refresh forgets the shown ids so the same promotions can be added again.
        if (clearList) {
            mAddedPromotionIds.clear();
        }
        // Offline reads and online caching share this per-user pin name, so the offline query sees
        // whatever the last online load pinned.
        final String promoPinName = "promotions"
                + ParseUser.getCurrentUser().getObjectId();
        if (!AppStatus.getInstance(getActivity()).isOnline()) {
            ParseQuery<Promotion> promotionParseQuery = ParseQuery.getQuery(Promotion.class);
            if (filterType != PROMOTION_FILTER_ALL) {
                if (filterType == PROMOTION_FILTER_OPEN) {
                    promotionParseQuery.whereEqualTo("open", true);
                } else if (filterType == PROMOTION_FILTER_CLOSED) {
                    promotionParseQuery.whereEqualTo("open", false);
                }
            }
            // Includes the related objects so that cards built from the local pin can read them
            // without a network fetch.
            promotionParseQuery.include("branch");
            promotionParseQuery.include("retailer");
            promotionParseQuery.include("agency");
            promotionParseQuery.include("type");
            promotionParseQuery.include("product");
            promotionParseQuery.include("product.principle");
            promotionParseQuery.include("activationType");
            promotionParseQuery.addDescendingOrder("EndDate");
            promotionParseQuery.setLimit(20);
            // The skip value comes from the base class and is advanced by one after each non-empty
            // page.
            promotionParseQuery.setSkip(getSkipAmount());
            promotionParseQuery.fromPin(promoPinName);
            promotionParseQuery.findInBackground(new FindCallback<Promotion>() {
                @Override
                public void done(List<Promotion> promotions, ParseException e) {
                    if (e != null) {
                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                        updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        mCallback.onComplete();
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else {
                        // Cards are added only while the fragment is still attached, though the
                        // skip amount advances either way.
                        if (promotions.size() > 0) {
                            incrementSkipAmount(1);
                            if(isAdded()) {
                                updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                                initCardsWithPromotions(promotions);
                            }
                        } else { // No more items
                            // An empty page shows the empty state only if no cards exist yet. When
                            // paging past the end of a filled list, the cards already shown stay.
                            if (mCardArrayAdapter == null) {
                                LogUtils.LOGD(TAG, "mCardArrayAdapter == null");
                                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            } else if (mCardArrayAdapter.getCount() == 0) {
                                LogUtils.LOGD(TAG, "mCardArrayAdapter.getCount() == 0");
                                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            }
                        }
                        // The listener is notified and the spinner is stopped here on success, and
                        // in the error branch above on an error.
                        mCallback.onComplete();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userId",ParseUser.getCurrentUser().getObjectId());
            // The cloud function receives the skip as a string and the filter as "1" or "0". The
            // "open" key is left out when all promotions are requested.
            params.put("skip",String.valueOf(getSkipAmount()));
            if (filterType != PROMOTION_FILTER_ALL) {
                if (filterType == PROMOTION_FILTER_OPEN) {
                    params.put("open","1");
                } else if (filterType == PROMOTION_FILTER_CLOSED) {
                    params.put("open","0");
                }
            }

            ParseCloud.callFunctionInBackground("getPromotionsForUser", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object response, ParseException e) {
                    if (e != null) {
                        e.printStackTrace();
                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                        updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        mCallback.onComplete();
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else {
                        // A null response is handled like an error: the empty state is shown, the
                        // host is notified and the spinner stops.
                        if (response == null) {
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            mCallback.onComplete();
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else {
                            List<Promotion> promotions;
                            try {
                                // The response must be a HashMap holding a list under
                                // "promotions". Any other shape raises a ClassCastException, which
                                // is handled like an error and returns early, so the code below
                                // runs only with a list.
                                promotions = (List<Promotion>)((HashMap)response).get("promotions");
                                LogUtils.LOGD(TAG,"Promotions size: " + promotions.size());
                            } catch (ClassCastException exception) {
                                exception.printStackTrace();
                                LogUtils.LOGD(TAG,exception.getLocalizedMessage());
                                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                                mCallback.onComplete();
                                mSwipeRefreshLayout.setRefreshing(false);
                                return;
                            }
                            if (promotions.size() > 0) {
                                incrementSkipAmount(1);
                                // Only a non-empty page is cached, and only after re-checking that
                                // the device is online.
                                if (AppStatus.getInstance(getActivity()).isOnline()) {
                                    updatePromoCache(promoPinName, promotions);
                                }
                                if(isAdded()) {
                                    updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                                    initCardsWithPromotions(promotions);
                                }
                            } else { // No more items
                                if (mCardArrayAdapter == null) {
                                    LogUtils.LOGD(TAG, "mCardArrayAdapter == null");
                                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                                } else if (mCardArrayAdapter.getCount() == 0) {
                                    LogUtils.LOGD(TAG, "mCardArrayAdapter.getCount() == 0");
                                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                                }
                            }
                            mCallback.onComplete();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a card for each promotion not yet shown and appends it to the grid adapter. It
     * returns without changes if the fragment has no activity.
     */
    private void initCardsWithPromotions(List<Promotion> promotions) {
        ArrayList<Card> cards = new ArrayList<Card>();
        if (getActivity() == null) {
            return; // Do nothing
        }
        for (int i = 0; i < promotions.size(); i++) {
            Promotion promotion = promotions.get(i);
            String tempPromotionObjectId = promotion.getObjectId();
            if (mAddedPromotionIds.get(tempPromotionObjectId) == null) { //the Promotion is not already in the list
                // Create a Card
                PromotionCard promotionCard = new PromotionCard(getActivity());
                promotionCard.setProductLabel(getString(R.string.product_label));
                promotionCard.setPromotion(promotion);
                promotionCard.setOnClickListener(mCardListener);
                // The adapter is created lazily, starting with an empty list, on the first batch.
                // It is wrapped in a ScaleInAnimationAdapter and handed to the list as both the
                // external wrapper and the inner adapter, and cards then enter through add.
                if (i == 0 && mCardArrayAdapter == null) {
                    mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cards);
                    mCardArrayAdapter.setInnerViewTypeCount(2);
                    AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);
                    animCardArrayAdapter.setAbsListView(mListView);
                    mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);
                    mCardArrayAdapter.add(promotionCard);
                    mAddedPromotionIds.put(tempPromotionObjectId, promotion);
                } else {
                    mCardArrayAdapter.add(promotionCard);
                    mAddedPromotionIds.put(tempPromotionObjectId, promotion);
                }
            }
        }
        // Notifies the adapter once after the whole batch instead of once per card.
        mCardArrayAdapter.notifyDataSetChanged();
    }

    private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {

        @Override
        public void onClick(Card card, View view) {
            // Every card in this list is a PromotionCard, so the cast holds for clicks from this
            // adapter.
            Promotion promotion = ((PromotionCard) card).getPromotion();
            Intent intent =
                    new Intent(getActivity(), PromotionByStoreActivity.class);
            intent.setData(promotion.getUri());
            startActivity(intent);
        }
    };

    public interface OnPromotionRefreshCompleteListener {

        public void onComplete();
    }

    /**
     * Unpins the whole group and then pins this page inside the callback, so the offline cache
     * holds only the most recently fetched online page. For example, loading page two replaces
     * page one in the pin.
     */
    private void updatePromoCache(final String pinName, final List<Promotion> promotions) {

        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                //Pin the promotions again once the group has been unpinned
                ParseObject.pinAllInBackground(pinName, promotions);
            }
        });

    }

    private void updateCache(final String pinName, final List<Branch> branches) {

        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                //Pin the branches again once the group has been unpinned
                ParseObject.pinAllInBackground(pinName, branches);
            }
        });

    }
}
