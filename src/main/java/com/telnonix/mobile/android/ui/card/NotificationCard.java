/*
 * Base for notification cards built on BaseCard. Callers fill plain text values and the
 * Notification model through setters. setupInnerViewElements then looks up the shared views,
 * copies the values into them and draws the feedback icon from the model. sendResponse writes the
 * stored response back into that same Notification and saves it, and subclasses implement
 * updateResponseState to redraw their controls from the model's feedback flag. setNotification
 * must be called before setupInnerViewElements, because binding reads the model's creation time
 * and feedback flag.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Notification;

import java.util.Date;

public abstract class NotificationCard extends BaseCard {

    private String notificationName;

    private String notificationTime;

    private String notificationMessage;

    protected TextView mNotificationName;

    protected TextView mNotificationTime;

    protected TextView mNotificationMessage;

    protected ImageView mFeedbackImage;

    /**
     * Value that sendResponse copies into the notification; subclass button handlers set it before
     * sending.
     */
    private String response;

    private Notification notification;

    public String getNotificationName() {
        return notificationName;
    }

    public void setNotificationName(final String pNotificationName) {
        notificationName = pNotificationName;
    }

    public String getNotificationTime() {
        return notificationTime;
    }

    public void setNotificationTime(final String pNotificationTime) {
        this.notificationTime = pNotificationTime;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String pNotificationMessage) {
        this.notificationMessage = pNotificationMessage;
    }

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public void setResponse(String pResponse) {
        this.response = pResponse;
    }

    public String getResponse() {
        return this.response;
    }

    public NotificationCard(final Context pContext, final int pInnerLayout) {
        super(pContext, pInnerLayout);
    }

    @Override
    public void setupInnerViewElements(ViewGroup pParent,
                                       View pInnerView) {
        // Views are looked up from the parent, and any of them may be absent from a subclass
        // layout, so each one is checked for null before use.
        mNotificationName = (TextView) pParent.findViewById(R.id.notification_name);
        mNotificationMessage = (TextView) pParent.findViewById(R.id.notification_message);
        mNotificationTime = (TextView) pParent.findViewById(R.id.notification_time);
        mFeedbackImage = (ImageView) pParent.findViewById(R.id.feedback_image);

        // Text is written only when both the value and its view exist, so an unset value leaves
        // the layout's own text in place.
        if (notificationName != null && mNotificationName != null) {
            mNotificationName.setText(notificationName);
        }

        if (notificationMessage != null && mNotificationMessage != null) {
            mNotificationMessage.setText(notificationMessage);
        }

        if (mNotificationTime != null) {
            final long eventDate = notification.getCreatedAt().getTime();
            // The creation time is shown relative to now, with seconds as the finest unit, so an
            // event 30 seconds old is given in seconds rather than rounded to minutes; relative
            // words and month names are abbreviated.
            final CharSequence timeStr = DateUtils.getRelativeTimeSpanString(eventDate,
                    System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
            mNotificationTime.setText(timeStr);
        }

        updateFeedbackIcon(getNotification().isFeedbackSent());
    }

    public void sendResponse() {
        final Notification notification = getNotification();
        // Stamps the reply time and marks feedback as sent on the shared model before the
        // background save, so an updateResponseState call made right after this already sees the
        // sent state.
        notification.setRespondedAt(new Date());
        notification.setResponse( this.response );
        notification.setFeedbackSent(true);
        notification.saveInBackground();
    }

    /**
     * Swaps between the sent and not-sent drawables; a layout without the feedback image view is
     * left alone.
     */
    protected void updateFeedbackIcon(boolean pIsFeedbackSent) {
        if (mFeedbackImage != null) {
            if (pIsFeedbackSent) {
                mFeedbackImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.feedback_sent));
            } else {
                mFeedbackImage.setImageDrawable(getContext().getResources().getDrawable(R.drawable.no_feedback_sent));
            }
        }
    }

    /**
     * Redraws a subclass's response controls from the current notification state; subclasses call
     * it during binding and after a response.
     */
    public abstract void updateResponseState();

}
