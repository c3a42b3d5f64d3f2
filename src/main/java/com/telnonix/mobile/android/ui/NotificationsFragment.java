/*
 * Lists notifications as cards in a staggered grid with swipe-to-refresh. refreshContent builds a
 * Parse query with an optional type filter and an optional response-state filter. It reads from a
 * local pin on the first pass or while offline, and otherwise queries the server. The callback
 * builds cards in initCards and re-pins fresh online results through updateCache. After the first
 * cached pass it runs the query again online. Clicking a card opens the notification detail screen
 * or the promotion-by-store screen, depending on type. A scroll position saved in
 * onSaveInstanceState is restored once the list has rows, and the host must implement
 * OnNotificationRefreshCompleteListener, which is told after each load.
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
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Notification;
import com.telnonix.mobile.android.model.NotificationType;
import com.telnonix.mobile.android.ui.card.NotificationCard;
import com.telnonix.mobile.android.ui.card.NotificationGeneralCard;
import com.telnonix.mobile.android.ui.card.NotificationPromotionByStoreCard;
import com.telnonix.mobile.android.ui.card.NotificationPromotionCard;
import com.telnonix.mobile.android.ui.phone.NotificationDetailActivity;
import com.telnonix.mobile.android.ui.phone.PromotionByStoreActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.extra.staggeredgrid.internal.CardGridStaggeredArrayAdapter;
import it.gmariotti.cardslib.library.internal.Card;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends BaseListFragment {

    private static final String TAG = LogUtils.makeLogTag(NotificationsFragment.class);

    /**
     * filterType values: ALL adds no query condition, NOT_COMPLETED requires both respondedAt and
     * response to be absent, COMPLETED requires both to be present; any other value also adds no
     * condition.
     */
    private static final int NOTIFICATION_FILTER_ALL = 0;
    private static final int NOTIFICATION_FILTER_NOT_COMPLETED = 1;
    private static final int NOTIFICATION_FILTER_COMPLETED = 2;

    /**
     * Name of a notification type, looked up in notificationTypes to filter the query; it also
     * names the local pin, with "NEWS_FEED" used when it is null.
     */
    private String notificationType;
    private int filterType = NOTIFICATION_FILTER_ALL;
    /**
     * When the lookup in this list finds no type, the query runs without a type filter.
     */
    private List<NotificationType> notificationTypes;
    /**
     * Stays false until the first load callback; while false, queries read from the local pin even
     * when online.
     */
    private boolean calledCacheFirst;
    private static final String STATE_POSITION = "position";
    private static final String STATE_TOP = "top";
    /**
     * ListView.INVALID_POSITION means no scroll position is waiting to be restored.
     */
    private int mListViewStatePosition;
    private int mListViewStateTop;
    private Activity activity;

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public List<NotificationType> getNotificationTypes() {
        return notificationTypes;
    }

    public void setNotificationTypes(List<NotificationType> notificationTypes) {
        this.notificationTypes = notificationTypes;
    }

    /**
     * Told after every load, whether it succeeded or failed, so the host can react to the end of a
     * refresh.
     */
    OnNotificationRefreshCompleteListener mCallback;

    public interface OnNotificationRefreshCompleteListener {
        void onComplete();
    }

    public NotificationsFragment() {
    }

    // Container Activity must implement this interface
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Casting here makes a host without the interface fail at attach time, not inside a
            // later load callback.
            mCallback = (OnNotificationRefreshCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnNotificationRefreshCompleteListener");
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

        final View view = inflater.inflate(R.layout.fragment_notifications_list, container, false);

        // The saved position is read here, but it is only applied in the load callback once the
        // adapter holds rows.
        if (savedInstanceState != null) {

            // Restore last state for checked position.
            mListViewStatePosition = savedInstanceState.getInt(STATE_POSITION, ListView.INVALID_POSITION);
            mListViewStateTop = savedInstanceState.getInt(STATE_TOP, 0);

        } else {
            mListViewStatePosition = ListView.INVALID_POSITION;
            mListViewStateTop = 0;
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        // Listen for the swipe gesture
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent(true);
            }
        });

        // Starts the first load as soon as the activity exists; because calledCacheFirst is still
        // false, this pass reads from the pin.
        refreshContent(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        int top = 0;

        // The offset of the first child lets the restore put that row back at the same pixel
        // position, e.g. row 12 scrolled up by 30px saves position 12 and top -30.
        if (isAdded()) {
            View v = mListView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop();
            outState.putInt(STATE_POSITION, mListView.getFirstVisiblePosition());
            outState.putInt(STATE_TOP, top);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public int getTitleResourceId() {
        // Uses the title resource from the base class when it is positive, and falls back to the
        // home title otherwise.
        return getTitleResource() > 0 ? getTitleResource() : R.string.title_home_fragment;
    }

    /**
     * Builds a card for each notification of a known type and shows them in the list
     */
    private void initCards(List<Notification> notifications) {

        ArrayList<Card> cards = new ArrayList<>();

        // A notification with a null type, or with a type name outside the three handled ones,
        // gets no card, so cards can be shorter than notifications.
        for (int i=0;i<notifications.size(); i++) {

            final Notification notification = notifications.get(i);

            NotificationType type = notification.getType();

            if (type != null) {

                if (type.getName().equals("TYPE_PROMOTION_NOTIFICATION")) {

                    NotificationPromotionCard promotionNotificationCard = new NotificationPromotionCard(getActivity());

                    promotionNotificationCard.setOnClickListener(mCardListener);
                    promotionNotificationCard.setNotification(notification);
                    promotionNotificationCard.setPromotionName(notification.getPromotionName());
                    promotionNotificationCard.setNotificationName(notification.getMessage());

                    // The promotion card only receives a price when one is present.
                    if (notification.getPrice() != null) {
                        promotionNotificationCard.setPrice(notification.getPrice());
                    }

                    promotionNotificationCard.setStartDate(notification.getStartDate());
                    promotionNotificationCard.setPrincipleName(notification.getPromotion().getProduct().
                            getPrinciple().getName());
                    promotionNotificationCard.setBranches(Branch.getUserBranchesByUserID(notification.getPromotion().getBranches()));
                    promotionNotificationCard.setProductName(notification.getPromotion().getProduct().getName());
                    promotionNotificationCard.setPromotionType(notification.getPromotion().getPromotionType().getName());
                    promotionNotificationCard.setSupplierImageUrl(notification.getPromotion().getProduct()
                            .getPrinciple().getThumbnail());

                    cards.add(promotionNotificationCard);

                } else if (type.getName().equals("TYPE_PROMOTION_BY_STORE_NOTIFICATION")) {

                    NotificationPromotionByStoreCard promotionNotificationByStoreCard =
                            new NotificationPromotionByStoreCard(getActivity());

                    promotionNotificationByStoreCard.setOnClickListener(mCardListener);
                    promotionNotificationByStoreCard.setNotification(notification);

                    // The by-store card skips a null promotion name and, below, the principle name
                    // and image when the product has no principle.
                    if (notification.getPromotionName() != null) {
                        promotionNotificationByStoreCard.setPromotionName(notification.getPromotionName());
                    }

                    promotionNotificationByStoreCard.setNotificationName(notification.getMessage());
                    promotionNotificationByStoreCard.setPrice(notification.getPrice());
                    promotionNotificationByStoreCard.setStartDate(notification.getStartDate());

                    if (notification.getPromotion().getProduct().getPrinciple() != null) {
                        promotionNotificationByStoreCard.setPrincipleName(notification.getPromotion().getProduct().
                                getPrinciple().getName());
                        promotionNotificationByStoreCard.setSupplierImageUrl(notification.getPromotion().getProduct()
                                .getPrinciple().getThumbnail());
                    }

                    promotionNotificationByStoreCard.setBranches(Branch.getUserBranchesByUserID(notification.getPromotion().getBranches()));
                    promotionNotificationByStoreCard.setProductName(notification.getPromotion().getProduct().getName());
                    promotionNotificationByStoreCard.setPromotionType(notification.getPromotion().getPromotionType().getName());

                    cards.add(promotionNotificationByStoreCard);

                } else if (type.getName().equals("TYPE_GENERAL_NOTIFICATION")) {

                    NotificationGeneralCard generalNotificationCard = new NotificationGeneralCard(getActivity());

                    generalNotificationCard.setOnClickListener(mCardListener);
                    generalNotificationCard.setNotification(notification);
                    generalNotificationCard.setNotificationName(notification.getName());
                    generalNotificationCard.setNotificationMessage(notification.getMessage());

                    cards.add(generalNotificationCard);
                }
            }

        }

        // After detach getActivity() is null and the adapter is left as it is; the built cards are
        // discarded.
        if (getActivity() != null) {

            // The first call creates the adapter, wraps it in a scale-in animation adapter and
            // attaches both to the list. Later calls append to the existing adapter instead of
            // replacing it.
            if (mCardArrayAdapter == null) {
                //Set the adapter
                mCardArrayAdapter = new CardGridStaggeredArrayAdapter(getActivity(), cards);
                mCardArrayAdapter.setInnerViewTypeCount(2);
                AnimationAdapter animCardArrayAdapter = new ScaleInAnimationAdapter(mCardArrayAdapter);
                animCardArrayAdapter.setAbsListView(mListView);
                mListView.setExternalAdapter(animCardArrayAdapter, mCardArrayAdapter);
            } else {

                mCardArrayAdapter.addAll(cards);
                mCardArrayAdapter.notifyDataSetChanged();
            }

            // An adapter that is still empty after the cards are added gets the same visibility
            // state used for errors and empty results.
            if (mCardArrayAdapter.getCount() == 0) {
                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
            }
        }
    }

    /**
     * Every card given this listener in initCards is cast to NotificationCard to get the
     * notification it was built from.
     */
    private final Card.OnCardClickListener mCardListener = new Card.OnCardClickListener() {
        @Override
        public void onClick(Card card, View view) {

            NotificationCard notificationCard = (NotificationCard) card;
            Notification notification = notificationCard.getNotification();

            NotificationType type = notification.getType();

            Intent intent = null;

            // Promotion and general notifications open the detail screen with the notification's
            // URI as data, which NotificationDetailFragment parses for the id. By-store
            // notifications instead open PromotionByStoreActivity with the promotion's URI.
            if (type.getName().equals("TYPE_PROMOTION_NOTIFICATION") ||
                    type.getName().equals("TYPE_GENERAL_NOTIFICATION")) {

                intent = new Intent(getActivity(), NotificationDetailActivity.class);
                intent.setData(notification.getUri());

            } else if (type.getName().equals("TYPE_PROMOTION_BY_STORE_NOTIFICATION")) {

                intent = new Intent(getActivity(), PromotionByStoreActivity.class);
                intent.setData(notification.getPromotion().getUri());
            }
            startActivity(intent);
        }
    };

    @Override
    public void refreshContent(final boolean clearList) {
        // The query is rebuilt on each refresh, so changes to notificationType, notificationTypes
        // or filterType take effect on the next refresh.
        super.refreshContent(clearList);

        final ParseQuery<Notification> query = Notification.createQuery();

        if (notificationType != null) {

            // notificationType holds the name of the notification type to filter by
            NotificationType type = NotificationType.getNotificationTypeByName(notificationTypes,
                    notificationType);

            if (type != null) {
                LogUtils.LOGD(TAG, "Notification type: " + type.getName());
                query.whereEqualTo("type", type);
            }
        }

        if (filterType != NOTIFICATION_FILTER_ALL) {
            if (filterType == NOTIFICATION_FILTER_NOT_COMPLETED) {
                query.whereDoesNotExist("respondedAt");
                query.whereDoesNotExist("response");

            } else if (filterType == NOTIFICATION_FILTER_COMPLETED) {
                query.whereExists("respondedAt");
                query.whereExists("response");
            }
        }

        // Read from the local pin while offline or until the cache was read once
        if (!(AppStatus.getInstance(getActivity()).isOnline()) || !calledCacheFirst) {
            query.fromPin(notificationType != null ? notificationType : "NEWS_FEED");
            query.setLimit(10);
        }

        // getSkipAmount() is read when the call is made, so it reflects the increments from
        // earlier non-empty results.
        Notification.findInBackground(new FindCallback<Notification>() {
            @Override
            public void done(List<Notification> notifications, ParseException e) {
                // On failure the list shows its empty or error state, but the host is still told
                // and the refresh spinner is still stopped.
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);

                    if (mCallback != null) {
                        mCallback.onComplete();
                    }

                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                } else {
                    LogUtils.LOGD(TAG, "Notifications size: " + notifications.size());
                    if (notifications.size() > 0) {

                        // Increment the number of items we've asked our query to skip...
                        incrementSkipAmount(1);

                        // The size is already known to be positive here, so the else branch runs
                        // only when the fragment is no longer added.
                        if (isAdded() && notifications.size() > 0) {
                            updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);

                            initCards(notifications);

                            // The pin is only rewritten while online, so an offline read never
                            // replaces the cache with its own rows.
                            if (AppStatus.getInstance(getActivity()).isOnline()) {
                                updateCache(notifications, notificationType != null ? notificationType : "NEWS_FEED");
                            }

                        } else {
                            if (mCardArrayAdapter == null) {
                                LogUtils.LOGD(TAG, "mCardArrayAdapter == null");
                                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            } else if (mCardArrayAdapter.getCount() == 0) {
                                LogUtils.LOGD(TAG, "mCardArrayAdapter.getCount() == 0");
                                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            }
                        }
                    } else {

                        if (mCardArrayAdapter == null) {
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                        } else {
                            if (mCardArrayAdapter.getCount() == 0) {
                                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            }
                        }
                    }

                    // Worked sequence: the first pass reads the pin, sets the flag, and when
                    // online calls refreshContent(true) again, which now queries the server. When
                    // offline, the flag is set and later refreshes keep reading the pin while
                    // offline.
                    if (!calledCacheFirst) {
                        calledCacheFirst = true;

                        if (AppStatus.getInstance(getActivity()).isOnline()) {
                            refreshContent(true);
                        }
                    }

                    if (mCallback != null) {
                        mCallback.onComplete();
                    }

                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }

                    if (mListViewStatePosition != ListView.INVALID_POSITION) {
                        // Applied once the list holds rows: the cached pass's rows are cleared
                        // when it starts the server query.
                        if (isAdded() && mCardArrayAdapter != null && mCardArrayAdapter.getCount() > 0) {
                            mListView.setSelectionFromTop(mListViewStatePosition, mListViewStateTop);
                            // Resetting to INVALID_POSITION makes the restore happen only once, so
                            // later pages do not jump back to the saved row.
                            mListViewStatePosition = ListView.INVALID_POSITION;
                        }
                    }
                }
            }
        }, getSkipAmount(), query);
    }

    /**
     * Unpins everything under pinName and, in the unpin callback, pins the new list. The pin runs
     * whatever error the unpin reports, because e is not checked.
     */
    private void updateCache(final List<Notification> notifications, final String pinName) {
        // Replace the pinned notifications with the fresh ones.
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                ParseObject.pinAllInBackground(pinName, notifications);
            }
        });
    }
}
