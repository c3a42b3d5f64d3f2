/*
 * Drives the survey screen of store branch03 under Robolectric and checks both the app and the
 * backend. The first three tests tap cards on the pager's pages, then read the activity's answer
 * maps or the server's stored rows. The fourth reads the dashboard header of two surveys, and the
 * last calls cloud functions directly on rows it builds by hand. Each test starts logged in with
 * branch03 cleared and ends logged out. Helpers from Screens and SurveysJobsTest open pages and
 * find cards by their question text.
 */
package com.telnonix.mobile.android.surveys;

import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.ui.phone.ScorecardCategoryPagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.telnonix.mobile.android.surveys.Screens.STANDARDS;
import static com.telnonix.mobile.android.surveys.Screens.all;
import static com.telnonix.mobile.android.surveys.Screens.card;
import static com.telnonix.mobile.android.surveys.Screens.text;
import static com.telnonix.mobile.android.surveys.SurveysJobsTest.answerTo;
import static com.telnonix.mobile.android.surveys.SurveysJobsTest.openPage;
import static com.telnonix.mobile.android.surveys.SurveysJobsTest.textContaining;
import static com.telnonix.mobile.android.surveys.SurveysJobsTest.typeAndDone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules the survey jobs rest on: the input each answer type gets and the one-answer rule of choice
 * questions; completion of a fully answered survey; the server's compliance, completion and
 * completed-survey counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SurveysRulesTest {

    /**
     * Runs before every test so each one opens branch03 with nothing stored; the server test below
     * needs a compliance count of 0 at its start, whatever ran before it.
     */
    @Before
    public void logIn() throws Exception {
        Screens.logIn();
        Screens.clear("branch03");
    }

    @After
    public void logOut() {
        // Ends the session so the next test, here or in another class, does not start with this
        // user signed in.
        ParseUser.logOut();
    }

    @Test
    public void eachAnswerTypeGetsItsInputAndChoicesKeepOneAnswer() throws Exception {
        // openSurvey hands back an ActivityController, and get() gives its activity.
        ScorecardCategoryPagerActivity activity = Screens.openSurvey("branch03").get();
        View page = openPage(activity, 1);

        View radio = card(page, "Is the shelf fully stocked?");   // RADIO Yes/No + a PHOTO answer
        assertEquals(2, all(radio, RadioButton.class).size());
        // Each card holds both a text field and a radio group and hides the one its answer type
        // does not use: the radio card's field is present but not shown, and so is the numeric
        // card's group.
        assertFalse(all(radio, EditText.class).get(0).isShown());
        View numeric = card(page, "How many facings are on the shelf?");
        EditText facings = all(numeric, EditText.class).get(0);
        assertEquals("Number of facings", facings.getHint().toString());
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so a number field that also
        // carries flags such as signed or decimal still passes.
        assertEquals(InputType.TYPE_CLASS_NUMBER, facings.getInputType() & InputType.TYPE_MASK_CLASS);
        assertFalse(all(numeric, RadioGroup.class).get(0).isShown());
        View checkbox = card(page, "Which products are out of stock?");
        assertEquals(3, all(checkbox, CheckBox.class).size());

        page = openPage(activity, 2);
        assertEquals(2, all(card(page, "Is the promotion display up?"), RadioButton.class).size()); // DECISION
        EditText manager = all(card(page, "Store manager's name"), EditText.class).get(0);          // TEXTINPUT
        assertEquals("Manager name", manager.getHint().toString());
        assertTrue(manager.isShown());

        // RADIO keeps only the last choice of a question; CHECKBOX keeps every ticked box under its own answer.
        page = openPage(activity, 1);
        // Tapping Yes then No leaves only No, so surveysAStockedYes is absent from the keys; both
        // ticked boxes stay, giving three keys in all.
        text(card(page, "Is the shelf fully stocked?"), RadioButton.class, "Yes").performClick();
        text(card(page, "Is the shelf fully stocked?"), RadioButton.class, "No").performClick();
        text(card(page, "Which products are out of stock?"), CheckBox.class, "Milk").performClick();
        text(card(page, "Which products are out of stock?"), CheckBox.class, "Juice").performClick();
        // This map is checked again after a later tap without a new call, so the test relies on it
        // being the activity's own map, kept up to date as answers change.
        HashMap answers = activity.getFulFilledAnswers();
        assertEquals(new java.util.HashSet<>(Arrays.asList("surveysAStockedNo", "surveysAMissingMilk", "surveysAMissingJuice")),
                answers.keySet());
        // Unticking one box leaves the question answered by the other.
        text(card(page, "Which products are out of stock?"), CheckBox.class, "Juice").performClick();
        assertEquals(new java.util.HashSet<>(Arrays.asList("surveysAStockedNo", "surveysAMissingMilk")), answers.keySet());
        // Fulfilled questions are tracked by question id apart from answers; Milk alone still
        // keeps surveysQMissing in the set.
        assertTrue(activity.getFulFilledQuestions().contains("surveysQMissing"));
    }

    @Test
    public void answeringEveryQuestionCompletesTheSurveyAndOffersSignOff() throws Exception {
        ActivityController<ScorecardCategoryPagerActivity> controller = Screens.openSurvey("branch03");
        // One answer on each card of both pages gives five answers, one per question; a single
        // ticked box is enough for the checkbox question.
        View page = openPage(controller.get(), 1);
        text(card(page, "Is the shelf fully stocked?"), RadioButton.class, "Yes").performClick();
        typeAndDone(all(card(page, "How many facings are on the shelf?"), EditText.class).get(0), "4");
        text(card(page, "Which products are out of stock?"), CheckBox.class, "Cereal").performClick();
        page = openPage(controller.get(), 2);
        text(card(page, "Is the promotion display up?"), RadioButton.class, "Yes").performClick();
        typeAndDone(all(card(page, "Store manager's name"), EditText.class).get(0), "Sipho");
        // No save is called here: the test relies on pausing and stopping the activity to send the
        // five answers that the next wait looks for.
        controller.pause().stop();

        // Five matches the five questions the server counts for this scorecard; waitFor polls
        // because the rows only arrive some time after the activity stops.
        Backend.waitFor(() -> Screens.answers("branch03").count() == 5);
        // A count reads the server alone; a read of the instance would hand back the app's, pending values included.
        Backend.waitFor(() -> Screens.instances("branch03").whereEqualTo("isComplete", true).whereExists("dateComplete").count() == 1);

        // A fresh survey screen is opened to read the dashboard, which must show 100% and the
        // sign-off button once every question is answered.
        final View dashboard = Screens.openSurvey("branch03").get().findViewById(R.id.pager);
        Backend.waitFor(() -> textContaining(dashboard, "100%"));
        assertNotNull(text(dashboard, android.widget.Button.class, "Sign & complete"));
    }

    // The first save of a new survey creates its instance; a flag raised after it flags the stored answer.
    @Test
    public void flagAfterTheFirstSaveOfANewSurveyIsStored() throws Exception {
        ScorecardCategoryPagerActivity activity = Screens.openSurvey("branch03").get();
        View page = openPage(activity, 2);
        typeAndDone(all(card(page, "Store manager's name"), EditText.class).get(0), "Sipho");
        // An explicit save stores the typed name. The wait then polls for the stored answer and
        // keeps it in a one-element array, because the lambda can only capture effectively final
        // locals.
        activity.save();
        final ScorecardBranchAnswer[] answer = new ScorecardBranchAnswer[1];
        Backend.waitFor(() -> (answer[0] = answerTo("branch03", "surveysQManager")) != null);

        // The flag button opens a dialog; picking the second checking type and confirming raises
        // the flag on the answer saved above.
        card(page, "Store manager's name").findViewById(R.id.flag_button).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.Spinner) dialog.findViewById(R.id.checking_type)).setSelection(1);
        dialog.findViewById(R.id.btn_yes).performClick();
        assertTrue(Backend.saved(answer[0], () -> answer[0].getIsFlagged()).getIsFlagged());
    }

    // The dashboard's header counts the categories to complete, one or many.
    @Test
    public void dashboardAsksForTheNumberOfCategories() throws Exception {
        final View many = Screens.openSurvey("branch03").get().findViewById(R.id.pager);
        // branch03's survey spans two categories, the two pages used in the tests above, so the
        // plural header is expected; surveysScorecard2 at branch01 has one category and so gets
        // the singular word.
        Backend.waitFor(() -> textContaining(many, "Please complete the following 2 Categories"));
        // The activity takes the survey and the store from the scorecardId and branchId extras;
        // setup() runs it through create, start and resume so the pager is laid out.
        android.content.Intent quick = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), ScorecardCategoryPagerActivity.class)
                .putExtra("scorecardId", "surveysScorecard2").putExtra("branchId", "branch01");
        final View one = org.robolectric.Robolectric.buildActivity(ScorecardCategoryPagerActivity.class, quick).setup().get().findViewById(R.id.pager);
        Backend.waitFor(() -> textContaining(one, "Please complete the following 1 Category"));
    }

    // The cached figures of a store's survey are replaced on each online visit (of either list); offline they show.
    @Test
    public void serverCountsAnsweredQuestionsCompletionAndCompletedSurveys() throws Exception {
        Map<String, Object> branch = new HashMap<>();
        branch.put("scorecardId", STANDARDS);
        branch.put("branches", new ArrayList<>(Arrays.asList("branch03")));
        // Before any instance exists, branch03's compliance count is 0 against a total of 5
        // questions.
        assertEquals(0, status(ParseCloud.callFunction("getBranchSurveyComplianceNew", branch), "branchStatusArray"));
        assertEquals(5, ((Map) ParseCloud.callFunction("getBranchSurveyComplianceNew", branch)).get("totalQuestionCount"));

        ScorecardBranchInstance instance = new ScorecardBranchInstance();
        instance.setCreatedBy(ParseUser.getCurrentUser());
        instance.setBranch(ParseObject.createWithoutData(Branch.class, "branch03"));
        instance.setScorecard(ParseObject.createWithoutData(Scorecard.class, STANDARDS));
        instance.setIsSurveyComplete(false);
        // The instance is saved on its own first, so the answer rows point at a stored object and
        // its objectId is ready for the completion call.
        instance.save();
        // Two boxes of one question, a radio answered twice, and a follow-up question's answer.
        ParseObject.saveAll(Arrays.asList(
                answer(instance, "surveysQMissing", "surveysAMissingMilk", "Milk"),
                answer(instance, "surveysQMissing", "surveysAMissingJuice", "Juice"),
                answer(instance, "surveysQStocked", "surveysAStockedYes", "Yes"),
                answer(instance, "surveysQStocked", "surveysAStockedNo", "No"),
                answer(instance, "surveysQDisplayWhy", "surveysADisplayWhy", "Late delivery")));

        // Five rows give a count of 2. The two Missing boxes count their question once, and so do
        // the two Stocked answers. The follow-up's answer adds nothing to the count.
        assertEquals(2, status(ParseCloud.callFunction("getBranchSurveyComplianceNew", branch), "branchStatusArray"));
        Map<String, Object> info = new HashMap<>();
        info.put("scorecardBranchInstanceId", instance.getObjectId());
        // Completion is answered questions over the total as a percentage: 2 of 5 gives 40. An id
        // with no instance gives -1 rather than an error.
        assertEquals(40, ((Map) ParseCloud.callFunction("getSurveyCompletionInfo", info)).get("completionPercentage"));
        info.put("scorecardBranchInstanceId", "noSuchInstance");
        assertEquals(-1, ((Map) ParseCloud.callFunction("getSurveyCompletionInfo", info)).get("completionPercentage"));

        // The completed-survey count follows the instance's flag: 0 while it is false, then 1 once
        // the same instance is saved with it set to true.
        assertEquals(0, status(ParseCloud.callFunction("getBranchSurveyCompleteCount", branch), "branchCompleteArray"));
        instance.setIsSurveyComplete(true);
        instance.save();
        assertEquals(1, status(ParseCloud.callFunction("getBranchSurveyCompleteCount", branch), "branchCompleteArray"));

        Map<String, Object> child = new HashMap<>();
        child.put("answerId", "surveysADisplayNo");
        // Only the No answer of the display question has follow-up questions.
        assertEquals(true, ((Map) ParseCloud.callFunction("getCountOfChildQuestions", child)).get("childrenExist"));
        child.put("answerId", "surveysADisplayYes");
        assertEquals(false, ((Map) ParseCloud.callFunction("getCountOfChildQuestions", child)).get("childrenExist"));
    }

    /**
     * Reads only the first row of the response list, checks that it belongs to branch03 and
     * returns its count; every call here asks about that one branch.
     */
    private static int status(Object response, String key) {
        List<Map> rows = (List<Map>) ((Map) response).get(key);
        assertEquals("branch03", rows.get(0).get("id"));
        return (Integer) rows.get(0).get("count");
    }

    /**
     * Builds an unsaved answer row. The question and answer are pointers made from ids alone with
     * createWithoutData, so nothing is fetched, and every row starts unflagged.
     */
    private static ScorecardBranchAnswer answer(ScorecardBranchInstance instance, String question, String answer, String value) {
        ScorecardBranchAnswer row = new ScorecardBranchAnswer();
        row.setScorecardBranchInstance(instance);
        row.setScorecardQuestion(ParseObject.createWithoutData(ScorecardQuestion.class, question));
        row.setScorecardAnswer(ParseObject.createWithoutData(ScorecardAnswer.class, answer));
        row.setValue(value);
        row.setIsFlagged(false);
        return row;
    }
}
