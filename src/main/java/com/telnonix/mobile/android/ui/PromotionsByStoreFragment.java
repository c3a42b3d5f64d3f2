/*
 * Shows one promotion together with the current user's branches for it in a single card, reloading
 * whenever the fragment resumes. A load reads the promotion id from the hosting activity's intent
 * data URI, fetches that Promotion in the background, then runs a branch lookup under a pin name
 * built from the user id and promotion id. The card is filled with the user's branches from the
 * promotion, the progress indicator is hidden, and when the device is online those branches are
 * pinned again under the same name. The card and its view are kept across resumes, so later loads
 * update them in place. Tapping a branch opens the promotion detail screen for that branch.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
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
import com.parse.ParseUser;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.ui.card.PromotionByStoreCard;
import com.telnonix.mobile.android.ui.phone.PromotionDetailActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class PromotionsByStoreFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(PromotionsByStoreFragment.class);
    protected Promotion mPromotion;
    protected ScrollView mScrollView;
    protected View mProgressStatus;
    /**
     * Null until the first load finishes; after that the same card is updated on each resume
     * instead of being rebuilt.
     */
    private PromotionByStoreCard card;
    private CardViewNative cardView;
    private Context mContext;
    /**
     * Captured in onCreate so the error dialog in the fetch callback has an activity to attach to.
     */
    private Activity activity;

    @Override
    public int getTitleResourceId() {
        return R.string.title_activity_promotions_by_store;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_promotions_by_store, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views are looked up here, so setActivityVisible must not be called before
        // onActivityCreated, because it dereferences them.
        mProgressStatus = getView().findViewById(R.id.progress_status);
        mScrollView = (ScrollView) getView().findViewById(R.id.card_scrollview);
        mContext = getActivity();
        setActivityVisible(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only when the fragment is attached and has a view, because the callbacks write
        // into that view.
        if (isAdded() && getView() != null) {
            refreshCard();
        }
    }

    /**
     * True shows the progress view and hides the scroll view; false does the reverse. It is set to
     * true in onActivityCreated and to false once a load has filled the card.
     */
    public void setActivityVisible(boolean visible) {
        if (visible) {
            mProgressStatus.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);
        } else {
            mProgressStatus.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
        }
    }

    /*
    This method is called from the onResume callback. This re populates
    the cards with fresh data.
     */
    private void refreshCard() {
        /*
        The data for this fragment is parsed from the intent URI
         */
        final String promotionId = Promotion.getPromotionId(getActivity().getIntent().getData());
        // The result arrives asynchronously. A failure logs the message and shows it in a dialog,
        // leaving the progress view on screen.
        Promotion.getInBackground(getActivity(), promotionId, new GetCallback<Promotion>() {

            @Override
            public void done(Promotion promotion, ParseException e) {
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog(e.getLocalizedMessage(), activity);
                } else {
                    // A missing promotion without an error is treated as impossible and crashes
                    // with a RuntimeException.
                    if (promotion == null) {
                        throw new RuntimeException("Somehow the promotion was null.");
                    }
                    mPromotion = promotion;
                    final ParseUser user = ParseUser.getCurrentUser();
                    // The cache group is scoped per user and per promotion; user "u1" and
                    // promotion "p9" give "promotionByStoreBranchesu1p9".
                    final String pinName = "promotionByStoreBranches"
                            + user.getObjectId() + promotionId;
                    /*
                    Branches for the current promotion users, are fetched and pinned to local
                    storage.
                     */
                    Branch.findInBackground(mContext, pinName, new FindCallback<Branch>() {
                        @Override
                        public void done(List<Branch> branches, ParseException e) {
                            // The card's branches come from the promotion's own branch list
                            // filtered by getUserBranchesByUserID. The cast requires that helper
                            // to return an ArrayList, or a ClassCastException is thrown.
                            ArrayList<Branch> userBranches =
                                    (ArrayList<Branch>) Branch.getUserBranchesByUserID(
                                            mPromotion.getBranches());

                            // The first load builds the card, attaches the branch listener and
                            // binds it to the card view. Later loads only swap in the data and
                            // call refreshCard.
                            if (card == null) {
                                card = new PromotionByStoreCard(getActivity());
                                card.setBranches(userBranches);
                                card.setPromotion(mPromotion);
                                card.setBranchClickListener(branchClickListener);
                                if (getView() != null) { // Find the CardView and create the card
                                    cardView = (CardViewNative) getView().
                                            findViewById(R.id.promotions_by_store_card);
                                    cardView.setCard(card);
                                }
                            } else {
                                card.setBranches(userBranches);
                                card.setPromotion(mPromotion);
                                //Refresh the card
                                if (getView() != null) {
                                    // The card view can still be null if the fragment had no view
                                    // when the card was first built.
                                    if (cardView == null) {
                                        cardView = (CardViewNative) getView().
                                                findViewById(R.id.promotions_by_store_card);
                                    }
                                    cardView.refreshCard(card);
                                }
                            }
                            setActivityVisible(false);
                            // The cache is refreshed only when the device is online, so offline
                            // loads leave the pinned branches as they were.
                            if (AppStatus.getInstance(mContext).isOnline()) {
                                updateCache(userBranches, pinName);
                            }
                        }
                    });
                }
            }
        });
    }

    private final PromotionByStoreCard.OnBranchClickListener branchClickListener =
            new PromotionByStoreCard.OnBranchClickListener() {
                @Override
                public void onClick(View v, Branch branch) {
                    Intent intent =
                            new Intent(getActivity(), PromotionDetailActivity.class);
                    // The detail screen receives the promotion URI as its data and the branch URI,
                    // as a string, under the "branch" extra.
                    intent.setData(mPromotion.getUri());
                    intent.putExtra("branch",
                            branch.getUri().toString());
                    startActivity(intent);
                }
            };

    /**
     * Pinning happens inside the unpin callback, so the new branches are not removed by the unpin.
     * The callback's exception is not checked, so pinning runs even if the unpin failed.
     */
    private void updateCache(List<Branch> branches, final String pinName) {

        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                //Pin the branches again once the group has been unpinned
                ParseObject.pinAllInBackground(pinName, branches);
            }
        });

    }

}
