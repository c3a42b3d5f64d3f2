/*
 * Card with accept and decline buttons. After the base binding it finds the button and feedback
 * containers and calls updateResponseState, which either shows the feedback container or wires up
 * the buttons. Each button stores its response constant, sends it through sendResponse and calls
 * updateResponseState again. That second call takes the sent branch, because sendResponse has set
 * the model's feedback flag.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Notification;
import com.telnonix.mobile.android.ui.widget.SpringButton;

/**
 * Notification card with accept / decline buttons that send the response as feedback.
 */
public class NotificationGeneralDetailCard extends NotificationCard {

    protected View mButtonsContainer;

    protected View mFeedbackContainer;

    protected SpringButton mAccept;

    protected SpringButton mDecline;

    public NotificationGeneralDetailCard(final Context pContext) {
        this(pContext, R.layout.notification_card_general_detail_inner_content);
    }

    public NotificationGeneralDetailCard(final Context pContext, final int pInnerLayout) {
        super(pContext, pInnerLayout);

        init();
    }

    private void init() {
    }

    @Override
    public void setupInnerViewElements(ViewGroup pParent, View pInnerView) {
        super.setupInnerViewElements(pParent, pInnerView);

        mButtonsContainer = pParent.findViewById(R.id.buttons_container);
        mFeedbackContainer = pParent.findViewById(R.id.feedback_container);

        mAccept = (SpringButton) pParent.findViewById(R.id.accept_button);
        mDecline = (SpringButton) pParent.findViewById(R.id.decline_button);
        // Runs after the lookups, because updateResponseState uses the containers and buttons
        // directly.
        updateResponseState();
    }

    @Override
    public void updateResponseState() {
        // When sent, the buttons are hidden and the feedback container is shown. When not sent,
        // handlers are attached and the not-sent icon is drawn, and container visibility stays as
        // the layout sets it.
        if (getNotification().isFeedbackSent()) {
            mButtonsContainer.setVisibility(View.GONE);
            mFeedbackContainer.setVisibility(View.VISIBLE);
            updateFeedbackIcon(true);
        } else {
            mAccept.setOnClickListener(mAcceptListener);
            mDecline.setOnClickListener(mDeclineListener);
            updateFeedbackIcon(false);
        }
    }

    /**
     * Traced: the response becomes RESPONSE_ACCEPT, sendResponse marks feedback as sent and saves,
     * and the redraw then hides the buttons and shows the sent icon.
     */
    private final View.OnClickListener mAcceptListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResponse(Notification.RESPONSE_ACCEPT);
            sendResponse();
            updateResponseState();
        }
    };

    private final View.OnClickListener mDeclineListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setResponse(Notification.RESPONSE_DECLINE);
            sendResponse();
            updateResponseState();
        }
    };

}
