/*
 * Covers the app's background and helper paths against the live backend: the daily stats screen,
 * push delivery through the broadcast receiver and the messaging service, and the widget's
 * counters. It also covers upload of objects pinned offline, the reason dialog, and the contacts
 * permission request. Tests that need no screen log in straight through ParseUser. A server object
 * a test creates is stored in a field so tearDown deletes it. Host and Screen supply a minimal
 * activity and BaseFragment, and WidgetUpdates captures what the widget service pushes.
 */
package com.telnonix.mobile.android.shell;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.NotificationType;
import com.telnonix.mobile.android.model.iSpy;
import com.telnonix.mobile.android.service.TwoWayAppWidgetService;
import com.telnonix.mobile.android.ui.BaseFragment;
import com.telnonix.mobile.android.ui.MessageDialogFragment;
import com.telnonix.mobile.android.ui.widget.TwoWayAppWidgetProvider;
import com.telnonix.mobile.android.util.RuntimePermissionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Daily stats, push, widget, offline sync and the reason dialog. */
@RunWith(RobolectricTestRunner.class)
public class ShellServicesTest {

    /**
     * The one server object a test created, deleted after it; null when a test created nothing.
     */
    private ParseObject created;

    @After
    public void tearDown() throws Exception {
        if (created != null) {
            created.delete();
        }
    }

    @Test
    public void theDailyStatsScreenShowsYesterdaysCountersAndPendingFeedback() throws Exception {
        Activity main = Shell.mainScreen(Backend.DEMO_USER).get();
        shadowOf(main).clickMenuItem(R.id.menu_daily_activity);
        // The intent the menu item started is built into the stats activity itself, the way the
        // system would start it.
        final Activity stats = Shell.start(shadowOf(main).getNextStartedActivity()).get();

        assertEquals("Welcome to TwoWay, Demo", ((TextView) stats.findViewById(R.id.welcome_text_view)).getText().toString());
        final TextView feedback = (TextView) stats.findViewById(R.id.feedback_promotions_text_view);
        // The feedback text fills only after a server reply, so it is awaited before being
        // compared.
        Backend.waitFor(() -> feedback.getText().length() > 0);
        Map<String, Object> params = new HashMap<>();
        params.put("user", ParseUser.getCurrentUser().getObjectId());
        Map<String, Integer> due = ParseCloud.callFunction("requestFeedbackAndCompliance", params);
        // Expected text from the cloud function's counters: 5 expected and 3 done gives "2
        // promotions waiting for your feedback", while a difference of 0 or less gives the
        // no-feedback text.
        int pending = due.get("feedBackExpected") - due.get("feedBackDone");
        assertEquals(pending > 0 ? pending + " promotions waiting for your feedback" : "No promotion feedback outstanding",
                feedback.getText().toString());

        // Continue must both finish the stats screen and start the main activity.
        stats.findViewById(R.id.continue_button).performClick();
        assertTrue(stats.isFinishing());
        assertEquals("com.telnonix.mobile.android.ui.MainActivity", shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPushShowsASystemNotificationThatOpensTheNotification() throws Exception {
        ParseUser.logIn(Backend.DEMO_USER, Backend.PASSWORD);
        created = ParseObject.create("Notification");
        created.put("name", "Store visit");
        created.put("message", "Visit branch 1 today");
        // The type is a pointer to an existing NotificationType made from its id alone, with no
        // fetch.
        created.put("type", ParseObject.createWithoutData(NotificationType.class, "notifType1"));
        created.save();
        Context context = RuntimeEnvironment.getApplication();
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent push = new Intent("com.parse.push.intent.RECEIVE");
        // The payload carries only the notification's id, so the title and text the system
        // notification shows must come from the saved Notification.
        push.putExtra("com.parse.Data", "{\"notificationId\":\"" + created.getObjectId() + "\"}");
        // The receiver and the FCM service are the ones the manifest names, as the system finds them.
        ((BroadcastReceiver) Class.forName("com.telnonix.mobile.android.util.TwoWayBroadcastReceiver").newInstance()).onReceive(context, push);
        Backend.waitFor(() -> shadowOf(manager).size() == 1);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Store visit", shadowOf(shown).getContentTitle().toString());
        assertEquals("Visit branch 1 today", shadowOf(shown).getContentText().toString());
        // The notification's content intent must open the detail activity with a URI ending in
        // this notification's id.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.telnonix.mobile.android.ui.phone.NotificationDetailActivity", open.getComponent().getClassName());
        assertTrue(open.getDataString().endsWith("notification/" + created.getObjectId()));
        // Handling the push must also stamp receivedAt on the server object, which is awaited.
        assertNotNull(Backend.saved(created, () -> created.getDate("receivedAt") != null).getDate("receivedAt"));

        // Cleared so the single notification awaited next can only come from the messaging
        // service.
        manager.cancelAll();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("notificationId", created.getObjectId());
        // The service class is loaded by name and run once with the message intent through create
        // and one start command.
        Robolectric.buildService((Class<? extends Service>) Class.forName("com.telnonix.mobile.android.service.MyFirebaseMessagingService"), message)
                .create().startCommand(0, 1);
        Backend.waitFor(() -> shadowOf(manager).size() == 1);
    }

    @Test
    @Config(shadows = WidgetUpdates.class)
    public void theWidgetShowsTheLastSevenDaysCounters() throws Exception {
        ParseUser.logIn(Backend.DEMO_USER, Backend.PASSWORD);
        created = ParseObject.create("Communication"); // feedback sent without photos (notification detail)
        created.put("createdBy", ParseUser.getCurrentUser());
        created.save();
        final Context context = RuntimeEnvironment.getApplication();
        // Creating the widget must make the provider start the widget service; Robolectric only
        // records that start, so the recorded intent is run by hand below.
        shadowOf(AppWidgetManager.getInstance(context)).createWidget(TwoWayAppWidgetProvider.class, R.layout.twoway_appwidget);
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TwoWayAppWidgetService.class.getName(), update.getComponent().getClassName());

        Robolectric.buildService(TwoWayAppWidgetService.class, update).create().startCommand(0, 1);
        final int low = context.getResources().getColor(R.color.feedback_low);
        final int medium = context.getResources().getColor(R.color.feedback_medium);
        // Polling ends once the iSpy counter shows the low or medium feedback color, taken as the
        // sign that counts from the service have reached the widget.
        Backend.waitFor(() -> {
            // apply inflates the captured RemoteViews into a real view tree, with no parent, so
            // its text and color can be read.
            TextView ispy = (TextView) WidgetUpdates.last.apply(context, null).findViewById(R.id.ispy_text_view);
            return ispy.getCurrentTextColor() == low || ispy.getCurrentTextColor() == medium;
        });
        View widget = WidgetUpdates.last.apply(context, null);
        // Expected count: this user's iSpy objects created in the last 8 × 86,400,000 ms, which is
        // 691,200,000 ms or eight days, counted on the server.
        int ispyCount = ParseQuery.getQuery("iSpy").whereEqualTo("createdBy", ParseUser.getCurrentUser())
                .whereGreaterThan("createdAt", new Date(System.currentTimeMillis() - 8 * 86400000L)).count();
        assertEquals(String.valueOf(ispyCount), ((TextView) widget.findViewById(R.id.ispy_text_view)).getText().toString());
    }

    /** Keeps what the widget service pushes to its widgets (by provider), which Robolectric drops. */
    @Implements(AppWidgetManager.class)
    public static class WidgetUpdates extends ShadowAppWidgetManager {
        /**
         * Static so the test can read it across shadow instances. It holds whatever was pushed
         * last and is not reset between tests.
         */
        static RemoteViews last;

        /**
         * Stores the views instead of dropping them.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            last = views;
        }
    }

    @Test
    public void aListScreenOpenedOnlineUploadsWhatWasSavedOffline() throws Exception {
        ParseUser.logIn(Backend.DEMO_USER, Backend.PASSWORD);
        // The new iSpy is only pinned locally, so it has no object id until something uploads it.
        final iSpy offline = new iSpy();
        offline.put("createdBy", ParseUser.getCurrentUser());
        // The offline time stamp is the current time in milliseconds as a string.
        offline.setOfflineTimeStamp(String.valueOf(new Date().getTime()));
        offline.pin();

        // Opening Host adds a BaseFragment screen; the pinned iSpy must then receive a server
        // object id.
        Robolectric.buildActivity(Host.class).setup();
        Backend.waitFor(() -> offline.getObjectId() != null);
        // Recorded only after the upload gave it an id, so tearDown can delete it from the server.
        created = offline;
        // The time stamp set offline must still be present when the object is read back from the
        // server.
        assertNotNull(ParseQuery.getQuery(iSpy.class).get(offline.getObjectId()).getOfflineTimeStamp());
    }

    @Test
    public void theReasonDialogNeedsAChoiceAndPassesTheMessageAndReason() throws Exception {
        ParseUser.logIn(Backend.DEMO_USER, Backend.PASSWORD);
        // Sorting by name fixes each reason's position, so position 1 chosen below matches
        // reasons.get(1).
        List<NotificationType> reasons = ParseQuery.getQuery(NotificationType.class).orderByAscending("name").find();
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        MessageDialogFragment.showCorrespondenceMessage(host, reasons, true, "Choose a reason");
        // The dialog fragment is shown through the framework fragment manager, so its transaction
        // runs before the dialog is fetched.
        host.getFragmentManager().executePendingTransactions();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();

        // Confirming with no reason chosen must keep the dialog open and report nothing to the
        // host.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertNull(host.reason);

        ((TextView) dialog.findViewById(R.id.message)).setText("Out of stock");
        ListView list = (ListView) dialog.findViewById(R.id.list_view);
        // Chooses the second reason; its child view, position and id all use index 1.
        list.performItemClick(list.getChildAt(1), 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so any work posted by the click has run before the host's fields are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Out of stock", host.message);
        assertEquals(reasons.get(1), host.reason);
    }

    @Test
    public void askingToReadContactsRequestsItThroughTheGivenActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new RuntimePermissionUtils(activity).getPermissionToReadUserContacts();
        // The request must go through the activity passed in and name READ_CONTACTS as its first
        // permission.
        assertEquals(android.Manifest.permission.READ_CONTACTS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** A screen host: a BaseFragment screen, and the activity a reason dialog reports to. */
    public static class Host extends android.support.v4.app.FragmentActivity implements MessageDialogFragment.OnMessageDialogClickListener {
        /**
         * Set only by onPositiveButtonClick; both stay null until the dialog reports a choice.
         */
        String message;
        ParseObject reason;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            android.widget.FrameLayout frame = new android.widget.FrameLayout(this);
            // The frame takes the id the Screen fragment is added under, and commitNow attaches it
            // before setup goes on.
            frame.setId(R.id.list);
            setContentView(frame);
            getSupportFragmentManager().beginTransaction().add(R.id.list, new Screen()).commitNow();
        }

        @Override
        public void onPositiveButtonClick(String message, ParseObject item) {
            this.message = message;
            this.reason = item;
        }

        @Override
        public void onNegativeButtonClick(DialogInterface dialog) {
        }
    }

    /**
     * Minimal BaseFragment with an empty view and the home title, enough for Host to carry a
     * BaseFragment screen.
     */
    public static class Screen extends BaseFragment {
        @Override
        public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle state) {
            return new View(getActivity());
        }

        @Override
        public int getTitleResourceId() {
            return R.string.title_home_fragment;
        }
    }
}
