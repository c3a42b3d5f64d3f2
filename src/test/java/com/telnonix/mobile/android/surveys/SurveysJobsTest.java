/*
 * Robolectric tests that take each survey job through the real survey screens, against a demo
 * backend whose data lasts from one run to the next. Each test first resets the server state it
 * depends on, by clearing a branch's survey, removing a signature or unflagging an answer. The
 * helpers at the bottom share the steps. openPage waits for the pager's three pages (the dashboard
 * and two categories) and flips to one of them. answerTheFirstCategoryAfresh clears branch03 and
 * answers its first category. signOnThePad plays the signature activity. answerTo reads the newest
 * stored answer. The very tall screen qualifier lets a page's question cards all be laid out and
 * shown, which the isShown-based lookups need.
 */
package com.telnonix.mobile.android.surveys;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.ScorecardBranchAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.ui.ChildQuestionActivity;
import com.telnonix.mobile.android.ui.MainActivity;
import com.telnonix.mobile.android.ui.phone.PhotoViewActivity;
import com.telnonix.mobile.android.ui.phone.ScorecardByBranchesActivity;
import com.telnonix.mobile.android.ui.phone.ScorecardCategoryPagerActivity;
import com.telnonix.mobile.android.ui.phone.SignaturePadActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import static com.telnonix.mobile.android.surveys.Screens.STANDARDS;
import static com.telnonix.mobile.android.surveys.Screens.card;
import static com.telnonix.mobile.android.surveys.Screens.shows;
import static com.telnonix.mobile.android.surveys.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The survey jobs through the app's survey screens against the demo backend. Demo data: scorecard
 * "Store Standards" (5 questions in 2 categories) on branch01..03, answered in full on branch02.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SurveysJobsTest {

    private Intent mainScreen;

    @Before
    public void logIn() throws Exception {
        mainScreen = Screens.logIn();
    }

    @After
    public void logOut() {
        ParseUser.logOut();
    }

    // The drawer's Surveys entry lists the user's scorecards with their store counts; a card opens its stores.
    @Test
    public void surveyListOpensTheStoresOfASurvey() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainScreen).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.drawer_list);
        int surveys = 0;
        while (!"Surveys".equals(((TextView) drawer.getAdapter().getView(surveys, null, drawer).findViewById(R.id.text1)).getText().toString())) surveys++;
        // The row clicked is the freshly built one, with position and id both equal to its index.
        drawer.performItemClick(drawer.getAdapter().getView(surveys, null, drawer), surveys, surveys);
        final View root = main.findViewById(R.id.content_frame);
        // Both scorecards must be loaded before the store counts are read.
        Backend.waitFor(() -> shows(root, "Store Standards") && shows(root, "Quick Check"));
        // Store Standards covers three branches; the singular "1 Store" belongs to the other card.
        assertTrue(shows(root, "3 Stores") && shows(root, "1 Store"));

        // viewOf climbs from the label up to the clickable card that holds it.
        viewOf(text(root, TextView.class, "Store Standards")).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ScorecardByBranchesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(STANDARDS, next.getStringExtra("scorecardId"));
    }

    // The stores of a survey with answered counts and completed surveys; search; a store opens its survey.
    @Test
    public void storesOfASurveyShowComplianceAndCanBeSearched() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScorecardByBranchesActivity.class)
                .putExtra("scorecardId", STANDARDS).putExtra("scorecardName", "Store Standards").putExtra("logo", "");
        ScorecardByBranchesActivity activity = Robolectric.buildActivity(ScorecardByBranchesActivity.class, intent).setup().get();
        final View root = activity.findViewById(R.id.scorecard_by_branches_card);
        // All three store rows have loaded once exactly three texts end in "questions done", one
        // per branch. branch02's row reads "5 / 5" because its survey is answered in full.
        Backend.waitFor(() -> shows(root, "FreshMart Sandton") && shows(root, "5 / 5 questions done")
                && Screens.all(root, TextView.class).stream().filter(t -> t.getText().toString().endsWith("questions done")).count() == 3);
        assertTrue(shows(root, "FreshMart Rosebank") && shows(root, "CityBuy Braamfontein"));

        // A MenuBuilder lets the activity inflate its options menu without an action bar, which
        // gives the test access to the SearchView.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("sand", true);
        // The filter must ignore case, because "sand" is expected to keep "FreshMart Sandton" and
        // drop the other two stores.
        Backend.waitFor(() -> !shows(root, "FreshMart Rosebank"));
        assertTrue(shows(root, "FreshMart Sandton"));
        assertTrue(!shows(root, "CityBuy Braamfontein"));

        viewOf(text(root, TextView.class, "FreshMart Sandton")).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScorecardCategoryPagerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("branch02", next.getStringExtra("branchId"));
        assertEquals(STANDARDS, next.getStringExtra("scorecardId"));
    }

    // The dashboard of a completed survey shows each category's count and the score; signing stores the signature.
    @Test
    public void dashboardShowsScoresAndSignOffStoresTheSignature() throws Exception {
        // Removing the saved signature makes the dashboard offer signing again. The test ends with
        // the survey signed.
        ScorecardBranchInstance instance = Screens.instances("branch02").getFirst();
        instance.remove("userSignature");
        instance.save();

        ActivityController<ScorecardCategoryPagerActivity> controller = Screens.openSurvey("branch02");
        ScorecardCategoryPagerActivity activity = controller.get();
        final View root = activity.findViewById(R.id.pager);
        // Page 0 is the dashboard. 100% is branch02's score with all 5 questions answered.
        Backend.waitFor(() -> shows(root, "Shelf and stock") && textContaining(root, "100%"));
        // The per-category counts, 3 / 3 and 2 / 2, add up to the scorecard's 5 questions.
        assertTrue(shows(root, "3 / 3") && shows(root, "2 / 2"));
        Button sign = text(root, Button.class, "Sign & complete");
        assertNotNull(sign);

        sign.performClick();
        signOnThePad(controller);
        // The instance is fetched again by id, so the check reads the server's copy rather than
        // the local object.
        assertNotNull(ParseQuery.getQuery(ScorecardBranchInstance.class).get(instance.getObjectId()).getSignature());
        Backend.waitFor(() -> textContaining(root, "100%"));
        assertTrue(!textContaining(root, "Sign & complete"));
    }

    // A survey answered for the first time in this visit is signed once: back from the pad, its dashboard no longer offers signing.
    @Test
    public void aSurveyStartedInThisVisitIsSignedOnce() throws Exception {
        // Only category 1 is answered so far, so the sign button cannot show yet.
        ActivityController<ScorecardCategoryPagerActivity> controller = answerTheFirstCategoryAfresh();
        View root = controller.get().findViewById(R.id.pager);
        // Page 2 holds the second category's two questions. Answering them brings the survey to 5
        // of 5.
        openPage(controller.get(), 2);
        text(card(root, "Is the promotion display up?"), RadioButton.class, "Yes").performClick();
        // The manager's name goes into the first EditText in that question's card.
        typeAndDone(Screens.all(card(root, "Store manager's name"), EditText.class).get(0), "Thandi");
        controller.get().onBackPressed();   // back to the dashboard: the pager settles there (the answers are saved)
        ViewPager pager = (ViewPager) root;
        // The loop runs at most 100 frames of 16 ms, about 1.6 s of looper time, and stops as soon
        // as the pager's scroll reaches 0, the dashboard.
        for (int i = 0; i < 100 && pager.getScrollX() != 0; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            pager.computeScroll();   // what drawing a frame does
        }
        // The sign button appears only when every question has been answered.
        Backend.waitFor(() -> textContaining(root, "Sign & complete"));

        text(root, Button.class, "Sign & complete").performClick();
        signOnThePad(controller);
        // The signature is checked on branch03's stored instance, the survey begun in this test.
        assertNotNull(Screens.instances("branch03").getFirst().getSignature());
        // The dashboard shows its category names again once the survey has resumed.
        Backend.waitFor(() -> textContaining(root, "Shelf and stock"));
        assertTrue(!textContaining(root, "Sign & complete"));
    }

    /** The pad that the sign button opened over the survey: a stroke, save, then back to the survey. */
    static void signOnThePad(ActivityController<ScorecardCategoryPagerActivity> survey) throws Exception {
        // The sign button's start is recorded rather than run, so the pad is built here from that
        // intent.
        Intent padIntent = shadowOf(survey.get()).getNextStartedActivity();
        assertEquals(SignaturePadActivity.class.getName(), padIntent.getComponent().getClassName());
        // The survey is paused and stopped as if the pad covered it, so that the resume below runs
        // its normal return path.
        survey.pause().stop();
        SignaturePadActivity pad = Robolectric.buildActivity(SignaturePadActivity.class, padIntent).setup().get();
        // The drawing view is the first child of the signature_pad container.
        View padView = ((ViewGroup) pad.findViewById(R.id.signature_pad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A single stroke is drawn: down at (10, 10), a move to (60, 40), and up at (90, 20), at
        // t, t + 10 and t + 20 ms, so the pad holds a mark before it is saved.
        padView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        padView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        padView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        pad.findViewById(R.id.signature_save_button).performClick();
        // The pad finishes itself after the save, and only then does the survey come back.
        Backend.waitFor(pad::isFinishing);
        // The survey goes back through restart, start and resume, as it would on returning from
        // the pad.
        survey.restart().start().resume();
    }

    // Answering questions of a category and leaving saves the answers; the dashboard then counts them.
    @Test
    public void answeringACategorySavesAndTheDashboardCountsIt() throws Exception {
        ActivityController<ScorecardCategoryPagerActivity> controller = answerTheFirstCategoryAfresh();
        // Leaving the screen is what saves the answers.
        controller.pause().stop();

        // Three stored answers, one for each question of the first category.
        Backend.waitFor(() -> Screens.answers("branch03").count() == 3);
        // The number of facings is stored as the string "7".
        assertEquals("7", answerTo("branch03", "surveysQFacings").getValue());

        View dashboard = Screens.openSurvey("branch03").get().findViewById(R.id.pager);
        // 60% is the score for 3 of the 5 questions answered.
        Backend.waitFor(() -> shows(dashboard, "3 / 3") && textContaining(dashboard, "60%"));
        // Nothing in the second category has been answered yet.
        assertTrue(shows(dashboard, "0 / 2"));
    }

    // Red-flagging an answered question asks for a reason (one must be chosen) and flags the stored answer.
    @Test
    public void redFlagWithAReasonFlagsTheStoredAnswer() throws Exception {
        // The answer is unflagged first, so the flag the test expects can only come from this
        // test.
        ScorecardBranchAnswer stored = answerTo("branch02", "surveysQManager");
        stored.setIsFlagged(false);
        stored.save();
        View root = openPage(Screens.openSurvey("branch02").get(), 2);
        View flag = card(root, "Store manager's name").findViewById(R.id.flag_button);
        // The flag button only shows on a question that has an answer.
        assertEquals(View.VISIBLE, flag.getVisibility());

        flag.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming without a reason must keep the dialog open and show the error.
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txtErrorMessage).getVisibility());
        ((android.widget.Spinner) dialog.findViewById(R.id.checking_type)).setSelection(2);
        ((EditText) dialog.findViewById(R.id.txtDescription)).setText("Display broken");
        // The second confirm carries reason position 2 and a description.
        dialog.findViewById(R.id.btn_yes).performClick();

        // flagCode holds the chosen spinner position, 2, and flagComment holds the typed
        // description.
        Callable<Boolean> flaggedWithTheReason = () -> stored.getIsFlagged() && stored.getInt("flagCode") == 2
                && "Display broken".equals(stored.getString("flagComment"));
        // Backend.saved is given the stored answer and this condition, and the assertion after it
        // checks the condition once more.
        Backend.saved(stored, flaggedWithTheReason);
        assertTrue(flaggedWithTheReason.call());
    }

    // Photos picked for a question whose answer asks for one (photos on: functionality 128) are uploaded and
    // all kept with the stored answer (each new photo saves the visit's photos again, and those saves overlap).
    @Test
    public void photosFromTheGalleryAreAttachedToTheAnswer() throws Exception {
        // Earlier runs leave their photos on the server, so the test counts what is already there
        // and expects two more.
        int before = storedPhotos();

        ScorecardCategoryPagerActivity activity = Screens.openSurvey("branch02").get();
        View card = card(openPage(activity, 1), "Is the shelf fully stocked?");
        // An 8×8 PNG in the cache directory stands as the picked gallery image.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shelf.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Two photos are added, one per pass. Each pass taps the photo button, picks entry 1 of
        // the chooser and returns the file as the pick result.
        for (int added = 1; added <= 2; added++) {
            card.findViewById(R.id.scorecard_answer_photo_button).performClick();
            // Entry 1 of the chooser leads to a gallery pick, which the ACTION_PICK check below
            // confirms.
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        }
        final ScorecardBranchAnswer answer = answerTo("branch02", "surveysQStocked");
        // before + 2 means neither photo was lost, even though the two saves overlap.
        Backend.saved(answer, () -> answer.getPhotos() != null && answer.getPhotos().size() == before + 2);
        assertEquals(before + 2, answer.getPhotos().size());
        // The grid only has to show at least one photo, because the server count is already
        // checked above.
        Backend.waitFor(() -> ((GridView) card.findViewById(R.id.photo_grid)).getCount() >= 1);
    }

    private static int storedPhotos() throws Exception {
        // A stored answer with no photos list counts as 0.
        List photos = answerTo("branch02", "surveysQStocked").getPhotos();
        return photos == null ? 0 : photos.size();
    }

    // The planogram of a question opens full screen.
    @Test
    public void planogramOfAQuestionOpensFullScreen() throws Exception {
        ScorecardCategoryPagerActivity activity = Screens.openSurvey("branch02").get();
        View card = card(openPage(activity, 1), "Is the shelf fully stocked?");
        assertTrue(shows(card, "Shelf planogram"));

        // Under Robolectric the tap records the start of PhotoViewActivity, which
        // getNextStartedActivity then reads.
        card.findViewById(R.id.plannogram_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), next.getComponent().getClassName());
        // The intent's data points at the planogram image file.
        assertTrue(next.getData().toString().endsWith("shelf-planogram.png"));
    }

    // A decision with follow-up questions opens them; their answer is saved in the same survey.
    @Test
    public void decisionOpensItsFollowUpQuestionsAndSavesTheirAnswers() throws Exception {
        // branch01 is cleared so that the "No" tap below is that question's first answer.
        Screens.clear("branch01");
        ScorecardCategoryPagerActivity activity = Screens.openSurvey("branch01").get();
        View root = openPage(activity, 2);
        text(card(root, "Is the promotion display up?"), RadioButton.class, "No").performClick();
        // peek leaves the recorded start in place, so the test can wait for the child activity
        // without consuming it. getNextStartedActivity then takes it.
        Backend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && ChildQuestionActivity.class.getName().equals(shadowOf(activity).peekNextStartedActivity().getComponent().getClassName()));
        Intent child = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChildQuestionActivity.class.getName(), child.getComponent().getClassName());
        // The child screen is opened for the "No" answer's id.
        assertEquals("surveysADisplayNo", child.getStringExtra("answerId"));

        ActivityController<ChildQuestionActivity> childController = Robolectric.buildActivity(ChildQuestionActivity.class, child).setup();
        View childRoot = childController.get().findViewById(android.R.id.content);
        Backend.waitFor(() -> shows(childRoot, "Why is the display not up?"));
        typeAndDone(Screens.all(card(childRoot, "Why is the display not up?"), EditText.class).get(0), "Stock not delivered");
        // Going back from the child screen is what saves its answer.
        childController.get().onBackPressed();

        // The child answer is stored under branch01's survey, the same instance the parent answer
        // belongs to.
        Backend.waitFor(() -> answerTo("branch01", "surveysQDisplayWhy") != null);
        assertEquals("Stock not delivered", answerTo("branch01", "surveysQDisplayWhy").getValue());
    }

    // ---------------------------------------------------------------------------------------

    /** The survey's pager showing page (0 = dashboard, n = category n), once built. */
    static View openPage(ScorecardCategoryPagerActivity activity, int page) throws Exception {
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // A count of 3 means the dashboard and both categories have loaded, so a later
        // setCurrentItem cannot land on a page that is still missing.
        Backend.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
        // false jumps straight to the page without smooth scrolling.
        pager.setCurrentItem(page, false);
        // The page's views are attached only after the jump, so callers get a pager that already
        // has children.
        Backend.waitFor(() -> pager.getChildCount() > 0);
        return pager;
    }

    /** branch03's survey begun anew: the three questions of its first category answered (Yes, Milk, 7 facings). */
    static ActivityController<ScorecardCategoryPagerActivity> answerTheFirstCategoryAfresh() throws Exception {
        // Clearing removes the demo user's instance and answers for branch03, so the survey starts
        // from nothing.
        Screens.clear("branch03");
        ActivityController<ScorecardCategoryPagerActivity> controller = Screens.openSurvey("branch03");
        View root = openPage(controller.get(), 1);
        text(card(root, "Is the shelf fully stocked?"), RadioButton.class, "Yes").performClick();
        text(card(root, "Which products are out of stock?"), CheckBox.class, "Milk").performClick();
        typeAndDone(Screens.all(card(root, "How many facings are on the shelf?"), EditText.class).get(0), "7");
        return controller;
    }

    /**
     * Focus, then text, then the Done action, in the order a user types and finishes on the
     * keyboard.
     */
    static void typeAndDone(EditText field, String value) {
        field.requestFocus();
        field.setText(value);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Answers are ordered by createdAt, newest first, so a question answered more than once yields
     * its latest answer. The result is null when there is none.
     */
    static ScorecardBranchAnswer answerTo(String branchId, String questionId) throws Exception {
        List<ScorecardBranchAnswer> found = Screens.answers(branchId).whereEqualTo("scorecardQuestion",
                ParseObject.createWithoutData(ScorecardQuestion.class, questionId)).orderByDescending("createdAt").find();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Unlike Screens.text, this matches any shown TextView whose text contains part, such as a
     * score inside a longer label.
     */
    static boolean textContaining(View root, String part) {
        for (TextView t : Screens.all(root, TextView.class)) {
            if (t.isShown() && t.getText().toString().contains(part)) return true;
        }
        return false;
    }

    /** The clickable view (row or card) holding the given view. */
    static View viewOf(View v) {
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        // The result is null when neither the view nor any of its parents has a click listener.
        return v;
    }
}
