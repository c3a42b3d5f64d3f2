/*
 * Shows one promotion, found through the intent's data URI, as a detail card. When the current
 * user already has a Communication for it, a feedback card with its correspondence and photos is
 * shown too. onActivityCreated starts initCard, which reads an optional branch from the "branch"
 * extra, refreshes the pinned Reason list when online and fetches the promotion. That callback
 * resolves the branch among the promotion's branches, builds the detail card and then queries the
 * communication, using the local datastore when offline. The host activity must implement
 * OnPromotionDetailListener to receive Yes clicks and communication-exists notices, and tapping a
 * photo opens PhotoViewActivity.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.model.Reason;
import com.telnonix.mobile.android.ui.card.PromotionDetailCard;
import com.telnonix.mobile.android.ui.card.PromotionFeedbackCard;
import com.telnonix.mobile.android.ui.phone.PhotoViewActivity;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class represents the screen that shows the details of a particular
 * promotion, together with the feedback saved for it via a
 * {@link com.telnonix.mobile.android.model.Communication} object.
 */
public class PromotionDetailFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(PromotionDetailFragment.class);
    OnPromotionDetailListener mCallback;
    private Promotion mPromotion;
    /**
     * Starts empty in onCreate and is later replaced by the communication's photos or by
     * updatePhotos. The photo click handler indexes into it, so it must match what the feedback
     * card shows.
     */
    private List<Photo> mPhotos;
    private Communication mCommunication;
    private Branch mBranch;
    /**
     * Stays null when the intent carries no extras, in which case no single branch is selected.
     */
    private String mBranchId;
    private View mProgressStatus;
    private ScrollView mScrollView;
    private PromotionDetailCard promotionCard;
    private PromotionFeedbackCard promotionFeedbackCard;

    public PromotionDetailCard getPromotionCard() {
        return promotionCard;
    }

    public PromotionFeedbackCard getPromotionFeedbackCard() {
        return promotionFeedbackCard;
    }

    public Promotion getPromotion() {
        return mPromotion;
    }

    public Branch getBranch() {
        return mBranch;
    }

    // Views
    private CardViewNative mCardView;
    private CardViewNative mCardFeedbackView;

    public interface OnPromotionDetailListener {
        public void onYesClicked(View view);

        public void onCommunicationExists(boolean exists);
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast when the host activity does not implement the listener, so mCallback can
            // be called without checks.
            mCallback = (OnPromotionDetailListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnPromotionDetailListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhotos = new ArrayList<Photo>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_promotion_detail,
                container, false);
        return view;

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up here, after the view exists, because setActivityVisible relies on both views.
        mProgressStatus = getView().findViewById(R.id.progress_status);
        mScrollView = (ScrollView) getView().findViewById(R.id.card_scrollview);
        if (isAdded()) {
            initCard();
        }
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_activity_promotion_detail;
    }

    /**
     * true shows the progress indicator and hides the scroll view; false does the reverse, as
     * setupPromotionDetailCard does once the promotion has loaded.
     */
    public void setActivityVisible(final boolean visible) {
        if (visible) {
            mProgressStatus.setVisibility(View.VISIBLE);
            mScrollView.setVisibility(View.GONE);

        } else {
            mProgressStatus.setVisibility(View.GONE);
            mScrollView.setVisibility(View.VISIBLE);
        }
    }

    private void initCard() {

        final Uri uri = this.getActivity().getIntent().getData();
        // Query the Promotion
        final String objectId = Promotion.getPromotionId(uri);

        final Bundle bundle = getActivity().getIntent().getExtras();

        // Get the branch the promotion was opened for
        if (bundle != null) {
            // The extra holds a branch URI string, and Branch.getBranchId takes the id from the
            // parsed URI.
            final String branchUriString = bundle.getString("branch");
            final Uri branchUri = Uri.parse(branchUriString);
            mBranchId = Branch.getBranchId(branchUri);
        }

        // Load all the reasons
        if (AppStatus.getInstance(getActivity()).isOnline()) {
            // Reasons are refreshed only when online; offline, whatever reasons were pinned
            // earlier stay in place.
            queryAndPinReasons();
        }

        Promotion.getInBackground(getActivity(), objectId,
                new GetCallback<Promotion>() {

                    @Override
                    public void done(final Promotion promoFetched,
                            final ParseException e) {
                        if (e == null) {
                            if (promoFetched != null) {
                                mPromotion = promoFetched;
                                // The view may be gone by the time the fetch returns; in that case
                                // no card is built.
                                if (getView() != null) {
                                    // Load the promotion card
                                    mCardView = (CardViewNative) getView()
                                            .findViewById(
                                                    R.id.promotion_card_detail);

                                    // Load the promotion feedback card
                                    mCardFeedbackView = (CardViewNative) getView()
                                            .findViewById(
                                                    R.id.promotion_card_feedback);
                                    // Must run after mPromotion is set, because getBranchById
                                    // searches that promotion's branches.
                                    if (mBranchId != null) {
                                        mBranch = getBranchById(mBranchId);
                                    }
                                    setupPromotionDetailCard();
                                    // Runs after the detail card is built and after mBranch is
                                    // resolved, since the communication query filters by branch.
                                    getCommunication(promoFetched);
                                }
                            } else {
                                throw new RuntimeException(
                                        "Somehow the promotion was null.");
                            }
                        } else {
                            LogUtils.LOGD(TAG, e.getLocalizedMessage());
                            showAlertDialog(e.getLocalizedMessage(),
                                    getActivity());
                        }
                    }

                });
    }

    private void queryAndPinReasons() {
        Reason.findInBackground(getActivity(), new FindCallback<Reason>() {

            @Override
            public void done(final List<Reason> reasons,
                    final ParseException e) {
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                } else {
                    updateReasonCache(reasons);
                }
            }
        });
    }

    /**
     * Unpins the fetched reasons and then pins them again in the callback, so the pin starts only
     * after the unpin completes, even if the unpin reported an error.
     */
    private void updateReasonCache(final List<Reason> reasons) {
        ParseObject.unpinAllInBackground(reasons, new DeleteCallback() {
            @Override
            public void done(final ParseException e) {
                ParseObject.pinAllInBackground(reasons);
            }
        });
    }

    /**
     * Linear search by object id; it returns null when the promotion has no branches or none of
     * them match.
     */
    private Branch getBranchById(final String branchId) {
        if (mPromotion.getBranches() != null) {
            for (final Branch b : mPromotion.getBranches()) {
                if (b.getObjectId().equals(branchId)) {
                    return b;
                }
            }
        }
        return null;
    }

    private final View.OnClickListener mOnClickYesListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            mCallback.onYesClicked(v);

        }
    };

    private void setupPromotionDetailCard() {
        // Hides the progress indicator and shows the scroll view that holds the cards.
        setActivityVisible(false);
        promotionCard = new PromotionDetailCard(getActivity());
        promotionCard.setPromotion(mPromotion);
        // use the branch if it exists else all the branches
        final List<Branch> branches = new ArrayList<Branch>();
        if (mBranch != null) {
            // The branch is set on the card only when one was found; otherwise the card gets just
            // the promotion.
            promotionCard.setBranch(mBranch);
            branches.add(mBranch);

        } else if (mPromotion.getBranches() != null) {
            branches.addAll(mPromotion.getBranches());
        }
        promotionCard.setPromotion(mPromotion);
        promotionCard.setOnClickYesListener(mOnClickYesListener);
        mCardView.setCard(promotionCard);
    }

    private void getCommunication(final Promotion promotion) {
        // Check if we created a communication object
        final ParseQuery<Communication> query = Communication
                .createQueryWithOptions(promotion, ParseUser.getCurrentUser(),
                        mBranch);
        // Offline, the same query runs against the local datastore, so a communication pinned
        // earlier can still be shown.
        if (!AppStatus.getInstance(getActivity()).isOnline()) {
            query.fromLocalDatastore();
        }
        Communication
                .findInBackgroundWithQuery(new FindCallback<Communication>() {
                    public void done(final List<Communication> objects,
                            final ParseException e) {
                        if (e != null) {
                            showAlertDialog(e.getLocalizedMessage(),
                                    getActivity());
                        } else if (objects != null) {
                            // Only the first matching communication is used. It is pinned for
                            // offline use, and its photos feed the feedback card. An empty result
                            // builds no feedback card.
                            if (objects.size() > 0) {
                                mCallback.onCommunicationExists(true);
                                // get correspondence from communication
                                mCommunication = objects.get(0);
                                mPhotos = mCommunication.getPhotos();

                                mCommunication.pinInBackground();
                                setupPromotionFeedbackCard(mCommunication);
                            }
                        }
                    }
                }, query);
    }

    /**
     * The photos come from mPhotos, not from the communication passed in, so mPhotos must be set
     * first, as getCommunication and updatePhotos do.
     */
    public void setupPromotionFeedbackCard(final Communication communication) {
        promotionFeedbackCard = new PromotionFeedbackCard(
                getActivity());
        promotionFeedbackCard.setCorrespondence(communication
                .getCorrespondence());
        promotionFeedbackCard.setPhotos(mPhotos);
        promotionFeedbackCard.setOnItemClickListener(mOnItemClickListener);
        mCardFeedbackView.setCard(promotionFeedbackCard);
        mCardFeedbackView.setVisibility(View.VISIBLE);
        mCallback.onCommunicationExists(true);
    }

    /**
     * Replaces the photo list and updates the feedback card if it already exists; otherwise the
     * list is used when the card is built.
     */
    public void updatePhotos(final ArrayList<Photo> photos) {
        this.mPhotos = photos;
        if (promotionFeedbackCard != null) {
            promotionFeedbackCard.setPhotos(photos);
        }
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                final int position, final long id) {
            // The tapped position indexes mPhotos directly.
            final ParseObject po = mPhotos.get(position);

            // Launch the photo viewer
            final Intent intent = new Intent(getActivity(),
                    PhotoViewActivity.class);
            // A photo with no "location" file or no URL still opens the viewer, but with no data
            // URI.
            if (po.getParseFile("location") != null) {
                if (po.getParseFile("location").getUrl() != null) {
                    intent.setData(Uri.parse(po.getParseFile("location")
                            .getUrl()));
                }
            }
            startActivity(intent);
        }
    };
}
