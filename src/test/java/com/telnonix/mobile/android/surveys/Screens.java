package com.telnonix.mobile.android.surveys;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.Backend;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardBranchAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;
import com.telnonix.mobile.android.ui.LoginActivity;
import com.telnonix.mobile.android.ui.phone.ScorecardCategoryPagerActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared steps of the surveys tests: demo ids, finding views by text, opening the survey of a
 * store, and clearing the demo user's survey of a store on the server.
 */
final class Screens {

    static final String STANDARDS = "surveysScorecard1";

    private Screens() {
    }

    /**
     * Logs the demo user in through the app's log-in screen (which also fills the local tables);
     * returns the intent of the main screen it opens.
     */
    static Intent logIn() throws Exception {
        final android.app.Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.login_user_name)).setText(Backend.DEMO_USER);
        ((android.widget.EditText) login.findViewById(R.id.login_password)).setText(Backend.PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        Backend.waitFor(login::isFinishing);
        return org.robolectric.Shadows.shadowOf(login).getNextStartedActivity();
    }

    /** Views of the given type under root, depth first. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    /** The first shown view of the type whose text is text, or null. */
    static <T extends TextView> T text(View root, Class<T> type, String text) {
        for (T v : all(root, type)) {
            if (v.isShown() && text.equals(v.getText().toString())) return v;
        }
        return null;
    }

    static boolean shows(View root, String text) {
        return text(root, TextView.class, text) != null;
    }

    /** The question card (the outer card view) showing the question. */
    static View card(View root, String question) {
        View v = text(root, TextView.class, question);
        while (v != null && !(v.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    static ActivityController<ScorecardCategoryPagerActivity> openSurvey(String branchId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScorecardCategoryPagerActivity.class);
        intent.putExtra("scorecardId", STANDARDS);
        intent.putExtra("branchId", branchId);
        return Robolectric.buildActivity(ScorecardCategoryPagerActivity.class, intent).setup();
    }

    static Uri branchUri(String branchId) {
        return ParseObject.createWithoutData(Branch.class, branchId).getUri();
    }

    static ParseQuery<ScorecardBranchInstance> instances(String branchId) {
        return ParseQuery.getQuery(ScorecardBranchInstance.class)
                .whereEqualTo("createdBy", ParseUser.getCurrentUser())
                .whereEqualTo("scorecard", ParseObject.createWithoutData(Scorecard.class, STANDARDS))
                .whereEqualTo("branch", ParseObject.createWithoutData(Branch.class, branchId));
    }

    static ParseQuery<ScorecardBranchAnswer> answers(String branchId) {
        return ParseQuery.getQuery(ScorecardBranchAnswer.class).include("scorecardQuestion")
                .whereMatchesQuery("scorecardBranchInstance", instances(branchId));
    }

    /** Deletes the demo user's survey of the store (instances and answers). */
    static void clear(String branchId) throws Exception {
        ParseObject.deleteAll(answers(branchId).find());
        ParseObject.deleteAll(instances(branchId).find());
    }
}
