/*
 * Shows the current user's call-to-action records as a paged staggered grid of cards, filtered to
 * active records (status not COMPLETED) or completed ones. Each refresh or page load runs a Parse
 * query that skips the pages already loaded. The query reads from a per-user pin when offline, and
 * online results are written back to that pin. mAddedCallToActionIds tracks shown object ids so a
 * record is carded only once, and a full refresh clears it. Tapping a card opens POSDetailActivity
 * with the record's URI. The host activity must implement OnPOSRefreshCompleteListener and is told
 * when each query finishes.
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
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.AnimationAdapter;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.CallToAction;
import com.telnonix.mobile.android.model.ProductUtility;
import com.telnonix.mobile.android.ui.card.CardImageThumbnail;
import com.telnonix.mobile.android.ui.card.POSCard;
import com.telnonix.mobile.android.ui.phone.POSDetailActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class POSFragment extends BaseListFragment {

    /**
     * Bundle keys for the list scroll state written in onSaveInstanceState.
     */
    private static final String STATE_POSITION = "position";
    private static final String STATE_TOP = "top";
    /**
     * With any filterType other than these two, the query adds no status condition.
     */
    private static final int POS_FILTER_ACTIVE = 0;
    private static final int POS_FILTER_COMPLETED = 1;

    private static final String TAG = LogUtils.makeLogTag(POSFragment.class);

    /**
     * First visible list position and its pixel offset, restored in onCreateView. The position is
     * INVALID_POSITION when there is no saved state.
     */
    private int mListViewStatePosition;

    private int mListViewStateTop;

    ProductUtility productUtility;

    private boolean multiproducts;

    /**
     * Keyed by object id. It is created in onActivityCreated, which must run before
     * refreshContent, because refreshContent clears it.
     */
    private HashMap<String, CallToAction> mAddedCallToActionIds;
    private int filterType = POS_FILTER_ACTIVE;

    private TextView txtTitle;

    private TextView txtMessage;

    public interface OnPOSRefreshCompleteListener {
        void onComplete();
    }

    public StoreTabPageFragment.OnStoreTabClickListener mStoreTabListener;

    OnPOSRefreshCompleteListener mCallback;

    public void setCallback(StoreTabPageFragment.OnStoreTabClickListener onStoreTabClickListener) {
        mStoreTabListener = onStoreTabClickListener;
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * Only the next query uses the new value. Cards already shown stay until a refresh.
     */
    public void setFilterType(int mSelected) {
        filterType = mSelected;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host lacking the interface fails at attach, with the activity named in the
            // message.
            mCallback = (OnPOSRefreshCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPOSRefreshCompleteListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (isAdded()) {
            // Saves the first visible position plus the top offset of the first child. Scrolled 40
            // px into item 5, this stores position 5 and top -40. With no children, top is 0.
            final View v = mListView.getChildAt(0);
            final int top = (v == null) ? 0 : v.getTop();
            outState.putInt(STATE_POSITION, mListView.getFirstVisiblePosition());
            outState.putInt(STATE_TOP, top);
        }
        super.onSaveInstanceState(outState);
    }


    @Override
    public int getTitleResourceId() {
        return R.string.title_pos_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A swipe always does a full refresh that clears the seen-id map.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent(true);
            }
        });
        // Built before the first refreshContent call, which clears this map.
        mAddedCallToActionIds = new HashMap<String, CallToAction>();
        refreshContent(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_pos, container, false);
        txtTitle = (TextView) root.findViewById(R.id.title_name);
        txtMessage = (TextView) root.findViewById(R.id.subtitle_name);
        txtTitle.setText(getString(R.string.no_pos_items_title));
        txtMessage.setText(getString(R.string.no_pos_message));
        productUtility = new ProductUtility();
        // Computed once per view creation. It is used both to build the query and on every card.
        multiproducts = productUtility.multipleProducts(getActivity());
        if (savedInstanceState != null) {
            // Restore last scroll state of the list.
            mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, ListView.INVALID_POSITION);
            mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);
        } else {
            mListViewStatePosition = ListView.INVALID_POSITION;
            mListViewStateTop = 0;
        }
        return root;
    }

    @Override
    public void refreshContent(boolean clearList) {
        super.refreshContent(clearList);
        // Clearing the ids lets records already shown be carded again after the list is cleared.
        if (clearList) {
            mAddedCallToActionIds.clear();
        }
        queryCallToAction();
    }

    private void queryCallToAction() {
        // One pin per logged-in user, "POS" followed by the user's object id. This needs a current
        // user.
        final String pinName = "POS" + ParseUser.getCurrentUser().getObjectId();
        ParseQuery<CallToAction> query = CallToAction.createQuery(multiproducts);

        // Skip is pages loaded times the page limit. With a limit of 20 and two pages already
        // loaded, it skips 40.
        query.setSkip(getSkipAmount() * query.getLimit());
        if (!AppStatus.getInstance(getActivity()).isOnline()) {
            query.fromPin(pinName);
        }
        if (filterType == POS_FILTER_ACTIVE) {
            query.whereNotEqualTo("status", "COMPLETED");
        } else if (filterType == POS_FILTER_COMPLETED) {
            query.whereEqualTo("status", "COMPLETED");
        }


        query.findInBackground(new FindCallback<CallToAction>() {
            @Override
            public void done(List<CallToAction> callToActions, ParseException e) {
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    // On error the second visibility argument is set visible, the same state used
                    // below for an empty result.
                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                    mCallback.onComplete();
                    mSwipeRefreshLayout.setRefreshing(false);
                } else {
                    if (callToActions.size() > 0) {
                        // Pins are written only from online results, so the cache always reflects
                        // server data.
                        if (AppStatus.getInstance(getActivity()).isOnline()) {
                            // The first online page replaces the whole pin. Later pages are
                            // added to it, so the pin holds every page fetched.
                            if (getSkipAmount() == 0) {
                                updateCache(pinName, callToActions);
                            } else {
                                ParseObject.pinAllInBackground(pinName, callToActions);
                            }
                        }
                        // Increments the page count only after the skip-zero check above. That
                        // check therefore still describes the page just fetched, and empty pages
                        // never advance paging.
                        incrementSkipAmount(1);
                        // Views are touched only while attached. A late callback still caches the
                        // page and advances paging.
                        if (isAdded()) { // check if we are attached or not
                            updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                            initCards(callToActions);
                        }
                    } else if (mCardArrayAdapter == null) {
                        LogUtils.LOGD(TAG, "mCardArrayAdapter == null");
                        updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);

                    } else if (mCardArrayAdapter.getCount() == 0) {
                        LogUtils.LOGD(TAG, "mCardArrayAdapter.getCount() == 0");
                        updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                    }
                    // Completion and the end of the swipe spinner are signalled on empty and full
                    // pages, and on the error path.
                    mCallback.onComplete();
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Adds a card for each record whose object id is not yet in mAddedCallToActionIds. The id is
     * recorded as its card is added, so repeats within a page or across pages are skipped.
     */
    private void initCards(List<CallToAction> callToActions) {
        List<Card> cards = new ArrayList<Card>();
        if (getActivity() != null) {
            for (int i = 0; i < callToActions.size(); i++) {
                final CallToAction callToAction = callToActions.get(i);
                String tempObjectId = callToAction.getObjectId();
                if (mAddedCallToActionIds.get(tempObjectId) == null) {
                    CardImageThumbnail thumb = new CardImageThumbnail(getActivity());
                    thumb.setExternalUsage(true);
                    thumb.setCallToAction(callToAction);
                    POSCard posCard = new POSCard(getActivity());
                    posCard.setMultiProducts(multiproducts);
                    // These label setters are called on the class, so the text is shared by all
                    // POSCard instances.
                    POSCard.setPosType(getString(R.string.request_type) + ":");
                    POSCard.setProductLabel(getString(R.string.product_label) + ":");
                    posCard.addCardThumbnail(thumb);
                    posCard.setCallToAction(callToAction);
                    posCard.setOnClickListener(mCardListener);
                    // The adapter is made lazily on the first item of the first non-empty page. It
                    // is wrapped in a scale-in animation adapter before going to the list, and the
                    // card is then added through the adapter.
                    if (i == 0 && mCardArrayAdapter == null) {
                        mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cards);
                        mCardArrayAdapter.setInnerViewTypeCount(2);

                        AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);

                        animCardArrayAdapter.setAbsListView(mListView);
                        mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);
                        mCardArrayAdapter.add(posCard);
                        mAddedCallToActionIds.put(tempObjectId, callToAction);
                    } else {
                        mCardArrayAdapter.add(posCard);
                        mAddedCallToActionIds.put(tempObjectId, callToAction);
                    }
                }
            }
        }
        // One notify after the loop covers all cards added in this batch.
        mCardArrayAdapter.notifyDataSetChanged();
    }

    /**
     * The record's URI becomes the intent data, from which POSDetailFragment reads the record id.
     */
    private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
        @Override
        public void onClick(Card card, View view) {
            CallToAction callToAction = ((POSCard) card).getCallToAction();
            Intent intent = new Intent(POSFragment.this.getActivity(), POSDetailActivity.class);
            intent.setData(callToAction.getUri());
            startActivity(intent);
        }
    };

    private void updateCache(final String pinName, final List<CallToAction> list) {
        // Repins inside the unpin callback so the fresh first page is not removed by the unpin. It
        // runs even if the unpin reported an error.
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                ParseObject.pinAllInBackground(pinName, list);
            }
        });
    }

}
