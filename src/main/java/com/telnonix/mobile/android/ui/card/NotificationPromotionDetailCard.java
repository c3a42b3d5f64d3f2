/*
 * Promotion card with a response flow. On top of the promotion binding it finds the end date,
 * instruction and button views and three containers, sets their visibility through
 * updateResponseState, and then writes the end date and instruction. For promotion notifications,
 * that state choice is between the read buttons and the feedback container. Accept is handed to a
 * host listener, while decline is sent and saved directly before the card redraws.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Notification;
import com.telnonix.mobile.android.ui.widget.SpringButton;
import com.telnonix.mobile.android.util.DateUtils;

import java.util.Date;

public class NotificationPromotionDetailCard extends NotificationPromotionCard {

	protected TextView mEndDate;
	protected TextView mRetailer;
	protected TextView mInstruction;
	protected SpringButton mAccept;
	protected SpringButton mDecline;

	protected View mResponseButtonsContainer;
	protected View mReadButtonsContainer;
	protected View mFeedbackContainer;

	// Properties

	private Date endDate;
	/**
	 * Written to the instruction view only when non-null.
	 */
	private String instruction;
	/**
	 * The communication, branch and notification type are held for callers; this card's own
	 * binding and handlers don't read them.
	 */
	private Communication communication;
	private Branch branch;
	private int notificationType;
	/**
	 * Host handler run on accept. It must be set before the accept button can be clicked, because
	 * the accept handler calls it directly.
	 */
	private View.OnClickListener mOnClickYesListener;

	// Properties
	public void setOnClickYesListener(View.OnClickListener pListener) {
		this.mOnClickYesListener = pListener;
	}

	public void setEndDate(final Date pEndDate) {
		this.endDate = pEndDate;
	}

	public void setInstruction(String pInstruction) {
		this.instruction = pInstruction;
	}

	public int getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(int pNotificationType) {
		this.notificationType = pNotificationType;
	}

	public Branch getBranch() {
		return branch;
	}

	public void setBranch(Branch pBranch) {
		this.branch = pBranch;
	}

	public Communication getCommunication() {
		return communication;
	}

	public void setCommunication(Communication pCommunication) {
		this.communication = pCommunication;
	}

	public NotificationPromotionDetailCard(final Context pContext) {
		this(pContext, R.layout.notification_card_promotion_detail_inner_content);
	}

	public NotificationPromotionDetailCard(final Context pContext,
			final int pInnerLayout) {
		super(pContext, pInnerLayout);
	}

	@Override
	public void setupInnerViewElements(ViewGroup pParent, View pInnerView) {
		super.setupInnerViewElements(pParent, pInnerView);

		mEndDate = (TextView) pParent.findViewById(R.id.end_date);
		mRetailer = (TextView) pParent.findViewById(R.id.retailer_name);
		mInstruction = (TextView) pParent.findViewById(R.id.instructions);
		mProductLabel = (TextView) pParent.findViewById(R.id.product_name_label);
		mAccept = (SpringButton) pParent.findViewById(R.id.accept_button);
		mDecline = (SpringButton) pParent.findViewById(R.id.decline_button);

		mResponseButtonsContainer = pParent.findViewById(R.id.response_buttons_container);
		mReadButtonsContainer = pParent.findViewById(R.id.read_buttons_container);
		mFeedbackContainer = pParent.findViewById(R.id.feedback_container);

		// State is set before the end date and instruction text; it only touches the containers,
		// the buttons and the icon.
		updateResponseState();

		if (endDate != null) {
			mEndDate.setText(DateUtils.formatDate(endDate));
		}

		if (instruction != null) {
			mInstruction.setText(instruction);
		}
	}

	@Override
	public void updateResponseState() {
		// Only notifications whose type name is exactly TYPE_PROMOTION_NOTIFICATION change state.
		// For any other type, the containers keep their layout visibility and the buttons get no
		// handlers.
		if (this.getNotification().getType().getName().equals("TYPE_PROMOTION_NOTIFICATION")) {
			if (this.getNotification().isFeedbackSent()) {
				// When sent, only the feedback container shows. When not sent, only the read
				// buttons container shows, accept and decline are wired, and the not-sent icon is
				// drawn.
				setVisibleContainer(View.GONE, View.GONE, View.VISIBLE);
				updateFeedbackIcon(true);
			} else {
				setVisibleContainer(View.GONE, View.VISIBLE, View.GONE);
				updateFeedbackIcon(false);

				mAccept.setOnClickListener(mAcceptListener);
				mDecline.setOnClickListener(mDeclineListener);
			}
		}
	}

	/**
	 * Takes View visibility constants in the order response buttons, read buttons, feedback; all
	 * three containers must exist in the layout.
	 */
	private void setVisibleContainer(int responseButtonsContainerVisibility, int readButtonsContainerVisibility, int feedbackContainerVisibility) {
		mResponseButtonsContainer.setVisibility(responseButtonsContainerVisibility);
		mReadButtonsContainer.setVisibility(readButtonsContainerVisibility);
		mFeedbackContainer.setVisibility(feedbackContainerVisibility);
	}

    private final View.OnClickListener mAcceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The response is stored first, so the host's send can read it through getResponse.
            setResponse(Notification.RESPONSE_ACCEPT);
            // The host sends the compliance Communication, then the response, and refreshes the card.
            mOnClickYesListener.onClick(view);
        }
    };

    private final View.OnClickListener mDeclineListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Traced: the response becomes RESPONSE_DECLINE, sendResponse marks feedback as sent
            // and saves, and the redraw then shows only the feedback container with the sent icon.
            setResponse(Notification.RESPONSE_DECLINE);
            sendResponse();
            updateResponseState();
        }
    };
}
