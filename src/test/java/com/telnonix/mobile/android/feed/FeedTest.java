/*
 * Drives the home feed through the real backend. @Before signs up a fresh user with a unique name
 * and logs out, so each test starts signed out. Each test then opens the main screen, which sets
 * host, and reads the feed and activity tabs through the tab and row helpers. Each wait goes
 * through Backend.waitFor, which runs the main looper so that server callbacks are delivered.
 * Detail screens are built by hand from the intents the host starts, and their results are passed
 * back by hand.
 */
package com.telnonix.mobile.android.feed;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Agency;
import com.telnonix.mobile.android.ui.phone.ImageActivity;
import com.telnonix.mobile.android.ui.phone.NewsFeedDetailActivity;
import com.telnonix.mobile.android.ui.phone.VideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home feed jobs against the backend's demo feed (12 items of demoAgency, newest first), each
 * test as a new user of that agency so likes and comments start from nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Set by openHome; tab and row read it, so openHome must run first in every test.
     */
    private AppCompatActivity host;

    private String userName;
    private String userId;

    @Before
    public void signUp() throws Exception {
        ParseUser user = new ParseUser();
        // nanoTime gives every run a new user name, so sign-up does not collide with users left by
        // earlier runs.
        userName = "feed" + System.nanoTime();
        user.setUsername(userName);
        user.setPassword("feed1234");
        user.put("firstName", "Fay");
        user.put("lastName", "Feed");
        user.put("userType", "FIELD-USER");
        // A pointer by object id without fetching; it ties the new user to the agency whose feed
        // the tests expect.
        user.put("agency", ParseObject.createWithoutData(Agency.class, "demoAgency"));
        user.signUp();
        // The id is kept for cloud calls made on this user's behalf; logging out means openHome
        // logs in through the app's own screen.
        userId = user.getObjectId();
        ParseUser.logOut();
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    /** The home screen: the main screen's first screen after log-in. */
    private RecyclerView openHome() throws Exception {
        return openHome(userName, "feed1234");
    }

    private RecyclerView openHome(String user, String password) throws Exception {
        host = MainScreen.open(user, password);
        RecyclerView list = tab(R.id.blank_slate_view1);
        // The list is only returned once the first page has arrived from the server.
        Backend.waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The list of the home tab whose blank slate has this id. */
    private RecyclerView tab(int blankSlateId) throws Exception {
        Backend.waitFor(() -> host.findViewById(blankSlateId) != null);
        // A tab's list is found as a sibling of that tab's blank-slate view, since the ViewPager
        // holds several views with the id list.
        return (RecyclerView) ((View) host.findViewById(blankSlateId).getParent()).findViewById(R.id.list);
    }

    private View row(RecyclerView list, int position) throws Exception {
        // Scrolling first lets the RecyclerView bind a holder for that position; without it, rows
        // off screen would never appear.
        list.scrollToPosition(position);
        Backend.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void feedListsTheServersItemsTenAtATime() throws Exception {
        RecyclerView list = openHome();
        // Only the first page of 10 is loaded at first. Scrolling to the tenth row loads the rest,
        // bringing the count to 12.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("Launch video: summer drinks", text(row(list, 0), R.id.header));
        assertEquals("Yesterday", text(row(list, 0), R.id.time));
        list.smoothScrollToPosition(9);
        Backend.waitFor(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("Welcome to the new season range", text(row(list, 11), R.id.header));
    }

    @Test
    public void activityTabShowsWhatTheUserDid() throws Exception {
        // The comment is made directly through the cloud function as this user before the screen
        // opens, so the activity tab should hold exactly one entry, naming the commented post.
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", userId);
        params.put("newsFeedId", 10);
        params.put("text", "See you there");
        ParseCloud.callFunction("comment", params);
        openHome();
        ((ViewPager) host.findViewById(R.id.pager)).setCurrentItem(1);
        // The second page of the pager shows the activity list.
        RecyclerView activity = tab(R.id.blank_slate_view2);
        Backend.waitFor(() -> activity.getAdapter().getItemCount() == 1);
        assertEquals("You commented on \"Team meeting on Monday\"", text(row(activity, 0), R.id.activity_text));
    }

    @Test
    public void detailPostsACommentAndLikesAndTheCountsGoBackToTheList() throws Exception {
        RecyclerView list = openHome();
        row(list, 1).performClick();
        // The row click starts the detail for a result; Robolectric records the intent without
        // launching it, so the test builds the detail itself.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        ActivityController<NewsFeedDetailActivity> c = Robolectric.buildActivity(NewsFeedDetailActivity.class, started).setup();
        final NewsFeedDetailActivity detail = c.get();
        final RecyclerView comments = (RecyclerView) detail.findViewById(R.id.list);
        // The count is the label's first word ("3 comments" gives 3); the wait lasts until that
        // many comments have loaded.
        final int before = Integer.parseInt(text(detail.getWindow().getDecorView(), R.id.comment_count).split(" ")[0]);
        Backend.waitFor(() -> comments.getAdapter().getItemCount() == before);

        ((EditText) detail.findViewById(R.id.add_comment)).setText("On my way");
        detail.findViewById(R.id.send_float_button).performClick();
        // Sending adds one comment to the list, and the label must follow it, for example from 3
        // to "4 comments".
        Backend.waitFor(() -> comments.getAdapter().getItemCount() == before + 1);
        assertEquals((before + 1) + " comments", text(detail.getWindow().getDecorView(), R.id.comment_count));

        final int likes = Integer.parseInt(text(detail.getWindow().getDecorView(), R.id.like_count).split(" ")[0]);
        detail.findViewById(R.id.imagelike).performClick();
        // The like label updates asynchronously, so it is awaited rather than read at once.
        Backend.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.like_count).equals((likes + 1) + " likes"));

        // Back through the toolbar: the main screen hands the counts on to the list row.
        ((View) ((Toolbar) detail.findViewById(R.id.toolbar)).getChildAt(0)).performClick();
        // The detail must end with RESULT_OK. Its result intent is handed to the host by hand,
        // because Robolectric does not route results between activities.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        View updated = row(list, 1);
        // The row is rebound from the counts carried back, not reloaded from the server.
        assertEquals((before + 1) + " comments", text(updated, R.id.no_comment));
        assertEquals((likes + 1) + " likes", text(updated, R.id.no_like));
    }

    @Test
    public void feedImageAndVideoOpenFullScreen() throws Exception {
        RecyclerView list = openHome();
        row(list, 1).findViewById(R.id.imagecontent).performClick();
        // getNextStartedActivity takes the intent off the queue, so the video check below sees
        // only its own launch.
        Intent image = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
        assertTrue(image.getStringExtra("URL").endsWith("feed-hours.png"));
        // Building the started activity from the intent checks that the intent is enough to open
        // it.
        assertNotNull(Robolectric.buildActivity(ImageActivity.class, image).setup().get().findViewById(R.id.image_view));

        row(list, 0).findViewById(R.id.imagecontent).performClick();
        Intent video = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("videoUrl").endsWith("feed-summer.mp4"));
        assertNotNull(Robolectric.buildActivity(VideoActivity.class, video).setup().get().findViewById(R.id.video_view));
    }

    /**
     * Counts this user's rows of a class for one feed item on the server, so the tests can check
     * what was really stored.
     */
    private int mine(String className, int newsFeedId) throws Exception {
        return ParseQuery.getQuery(className).whereEqualTo("newsFeedId", newsFeedId)
                .whereEqualTo("user", ParseUser.getCurrentUser()).count();
    }

    @Test
    public void aLikeCountsOnceAndAnEmptyCommentSendsNothing() throws Exception {
        RecyclerView list = openHome();
        View item = row(list, 2);
        int likes = Integer.parseInt(text(item, R.id.no_like).split(" ")[0]);
        item.findViewById(R.id.imagelike).performClick();
        // The first like raises the label by one. The second tap must leave it unchanged;
        // waitFor(() -> true) just runs the looper once so any callback can land.
        Backend.waitFor(() -> text(item, R.id.no_like).startsWith((likes + 1) + " "));
        item.findViewById(R.id.imagelike).performClick();
        Backend.waitFor(() -> true);
        assertTrue(text(item, R.id.no_like).startsWith((likes + 1) + " "));
        // Only one like from this user is stored, and the test expects the like function to answer
        // FALSE to a second like.
        assertEquals(1, mine("NewsFeedLike", 10));
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", ParseUser.getCurrentUser().getObjectId());
        params.put("newsFeedId", 10);
        params.put("liked", 1);
        assertEquals(Boolean.FALSE, ParseCloud.callFunction("like", params));

        item.performClick();
        NewsFeedDetailActivity detail = Robolectric.buildActivity(NewsFeedDetailActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView comments = (RecyclerView) detail.findViewById(R.id.list);
        int shown = ParseQuery.getQuery("NewsFeedComment").whereEqualTo("newsFeedId", 10).count();
        Backend.waitFor(() -> comments.getAdapter().getItemCount() == shown);
        // Sending with the comment box left empty.
        detail.findViewById(R.id.send_float_button).performClick();
        Backend.waitFor(() -> true);
        // Nothing is stored on the server, and the list keeps the count it loaded.
        assertEquals(0, mine("NewsFeedComment", 10));
        assertEquals(shown, comments.getAdapter().getItemCount());
    }

    @Test
    public void notificationsShowTheirAnswerStateAndPostsWithoutAttachmentShowNoImage() throws Exception {
        // The demo user's feed holds a notification that was already answered and one that is
        // still open.
        RecyclerView list = openHome(Backend.DEMO_USER, Backend.PASSWORD); // the demo user has answered one notification
        View post = row(list, 2);
        assertEquals("Team meeting on Monday", text(post, R.id.header));
        // A post with no attachment hides both its image and its acknowledgement area.
        assertEquals(View.GONE, post.findViewById(R.id.imagecontent).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.acknowledgement).getVisibility());

        View answered = row(list, 3);
        // The answered notification hides both its action buttons and its acknowledgement. The
        // open one shows its acknowledgement, and tapping that row starts no activity.
        assertEquals(View.GONE, answered.findViewById(R.id.actions).getVisibility());
        assertEquals(View.GONE, answered.findViewById(R.id.acknowledgement).getVisibility());
        View open = row(list, 4);
        assertEquals(View.VISIBLE, open.findViewById(R.id.acknowledgement).getVisibility());
        open.performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aNewUsersActivityTabShowsTheBlankSlate() throws Exception {
        openHome();
        ((ViewPager) host.findViewById(R.id.pager)).setCurrentItem(1);
        RecyclerView activity = tab(R.id.blank_slate_view2);
        // A user with no activity sees the blank slate, and the list stays empty.
        Backend.waitFor(() -> host.findViewById(R.id.blank_slate_view2).getVisibility() == View.VISIBLE);
        assertEquals(0, activity.getAdapter().getItemCount());
    }
}
