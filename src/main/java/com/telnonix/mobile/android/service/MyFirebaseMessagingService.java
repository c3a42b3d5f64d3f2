package com.telnonix.mobile.android.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.model.Notification;
import com.telnonix.mobile.android.util.TwoWayBroadcastReceiver;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FCM Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Get the raw data map containing the notification ObjectId
        String notificationObjectId = remoteMessage.getData().get("notificationId");
        Log.d(TAG, "RemoteMessage: " + notificationObjectId);
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Notification Message Body: " + remoteMessage.getNotification().getBody());
        }

        // On receipt of a new push, save the Notification object's "receivedAt"
        // attribute and show the notification.
        getNotification(notificationObjectId);

    }

    private void getNotification(final String notificationObjectId) {
        // Get the Notification object and set receivedAt attribute
        ParseQuery<Notification> query = Notification.createQueryWithoutCache();
        query.getInBackground(notificationObjectId, new GetCallback<Notification>() {
            public void done(Notification notification, ParseException e) {
                // On lookup failure nothing is saved or shown; the error is logged.
                if (e != null) {
                    Log.e(TAG, "Failed to get notification " + notificationObjectId, e);
                }
                if (notification != null) {
                    notification.setReceivedAt(new Date());
                    // The save runs in the background and the notification is shown without
                    // waiting for it, so the display does not depend on the save succeeding.
                    notification.saveInBackground();
                    TwoWayBroadcastReceiver.showStartNotification(notification, getApplicationContext());
                }
            }
        });
    }
}
