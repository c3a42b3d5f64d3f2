/*
 * Shows one store branch on a single card, with its promotions and the user's latest check-in and
 * check-out, loading the data from Parse or, when offline, from locally pinned copies. On each
 * resume, refreshCard reads the branch id from the host activity's intent and may first load a
 * schedule target. It then chains asynchronous queries for the branch, check-in, check-out and
 * promotions, each started inside the previous query's callback. Results land in shared fields
 * (mBranch, checkin, checkout), which the last callback reads to build or redraw the card. While
 * online, each result is re-pinned under a per-user name so the offline path can find it, and card
 * clicks are forwarded to the host activity.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Checkin;
import com.telnonix.mobile.android.model.Checkout;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.model.ScheduleTarget;
import com.telnonix.mobile.android.ui.card.StoresByPromotionCard;
import com.telnonix.mobile.android.ui.phone.PromotionDetailActivity;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.List;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

/**
 * The host activity must implement OnStoresByPromotionClickListener, because onAttach casts to it
 * and every button listener forwards through it.
 */
public class StoresByPromotionFragment extends BaseFragment {

    private static final String TAG = makeLogTag(StoresByPromotionFragment.class);
    protected ScrollView mScrollView;
    protected Branch mBranch;
    /**
     * Set only when the check-in query succeeds, so after a failed lookup it keeps the value from
     * an earlier refresh.
     */
    protected Checkin checkin;
    protected Checkout checkout;
    protected ScheduleTarget scheduleTarget;
    protected View mProgressStatus;
    /**
     * Found and bound only on the first successful promotions load; it stays null if the view was
     * gone at that moment.
     */
    private CardViewNative cardView;
    /**
     * Created in the promotions callback and reused on later refreshes, so the update methods
     * below need at least one completed load.
     */
    private StoresByPromotionCard card;

    public void setCheckin(Checkin checkin) {
        this.checkin = checkin;
    }

    public void setCheckout(Checkout checkout) {
        this.checkout = checkout;
    }

    public void setScheduleTarget(ScheduleTarget scheduleTarget) {
        this.scheduleTarget = scheduleTarget;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_activity_stores_by_promotion;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure that the Activity we are attached to implements the callback interface we defined
        try {
            // Failing here, at attach time, turns a missing interface into an immediate error
            // instead of a crash on the first button click.
            mCallback = (OnStoresByPromotionClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + OnStoresByPromotionClickListener.class.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotions_by_store, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up once, after the view exists; the query callbacks later hide or show these two
        // views.
        mProgressStatus = getView().findViewById(R.id.progress_status);
        mScrollView = (ScrollView) getView().findViewById(R.id.card_scrollview);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips loading when the fragment is detached or has no view, because the callbacks touch
        // views and getActivity().
        if (isAdded() && getView() != null) {
            refreshCard();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Called by the host after a check-in or check-out action; checkinButton chooses which
     * timestamp on the card is refreshed.
     */
    public void updateCheckInButtonState(boolean state, String text, boolean checkinButton) {
        card.getCheckInButton().setEnabled(state);
        card.getCheckInButton().setText(text);

        if (checkinButton){
            card.updateLastCheckIn();
        } else {
            card.updateLastCheckout();
        }
    }

    /**
     * Also needs card to exist, and always refreshes the task-list time along with the button.
     */
    public void updateTaskListButtonState(boolean state, String text) {
        card.getTaskListButton().setEnabled(state);
        card.getTaskListButton().setText(text);
        card.updateTaskListWithTime();

    }

    /**
     * Chooses the start of the chain: extras with a non-empty "scheduleTarget", such as "st3",
     * load that target first; missing extras, a missing key or an empty string go straight to the
     * branch.
     */
    private void refreshCard() {
        if (getActivity() != null) {
            final String branchId = Branch.getBranchId(getActivity().getIntent().getData());
            LOGD(TAG, "Branch.getInBackground for branchId: " + branchId);
            Bundle b = getActivity().getIntent().getExtras();
            if (b != null) {
                if(b.get("scheduleTarget") != null) {
                    if (!b.getString("scheduleTarget").isEmpty()) {
                        final String scheduleTargetID = b.getString("scheduleTarget");
                        queryScheduleTarget(scheduleTargetID, branchId);
                    } else {
                        queryBranch(branchId);
                    }
                } else {
                    queryBranch(branchId);
                }
            } else {
                queryBranch(branchId);
            }
        }
    }

    /**
     * Loads a schedule target into scheduleTarget and then always continues with the branch query.
     */
    private void queryScheduleTarget(final String scheduleTargetID, final String branchId) {
        if(scheduleTargetID != null) {
            ParseQuery<ScheduleTarget> scheduleTargetQuery = new ParseQuery<>(ScheduleTarget.class);
            scheduleTargetQuery.getInBackground(scheduleTargetID, new GetCallback<ScheduleTarget>() {
                @Override
                public void done(ScheduleTarget scheduleTarget, ParseException e) {
                    // Errors and empty results are ignored here, so a bad target id never blocks
                    // the rest of the screen.
                    if (e == null) {
                        if (scheduleTarget != null) {
                            setScheduleTarget(scheduleTarget);
                        }
                    }
                    queryBranch(branchId);
                }
            });
        } else {
            // Without an id, the first result of ScheduleTarget.scheduleTargetQuery() is used
            // instead.
            ParseQuery<ScheduleTarget> scheduleTargetQueryAlt = ScheduleTarget.scheduleTargetQuery();
            scheduleTargetQueryAlt.getFirstInBackground(new GetCallback<ScheduleTarget>() {
                        @Override
                        public void done(ScheduleTarget scheduleTarget, ParseException e) {
                            if (e == null) {
                                if (scheduleTarget != null) {
                                    setScheduleTarget(scheduleTarget);
                                }
                            }
                        queryBranch(branchId);
                        }
            });
        }
    }

    /**
     * First link of the main chain; the check-in, check-out and promotion queries start only from
     * inside its success callback.
     */
    private void queryBranch(final String branchId) {
        ParseQuery<Branch> query = new ParseQuery<>(Branch.class);
        // Pulls in the related user, region and retailer objects with the branch in one fetch.
        query.include("user");
        query.include("region");
        query.include("retailer");
        // Per-user pin name, for example "storeByPromotionu1" for user id "u1".
        final String branchPinName = "storeByPromotion" + ParseUser.getCurrentUser().getObjectId();
        // Offline, the query reads the local pin instead of the network; online results are
        // re-pinned below.
        if(!AppStatus.getInstance(getActivity()).isOnline()) {
            query.fromPin(branchPinName);
        }
        query.getInBackground(branchId, new GetCallback<Branch>() {
            @Override
            public void done(final Branch branch, ParseException e) {
                // An error shows an alert and hides both the spinner and the content, and the
                // chain stops here.
                if (e != null) {
                    LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog(e.getLocalizedMessage(), getActivity());
                    mProgressStatus.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.GONE);
                } else {
                    if (branch != null) {
                        mBranch = branch;
                        if(AppStatus.getInstance(getActivity()).isOnline()) {
                            updateBranchCache(branchPinName, branch);
                        }

                    } else {
                        // A successful callback with no branch is treated as impossible and throws
                        // instead of showing an empty card.
                        throw new RuntimeException("Somehow the branch was null.");
                    }
                    LOGD(TAG, "Branch name: " + branch.getName());

                    ParseQuery<Checkin> checkInQuery = Checkin.createLightQuery(branch);
                    // Check-in pins are per user and per branch, for example "checkinu1b7" for
                    // user "u1" and branch "b7".
                    final String checkinPinName = "checkin" + ParseUser.getCurrentUser().getObjectId()
                            + branch.getObjectId();
                    if(!AppStatus.getInstance(getActivity()).isOnline()) {
                        checkInQuery.fromPin(checkinPinName);
                    }
                    checkInQuery.getFirstInBackground(new GetCallback<Checkin>() {
                        @Override
                        public void done(Checkin checkin, ParseException e) {
                            if (e == null) {
                                // The check-out query runs whether or not this one succeeded, so a
                                // missing check-in still lets the card load.
                                setCheckin(checkin);
                            }
                            ParseQuery<Checkout> checkOutQuery = Checkout.createLightQuery(branch);
                            final String checkoutPinName = "checkout" + ParseUser.getCurrentUser().getObjectId()
                                    + branch.getObjectId();
                            if(!AppStatus.getInstance(getActivity()).isOnline()) {
                                checkOutQuery.fromPin(checkoutPinName);
                            }
                            checkOutQuery.getFirstInBackground(new GetCallback<Checkout>() {
                                @Override
                                public void done(Checkout checkout, ParseException e) {
                                    if (e == null) {
                                        setCheckout(checkout);
                                    }

                                    // Re-pins the check-in and check-out just received;
                                    // updateCheckInCheckOutCache skips any that are null.
                                    if(AppStatus.getInstance(getActivity()).isOnline()) {
                                        updateCheckInCheckOutCache(checkinPinName, checkoutPinName, checkin, checkout);
                                    }

                                    // mBranch is the branch stored at the start of this chain.
                                    queryPromotion(mBranch);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Replaces the pinned copy of the branch: unpin first, then pin in the unpin callback, so
     * pinning cannot start before the old copy is removed.
     */
    private void updateBranchCache(final String branchPinName, final Branch branch) {
        branch.unpinInBackground(branchPinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                // Runs even if the unpin failed, so the fresh copy is pinned either way.
                branch.pinInBackground(branchPinName);
            }
        });
    }

    /**
     * Same unpin-then-pin replacement as the branch cache, done separately for each non-null
     * object under its own pin name.
     */
    private void updateCheckInCheckOutCache(final String checkinPinName, final String checkoutPinName,
                                            final Checkin checkin, final Checkout checkout) {
        if(checkin != null) {
            checkin.unpinInBackground(checkinPinName, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    checkin.pinInBackground(checkinPinName);
                }
            });
        }

        if(checkout != null) {
            checkout.unpinInBackground(checkoutPinName, new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    checkout.pinInBackground(checkoutPinName);
                }
            });
        }
    }

    /**
     * Unpinning everything under the name before pinning the new list means promotions dropped
     * since the last fetch also leave the offline cache.
     */
    private void updatePromotionCache(final String promotionPinName, final List<Promotion> promotions) {
        ParseObject.unpinAllInBackground(promotionPinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                // cache the new promotions after deleting
                ParseObject.pinAllInBackground(promotionPinName, promotions);
            }
        });
    }

    /**
     * Last link of the chain: loads the branch's promotions, then builds or refreshes the card
     * with the check-in and check-out gathered earlier.
     */
    private void queryPromotion(final Branch branch) {
        ParseQuery<Promotion> promotionsQuery = Promotion.createQueryByBranch(branch);
        // Promotion pins add the branch id, for example "storeByPromotionu1b7".
        final String promotionPinName = "storeByPromotion" +
                ParseUser.getCurrentUser().getObjectId()
                + branch.getObjectId();
        LOGD(TAG, "createdQueryByBranch");
        if(!AppStatus.getInstance(getActivity()).isOnline()) {
            promotionsQuery.fromPin(promotionPinName);
        }
        // Hands promotionsQuery, with its pin source when offline, to Promotion.findInBackground,
        // whose callback receives the list.
        Promotion.findInBackground(new FindCallback<Promotion>() {
            @Override
            public void done(List<Promotion> promotions, ParseException e) {
                LOGD(TAG, "First line of promotion callback");
                if (e != null) {
                    LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog(e.getLocalizedMessage(), getActivity());
                    mProgressStatus.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.GONE);
                } else {
                    LOGD(TAG, "Promotions size: " + promotions.size());
                    // An empty result never overwrites the cache, and offline results are never
                    // re-pinned.
                    if(promotions.size() > 0 && AppStatus.getInstance(getActivity()).isOnline()) {
                        updatePromotionCache(promotionPinName, promotions);
                    }
                    mProgressStatus.setVisibility(View.GONE);
                    // The first load builds the card and wires its listeners; later loads only
                    // replace its data and redraw the existing view.
                    if (card == null) {
                        card = new StoresByPromotionCard(getActivity());
                        // An empty list leaves the card's promotions unset; on a later refresh the
                        // previous promotions stay shown.
                        if(promotions.size() > 0) {
                            card.setPromotions(promotions);
                        }
                        card.setBranch(branch);
                        card.setBranchClickListener(promotionClickListener);
                        card.setCheckInClickListener(checkInClickListener);
                        card.setTaskListsClickListener(taskListsClickListener);
                        card.setSurveyClickListener(surveyClickListener);
                        card.setCheckin(checkin);
                        card.setCheckout(checkout);
                        // Without a view, the card is built but not attached, and cardView stays
                        // null, so later refreshes skip the redraw.
                        if (getView() != null) {
                            cardView = (CardViewNative) getView().findViewById(R.id.promotions_by_store_card);
                            cardView.setCard(card);
                        }
                    } else {
                        if(promotions.size() > 0) {
                            card.setPromotions(promotions);
                        }
                        card.setBranch(mBranch);
                        card.setCheckin(checkin);
                        card.setCheckout(checkout);
                        if(cardView != null) {
                            cardView.refreshCard(card);
                        }
                    }
                    // The content is shown only here, after every query in the chain has returned.
                    mScrollView.setVisibility(View.VISIBLE);
                }

            }
        }, promotionsQuery);

    }

    /**
     * Opens the promotion detail screen, passing the promotion URI as the intent data and the
     * branch URI as the "branch" extra.
     */
    private final StoresByPromotionCard.OnPromotionClickListener promotionClickListener = new StoresByPromotionCard.OnPromotionClickListener() {
        @Override
        public void onStoreClick(View v, Promotion promotion) {
            Intent promotionDetailActivity = new Intent(getActivity(), PromotionDetailActivity.class);
            promotionDetailActivity.setData(promotion.getUri());
            promotionDetailActivity.putExtra("branch", mBranch.getUri().toString());
            startActivity(promotionDetailActivity);
        }
    };

    /**
     * Check-in, task-list and survey clicks are not handled here but passed to the host activity
     * through mCallback.
     */
    private final StoresByPromotionCard.OnCheckInClickListener checkInClickListener = new StoresByPromotionCard.OnCheckInClickListener() {
        @Override
        public void onCheckInClick(View view, Branch branch) {
            mCallback.onCheckInClick(view, branch);
        }
    };

    private final StoresByPromotionCard.OnTaskListsClickListener taskListsClickListener = new StoresByPromotionCard.OnTaskListsClickListener() {
        @Override
        public void onTaskListsClick(View view, Branch branch) {
            mCallback.onTaskListsClick(view, branch);
        }
    };

    private final StoresByPromotionCard.OnSurveyClickListener surveyClickListener = new StoresByPromotionCard.OnSurveyClickListener() {
        @Override
        public void onSurveyClick() {
            mCallback.onSurveyClick();
        }
    };

    /**
     * Assigned in onAttach from the host context.
     */
    OnStoresByPromotionClickListener mCallback;

    /**
     * Contract the host activity implements to handle check-in, task-list and survey actions
     * started from the card.
     */
    public interface OnStoresByPromotionClickListener {
        void onCheckInClick(View view, Branch branch);
        void onTaskListsClick(View view, Branch branch);
        void onSurveyClick();
    }

}
