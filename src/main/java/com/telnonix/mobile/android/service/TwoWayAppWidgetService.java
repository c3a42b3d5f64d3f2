/*
 * Fills a home-screen widget with the current Parse user's activity over roughly the last week.
 * Each start command shows a progress bar, then starts four independent background queries. Their
 * callbacks write into one shared RemoteViews and push it to the widget provider. Three queries
 * set a number and a threshold color for correspondences, photos and iSpy entries. The fourth
 * chains branch, promotion and communication lookups to show how much promotion feedback is still
 * outstanding, and it alone reveals the stats. Callbacks can finish in any order, and each push
 * sends the whole shared views object, so a later push also carries text set by earlier callbacks.
 */
package com.telnonix.mobile.android.service;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Communication;
import com.telnonix.mobile.android.model.Promotion;
import com.telnonix.mobile.android.ui.widget.TwoWayAppWidgetProvider;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Class responsible for painting the widget UI and associating the data
 * from the cloud.
 *
 */
public class TwoWayAppWidgetService extends Service{

    private static final String TAG = LogUtils.makeLogTag(TwoWayAppWidgetService.class);

    /**
     * Inclusive upper bounds of the color bands used by getFeedbackColor: 0 to 21 is low, 22 to 42
     * is medium, and anything above 42 is high.
     */
    private static int FEEDBACK_LOW_THRESHOLD = 21;
    private static int FEEDBACK_MEDIUM_THRESHOLD = 42;
    private static int FEEDBACK_HIGH_THRESHOLD = 3 * 21;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The queries started here run in the background, so this returns before any widget text
        // has been filled in.
        buildUpdate();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service is driven only through start
        // commands.
        return null;
    }

    /**
     * Method responsible for building the remote UI.
     */
    private void buildUpdate(){

        // Get the layout for the App Widget
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.twoway_appwidget);

        // Get the AppWidget component
        ComponentName thisWidget = new ComponentName(this, TwoWayAppWidgetProvider.class);

        // The widget is addressed by its provider component, so every placed instance of it
        // receives the same views.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // Show the progress bar while the data loads
        views.setViewVisibility(R.id.progress_bar_container, View.VISIBLE);
        // The stats stay hidden until the promotion-feedback chain ends, even if the count
        // callbacks fill in their text first.
        views.setViewVisibility(R.id.activity_stats_container, View.GONE);
        appWidgetManager.updateAppWidget(thisWidget, views);

        // The window runs from local midnight seven days ago to the coming midnight, so it covers
        // the last seven full days plus today. Because the queries compare with strict greater and
        // less, a record stamped exactly at either midnight is left out.
        Date startDate = new DateTime().toDateMidnight().toDateTime().minusDays(7).toDate();
        Date endDate = new DateTime().toDateMidnight().toDateTime().plusDays(1).toDate();

        // All four calls share the views, manager and component, and their callbacks may complete
        // in any order. Each count callback touches only its own text view.
        getCorrespondenceCount(views, appWidgetManager, thisWidget, startDate, endDate);

        getPhotosCount(views, appWidgetManager, thisWidget, startDate, endDate);

        getIspyCount(views, appWidgetManager, thisWidget, startDate, endDate);

        // Only this chain hides the progress bar and shows the stats container, whether it
        // succeeds, fails or finds no branches or promotions.
        getOutstandingPromotionFeedback(views, appWidgetManager, thisWidget, getApplicationContext());


    }

    /**
     * Method used to get the number of correspondences for the last week.
     */
    private void getCorrespondenceCount(final RemoteViews views, final AppWidgetManager appWidgetManager, final ComponentName thisWidget,
            Date startDate, Date endDate) {
        // Counts the Communication rows the current user created inside the window, without
        // fetching the rows themselves.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Communication");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.whereGreaterThan("createdAt", startDate);
        query.whereLessThan("createdAt", endDate);

        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    LogUtils.LOGD(TAG, "Correspondence count: " + count);
                    // On success this writes the count as text, colors it by threshold and pushes
                    // the whole shared views object. On failure the text view keeps whatever it
                    // showed before.
                    views.setTextViewText(R.id.correspondence_text_view, Integer.toString(count));
                    views.setTextColor(R.id.correspondence_text_view, getFeedbackColor(count));
                    appWidgetManager.updateAppWidget(thisWidget, views);
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Method used to get the number of photos for the last week.
     */
    private void getPhotosCount(final RemoteViews views, final AppWidgetManager appWidgetManager, final ComponentName thisWidget,
            Date startDate, Date endDate) {
        // Unlike the two count queries, this one filters on updatedAt. It must load the records
        // because photos are summed per communication rather than counted by the server.
        ParseQuery<Communication> query = Communication.createQuery(ParseUser.getCurrentUser());
        query.whereGreaterThan("updatedAt", startDate);
        query.whereLessThan("updatedAt", endDate);

        // The query is passed to the model's own findInBackground rather than run directly, and
        // the callback receives the matching list.
        Communication.findInBackground(new FindCallback<Communication>() {
            @Override
            public void done(List<Communication> communications, ParseException e) {
                if (e == null) {
                    int count = getPhotosCountForCommunications(communications);
                    LogUtils.LOGD(TAG, "Photos count: " + count);
                    views.setTextViewText(R.id.photos_text_view, Integer.toString(count));
                    views.setTextColor(R.id.photos_text_view, getFeedbackColor(count));
                    appWidgetManager.updateAppWidget(thisWidget, views);
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }
            }
        }, query);
    }

    /**
     * Method used to display the iSpy count for the last week.
     */
    private void getIspyCount(final RemoteViews views, final AppWidgetManager appWidgetManager, final ComponentName thisWidget,
            Date startDate, Date endDate) {
        // Same shape as the correspondence count, but run against the iSpy class.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("iSpy");
        query.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        query.whereGreaterThan("createdAt", startDate);
        query.whereLessThan("createdAt", endDate);

        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    LogUtils.LOGD(TAG, "iSpy count: " + count);
                    views.setTextViewText(R.id.ispy_text_view, Integer.toString(count));
                    views.setTextColor(R.id.ispy_text_view, getFeedbackColor(count));
                    appWidgetManager.updateAppWidget(thisWidget, views);
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Method used to fetch and display data for the outstanding promotions for the current user.
     */
    private void getOutstandingPromotionFeedback(final RemoteViews views, final AppWidgetManager appWidgetManager, final ComponentName thisWidget, final Context context) {

        // Branches come from a query the model builds from the context. The nested lookups then
        // narrow from those branches to their promotions, and then to the current user's
        // communications on those promotions.
        ParseQuery<Branch> query = Branch.createLightQuery(context);

        Branch.findInBackground(new FindCallback<Branch>() {
            @Override
            public void done(final List<Branch> branches, ParseException e) {
                // A failure at any level still calls showStats so the progress bar does not stay
                // up, but the feedback text is then left unset.
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    showStats(views, appWidgetManager, thisWidget);
                } else {
                    LogUtils.LOGD(TAG, "Branches size: " + branches.size());
                    // An empty list skips the promotion load and shows the stats without it.
                    if (branches.size() > 0) {
                        ParseQuery<Promotion> query = Promotion.createLightQuery();
                        // Keeps only the promotions that point at one of the loaded branches.
                        query.whereContainedIn("branch", branches);
                        Promotion.findInBackground(new FindCallback<Promotion>() {
                            @Override
                            public void done(final List<Promotion> promotions, ParseException e) {
                                if (e != null) {
                                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                                    showStats(views, appWidgetManager, thisWidget);
                                } else {
                                    LogUtils.LOGD(TAG, "Promotions size: " + promotions.size());
                                    if (promotions.size() > 0) {
                                        ParseQuery<Communication> query = Communication.createLightQuery(ParseUser.getCurrentUser());
                                        // Each communication found for one of these promotions
                                        // counts as one piece of feedback already given.
                                        query.whereContainedIn("promotion", promotions);
                                        Communication.findInBackground(new FindCallback<Communication>() {
                                            @Override
                                            public void done(List<Communication> communications, ParseException e) {
                                                if (e != null) {
                                                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                                                    showStats(views, appWidgetManager, thisWidget);
                                                } else {
                                                    LogUtils.LOGD(TAG, "Communications size: " + communications.size());
                                                    // Expected feedback is summed per promotion, and the
                                                    // remainder is that sum minus the communications
                                                    // found. For example, two promotions contributing 3
                                                    // and 2 with 4 communications leave 1, shown as "1 "
                                                    // plus the feedback string in the low color.
                                                    int totalFeedbackSize = getAllFeedbackForPromotions(promotions, branches);
                                                    int remainingFeedback = totalFeedbackSize - communications.size();
                                                    LogUtils.LOGD(TAG, "Total feedback size: " + totalFeedbackSize);
                                                    if (remainingFeedback > 0) {
                                                        views.setTextViewText(R.id.feedback_promotions_text_view, remainingFeedback+ " " +getResources().getString(R.string.daily_stats_feedback));
                                                        views.setTextColor(R.id.feedback_promotions_text_view, getResources().getColor(R.color.feedback_low));
                                                    } else {
                                                       // Zero or a negative remainder, such as 6
                                                       // communications against 5 expected, shows the
                                                       // no-feedback string in the high color.
                                                       views.setTextViewText(R.id.feedback_promotions_text_view, getResources().getString(R.string.daily_stats_no_feedback));
                                                        views.setTextColor(R.id.feedback_promotions_text_view, getResources().getColor(R.color.feedback_high));
                                                    }
                                                    // Hiding the bar and showing the
                                                    // stats in the same push avoids a frame where both
                                                    // or neither are visible.
                                                    views.setViewVisibility(R.id.progress_bar_container, View.GONE);
                                                    views.setViewVisibility(R.id.activity_stats_container, View.VISIBLE);
                                                    appWidgetManager.updateAppWidget(thisWidget, views);
                                                }
                                            }
                                        }, query);
                                    } else {
                                        showStats(views, appWidgetManager, thisWidget);
                                    }
                                }
                            }
                        }, query);
                    } else {
                        showStats(views, appWidgetManager, thisWidget);
                    }
                }
            }
        }, query);
    }

    /**
     * Hides the progress bar and shows the stats container.
     */
    private void showStats(RemoteViews views, AppWidgetManager appWidgetManager, ComponentName thisWidget) {
        // This is the same visibility flip as at the end of the promotion chain, used on each
        // early exit from that chain.
        views.setViewVisibility(R.id.progress_bar_container, View.GONE);
        views.setViewVisibility(R.id.activity_stats_container, View.VISIBLE);
        appWidgetManager.updateAppWidget(thisWidget, views);
    }

    /**
     * Method used to get the number of photos for the provided list of communications.
     * @param communications The list containing all the communications.
     * @return The photo count number.
     */
    private int getPhotosCountForCommunications (List<Communication> communications) {
        // A null photos list counts as zero. For example, communications with 2 photos, null and 3
        // photos give 5, and an empty list gives 0.
        int count = 0;
        for (Communication communication : communications) {
            count += communication.getPhotos() == null ? 0 : communication.getPhotos().size();
        }

        return count;
    }

    /**
     * Method used to get all the feedback for a list of promotions associated with the current user.
     */
    private int getAllFeedbackForPromotions (List<Promotion> promotions, List<Branch> userBranches){
        // Adds up the sizes of the lists that Branch.getUserBranchesByUserID returns for each
        // promotion's branches. An empty promotion list yields 0.
        int count = 0;
        for (Promotion promotion : promotions) {
            count += Branch.getUserBranchesByUserID(promotion.getBranches()).size();
        }

        return count;
    }

    /**
     * From the messages count return the color that correlates to the number displayed
     * on the feedback.
     */
    private int getFeedbackColor (int count) {
        // Every int falls into exactly one band, so the initial 0 is always replaced. For example,
        // 21 gives the low color, 22 medium and 43 high.
        int color = 0;
        if (count <= FEEDBACK_LOW_THRESHOLD) {
            color = getResources().getColor(R.color.feedback_low);
        } else if (count > FEEDBACK_LOW_THRESHOLD && count <= FEEDBACK_MEDIUM_THRESHOLD) {
            color = getResources().getColor(R.color.feedback_medium);
        } else if (count > FEEDBACK_MEDIUM_THRESHOLD) {
            color = getResources().getColor(R.color.feedback_high);
        }

        return color;
    }
}
