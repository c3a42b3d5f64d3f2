/*
 * Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging.RemoteMessage), written from
 * the app's calls. It is read from the extras of the intent that starts the
 * FirebaseMessagingService: "from" is the sender, "notification.body" the notification body, and
 * every other String extra is a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    static final String KEY_FROM = "from";
    static final String KEY_NOTIFICATION_BODY = "notification.body";

    private final String mFrom;
    private final Notification mNotification;
    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        mFrom = extras.getString(KEY_FROM);
        String body = extras.getString(KEY_NOTIFICATION_BODY);
        mNotification = body != null ? new Notification(body) : null;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals(KEY_FROM) && !key.equals(KEY_NOTIFICATION_BODY)) {
                mData.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return mData;
    }

    public String getFrom() {
        return mFrom;
    }

    /**
     * The notification part of the message, or null when it has none.
     */
    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {

        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
