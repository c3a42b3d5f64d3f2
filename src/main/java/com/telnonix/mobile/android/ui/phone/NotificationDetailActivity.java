package com.telnonix.mobile.android.ui.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.MenuItem;
import android.view.View;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Correspondence;
import com.telnonix.mobile.android.model.Notification;
import com.telnonix.mobile.android.ui.MessageDialogFragment;
import com.telnonix.mobile.android.ui.NotificationDetailFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.ui.card.NotificationCard;
import com.telnonix.mobile.android.ui.card.NotificationPromotionDetailCard;
import com.telnonix.mobile.android.util.LogUtils;

/**
 * Detail screen for one notification; handles the Up button and sends the user's answer from
 * either the yes button or the reason dialog.
 */
public class NotificationDetailActivity extends SimpleSinglePaneActivity
        implements MessageDialogFragment.OnMessageDialogClickListener, NotificationDetailFragment.OnYesClickListener {

    private static final String TAG = LogUtils.makeLogTag(NotificationDetailActivity.class);

    @Override
    protected Fragment onCreatePane() {
        return new NotificationDetailFragment();
    }

    /* Options menu */

    /**
     * Returns true if the options menu item has been handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up goes to the parent declared for this activity rather than simply finishing,
                // so the parent shows even when the screen was opened from outside the app.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.create(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntentWithParentStack(upIntent)
                                // Navigate up to the closest parent
                            .startActivities();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    NavUtils.navigateUpTo(this, upIntent);
                }
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /* MessageDialogListener interface */

    /**
     * Sends the message entered in the MessageDialogFragment as the reason of the response
     */
    @Override
    public void onPositiveButtonClick(String message, ParseObject item) {

        // A null message means the dialog gave no text, so nothing is sent and the card state is
        // left unchanged.
        if (message != null) {
            // The communication is built before sendResponse runs, so it reads the card's response
            // as it stood before this call.
            sendCommunication(message);
            NotificationDetailFragment fragment = (NotificationDetailFragment) getFragment();
            fragment.getNotificationCard().sendResponse();
            fragment.getNotificationCard().updateResponseState();
        }
    }

    /**
     * Dismiss the dialog
     */
    @Override
    public void onNegativeButtonClick(DialogInterface dialog) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
    /* OnYesClickListener interface */

    @Override
    public void onYesClicked(View view) {
        // Yes carries no reason, so the correspondence is saved with compliance only.
        sendCommunication(null);
        NotificationDetailFragment fragment = (NotificationDetailFragment) getFragment();
        fragment.getNotificationCard().sendResponse();
        fragment.getNotificationCard().updateResponseState();
    }

    /* Methods */
    private void sendCommunication(String message) {

        // Only promotion cards produce a communication; other card types fall through and nothing
        // is sent.
        NotificationCard card = ((NotificationDetailFragment) getFragment()).getNotificationCard();

        if(card instanceof NotificationPromotionDetailCard) {
            NotificationPromotionDetailCard promotionCard = (NotificationPromotionDetailCard)card;

            // A card that already holds a communication is not sent again, so repeated clicks
            // create only one record.
            if(promotionCard.getCommunication() == null) {
                ParseUser currentUser = ParseUser.getCurrentUser();
                Branch branch = ((NotificationDetailFragment) getFragment()).getBranch();
                NotificationDetailFragment detailFragment = (NotificationDetailFragment) getFragment();
                Correspondence correspondence = new Correspondence();
                // Compliance is copied from the card's current response at the moment this runs.
                correspondence.setCompliance(detailFragment.getNotificationCard().getResponse());

                if(message != null) {
                    correspondence.setReason(message);
                }

                Communication communication = new Communication();
                communication.setUser(currentUser);
                communication.setCorrespondence(correspondence);

                communication.setPromotion(getNotification().getPromotion());


                // Neither the list nor the push names a store; the response is then saved without one.
                if (branch != null) communication.setBranch(branch);
                // saveEventually queues the save when offline, so the callback may run long after
                // this screen was left.
                communication.saveEventually(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if(e!=null) {
                            LogUtils.LOGD(TAG, "Error sending correspondence to the server.");
                            showAlertDialog("Cannot sending correspondence to the server. Please try again",
                                    NotificationDetailActivity.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Notification the fragment is showing; its promotion is attached to the outgoing
     * communication.
     */
    private Notification getNotification() {
        NotificationDetailFragment fragment = (NotificationDetailFragment) getFragment();
        Notification notification = fragment.getNotification();

        return notification;
    }

}
