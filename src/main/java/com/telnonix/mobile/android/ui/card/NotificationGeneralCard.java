package com.telnonix.mobile.android.ui.card;

import android.content.Context;

import com.telnonix.mobile.android.R;

/**
 * List card of a general notification: name, message, time and the feedback icon.
 */
public class NotificationGeneralCard extends NotificationCard {

    public NotificationGeneralCard(final Context pContext) {
        super(pContext, R.layout.notification_card_general_inner_content);
    }

    @Override
    public void updateResponseState() {
        updateFeedbackIcon(getNotification().isFeedbackSent());
    }

    @Override
    public int getType() {
        return 1;
    }
}
