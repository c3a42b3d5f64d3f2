/*
 * Handles Parse push messages itself. It logs the push extras, records an app-open event, reads a
 * notification id from the push's JSON data and fetches that Notification object in the
 * background. When the fetch returns an object, it stamps the receive time, saves the object in
 * the background and posts a system notification; tapping it opens a screen chosen by the
 * notification's type.
 */
package com.telnonix.mobile.android.util;

import static com.telnonix.mobile.android.util.LogUtils.LOGD;
import static com.telnonix.mobile.android.util.LogUtils.makeLogTag;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.parse.GetCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Notification;
import com.telnonix.mobile.android.ui.phone.NotificationDetailActivity;
import com.telnonix.mobile.android.ui.phone.PromotionByStoreActivity;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles incoming push notifications manually
 */
public class TwoWayBroadcastReceiver extends com.parse.ParsePushBroadcastReceiver {
    /**
     * Extras key under which the push payload arrives as a JSON string.
     */
    public static final String PARSE_EXTRA_DATA_KEY = "com.parse.Data";
    public static final String PARSE_JSON_CHANNELS_KEY = "com.parse.Channel";
    /**
     * Vibration pattern given as a delay, then an on time, in milliseconds: start at once and
     * vibrate for 750 ms.
     */
    private static final long[] VIBRATION = new long[]{0, 750L};


    @Override
    protected void onPushReceive(final Context context, Intent intent) {
        String action;
        String channel;
        JSONObject json;

        try {
            dumpIntent(intent);

            ParseAnalytics.trackAppOpenedInBackground(intent);

            action = intent.getAction();
            channel = intent.getExtras().getString(PARSE_JSON_CHANNELS_KEY);
            // A missing or malformed data string makes the JSONObject constructor throw
            // JSONException, which the catch below logs, and nothing further runs.
            json = new JSONObject(intent.getExtras().getString(PARSE_EXTRA_DATA_KEY));



            LOGD(TAG, "got action " + action + " on channel " + channel + " with:");
            Iterator itr = json.keys();

            // Throws JSONException if the payload has no "notificationId", which skips both the
            // fetch and the key dump.
            String notificationId = json.getString("notificationId");
            ParseQuery<Notification> query = Notification.createQueryWithoutCache();
            // The fetch runs in the background; the key dump below runs right away and does not
            // wait for it.
            query.getInBackground(notificationId, new GetCallback<Notification>() {

                @Override
                public void done(Notification notification, ParseException e) {
                    // The notification is shown only when the fetch returned an object; a failed
                    // fetch is only logged.
                    if (notification != null) {
                        notification.setReceivedAt(new Date());
                        notification.saveInBackground();
                        showStartNotification(notification, context);
                    } else if (e != null) {
                        LOGD(TAG, "ParseException: " + e.getMessage());
                    }
                }
            });


            while (itr.hasNext()) {
                String key = (String) itr.next();
                LOGD(TAG, "..." + key + " => " + json.getString(key));
            }

        } catch (JSONException e) {
            LOGD(TAG, "JSONException: " + e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showStartNotification(Notification notification, Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the id is fixed, each new notification posted here replaces the previous one
        // instead of stacking.
        int notifyID = 1;

        Intent resultIntent = null;

        // Only these three type names lead to a screen; any other type returns before anything is
        // posted.
        if (notification.getType().getName().equals("TYPE_PROMOTION_NOTIFICATION")
                || notification.getType().getName().equals("TYPE_GENERAL_NOTIFICATION")) {

            resultIntent = new Intent(context, NotificationDetailActivity.class);
            resultIntent.setData(notification.getUri());

        } else if (notification.getType().getName().equals("TYPE_PROMOTION_BY_STORE_NOTIFICATION")) {
            resultIntent = new Intent(context, PromotionByStoreActivity.class);
            // Promotion-by-store notifications open the promotion's URI, not the notification's
            // own.
            resultIntent.setData(notification.getPromotion().getUri());
        }
        if (resultIntent == null) {
            return;
        }


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(NotificationDetailActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // This is the intent set as the content intent, which runs when the user taps the
        // notification.
        PendingIntent notificationPendingIntent = PendingIntent
                .getActivity(context, 0, resultIntent, 0);
        stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(largeIcon)
                .setContentTitle(notification.getName())
                .setContentText(notification.getMessage())
                .setContentIntent(notificationPendingIntent);
        mBuilder.setVibrate(VIBRATION);

        mNotificationManager.notify(notifyID, mBuilder.build());
    }



    public static void dumpIntent(Intent i) {
        Bundle bundle = i.getExtras();

        // The intent may carry no extras, in which case nothing is logged.
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            LOGD(TAG, "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                LOGD(TAG, "[" + key + "=" + bundle.get(key) + "]");
            }
            LOGD(TAG, "Dumping Intent end");
        }
    }
    private static int getNotificationIcon() {
        // Lollipop and later use a separate status bar drawable; older versions reuse the launcher
        // icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_notify_msg : R.drawable.ic_launcher;
    }
    /**
     * Set when the class loads, so it is ready before any method logs with it.
     */
    private static final String TAG = makeLogTag(TwoWayBroadcastReceiver.class);
}
