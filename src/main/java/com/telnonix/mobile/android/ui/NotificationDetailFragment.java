/*
 * Shows one notification's details in a single card. Once the host activity exists, initCard reads
 * the notification id from the intent's data URI and an optional branch id from a "branch" URI in
 * its extras. It then loads the notification in the background. The callback picks a promotion
 * detail card or a general detail card by the type's name and puts it in the card view. For
 * promotions, a branch id that matches one of the promotion's branches narrows the card to that
 * branch. The host must implement OnYesClickListener, which receives the "Yes" click from the
 * promotion card.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Notification;
import com.telnonix.mobile.android.ui.card.NotificationCard;
import com.telnonix.mobile.android.ui.card.NotificationGeneralDetailCard;
import com.telnonix.mobile.android.ui.card.NotificationPromotionDetailCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public class NotificationDetailFragment extends BaseFragment {

	private static final String TAG = LogUtils.makeLogTag(NotificationDetailFragment.class);

	private ScrollView mScrollView;
	private View mProgressStatus;
	private CardViewNative mCardView;
	private String mBranchId;
	private Notification mNotification;
	private Branch mBranch;
	private NotificationCard notificationCard;
	private Activity activity;

	public interface OnYesClickListener {
		public void onYesClicked(View view);
	}

	/**
	 * Set in onAttach and called by mOnClickYesListener, so the host activity must already be
	 * attached when the card's "Yes" button is clicked.
	 */
	OnYesClickListener mCallback;

	/**
	 * On click listener to notify the parent when the user clicks "Yes"
	 */
	private final View.OnClickListener mOnClickYesListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Notify the parent that the user clicked "Yes"
			mCallback.onYesClicked(view);
		}
	};

	public NotificationCard getNotificationCard() {
		return notificationCard;
	}

	public Notification getNotification(){
		return mNotification;
	}

	public Branch getBranch(){
		return mBranch;
	}

	public NotificationDetailFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// Casting here makes a host without the interface fail as soon as it attaches, not
			// later when the user clicks "Yes".
			mCallback = (OnYesClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement " + OnYesClickListener.class.toString());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept in a field because the background load callback uses it to show the error dialog.
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_notification_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Looked up only after onCreateView has inflated the layout; the load callback and
		// setActivityVisible both expect these views to be non-null.
		mProgressStatus = getView().findViewById(R.id.progress_status);
		mScrollView = (ScrollView) getView().findViewById(R.id.card_scrollview);

        if (isAdded()) {
            initCard();
        }
	}

	@Override
	public int getTitleResourceId() {
		return R.string.title_activity_notification_detail;
	}

	private void initCard() {

		// The data URI is the one the notifications list puts on the intent with setData when a
		// promotion or general card is clicked.
		String notificationId = Notification.getNotificationId(getActivity().getIntent().getData());

        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle != null) {
            // When extras exist but have no "branch" key, this string is null and no branch id
            // is read.
            String branchUriString = bundle.getString("branch");

            if (branchUriString != null) {
                Uri branchUri = Uri.parse(branchUriString);
                mBranchId = Branch.getBranchId(branchUri);
            }
       }

		// The callback can run after the fragment has been detached, so every step inside it sits
		// behind isAdded().
		Notification.getInBackground(getActivity(), notificationId, new GetCallback<Notification>() {
			@Override
			public void done(Notification notification, ParseException e) {
				if (isAdded()) {
					if (e != null) {
						LogUtils.LOGD(TAG, e.getLocalizedMessage());
						showAlertDialog(e.getLocalizedMessage(), activity);
					} else {
						if (notification == null) {
							throw new RuntimeException("Somehow the notification was null.");
						} else {
							mNotification = notification;
							mCardView = (CardViewNative) getView().findViewById(R.id.notification_card_detail);
							// A type name matching none of the three handled names leaves the card
							// view empty and the progress view as it was.
							if (notification.getType().getName().equals("TYPE_PROMOTION_NOTIFICATION") ||
									notification.getType().getName().equals("TYPE_PROMOTION_BY_STORE_NOTIFICATION")) {

						        if (mBranchId != null) {
						            // The lookup has to run here because it searches
						            // mNotification's promotion branches; mBranchId was only
						            // parsed before the load began.
						            mBranch = getBranchById(mBranchId);
						        }
								setupNotificationPromotionDetailCard();

							} else if (notification.getType().getName().equals("TYPE_GENERAL_NOTIFICATION")) {
								mProgressStatus.setVisibility(View.GONE);
								mScrollView.setVisibility(View.VISIBLE);

								notificationCard = new NotificationGeneralDetailCard(getActivity());
								notificationCard.setNotification(mNotification);
								notificationCard.setNotificationName(mNotification.getName());
								notificationCard.setNotificationMessage(mNotification.getMessage());

								mCardView.setCard(notificationCard);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * Walks the promotion's branches in order and returns the first one whose object id equals
	 * objectId, or null when none match; with null, the promotion card lists every branch.
	 */
	private Branch getBranchById (String objectId) {

		Branch foundBranch = null;

        for (Branch branch:mNotification.getPromotion().getBranches()) {

            if (branch.getObjectId().equals(objectId)) {
            	foundBranch = branch;
                break;
            }
        }
        return foundBranch;

	}

	private void setupNotificationPromotionDetailCard() {

		// Passing false hides the progress view and shows the scroll view that holds the card.
		setActivityVisible(false);

		notificationCard = new NotificationPromotionDetailCard(getActivity());
		notificationCard.setNotification(mNotification);
		notificationCard.setNotificationName(mNotification.getMessage());

		NotificationPromotionDetailCard notificationPromotionDetailCard =
        		(NotificationPromotionDetailCard) notificationCard;

        List<Branch> branches = new ArrayList<Branch>();

        // With a matched branch the card gets that branch plus a one-element list; otherwise it
        // gets no single branch and a list of all the promotion's branches.
        if (mBranch != null) {

            notificationPromotionDetailCard.setBranch(mBranch);
            branches.add(mBranch);

        } else {
            branches.addAll(mNotification.getPromotion().getBranches());
        }

        notificationPromotionDetailCard.setPromotionName(mNotification.getPromotionName());
        notificationPromotionDetailCard.setPrice(mNotification.getPrice());
        notificationPromotionDetailCard.setPrincipleName(mNotification.getPromotion().getProduct().
                getPrinciple().getName());
        notificationPromotionDetailCard.setStartDate(mNotification.getStartDate());
        notificationPromotionDetailCard.setEndDate(mNotification.getEndDate());
        notificationPromotionDetailCard.setInstruction(mNotification.getInstruction());
        notificationPromotionDetailCard.setSupplierImageUrl(mNotification.getPromotion()
                .getProduct().getPrinciple().getThumbnail());
        notificationPromotionDetailCard.setOnClickYesListener(mOnClickYesListener);

        notificationPromotionDetailCard.setRetailer(mNotification.getPromotion().getRetailer().getName());
        notificationPromotionDetailCard.setBranches(branches);
        notificationPromotionDetailCard.setProductName(mNotification.getPromotion().getProduct().getName());
        notificationPromotionDetailCard.setPromotionType(mNotification.getPromotion().getPromotionType().getName());

        // Only the two promotion type names reach this method, so one of these branches always
        // sets the numeric type on the card.
        if (mNotification.getType().getName().equals("TYPE_PROMOTION_NOTIFICATION")) {
        	notificationPromotionDetailCard.setNotificationType(1);
        } else if (mNotification.getType().getName().equals("TYPE_PROMOTION_BY_STORE_NOTIFICATION")) {
        	notificationPromotionDetailCard.setNotificationType(0);
        }

		mCardView.setCard(notificationCard);

	}

	/**
	 * true shows the progress view and hides the scroll view; false does the reverse.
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
}
