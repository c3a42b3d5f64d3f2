/*
 * Loads one branch's filtered scorecard questions from a Parse cloud function, turns the branch's
 * stored answers into an in-memory map, and places a ScorecardDetailFragment in
 * R.id.content_frame_child to show them. The map fulfilledAnswers, keyed by answer object id, and
 * the set fulfilledQuestions of question ids are changed through addAnswer, removeAnswer and
 * updateFlagForQuestion. saveAnswers writes every dirty entry as a new ScorecardBranchAnswer and
 * updates the branch instance's completion fields; if no instance is held yet, it first fetches or
 * creates one. The host context must implement OnStateScorecardListenerUtils. onActivityCreated
 * must run before the answer methods, because it creates the map and set.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.AnsweredScorecardQuestion;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardAnswer;
import com.telnonix.mobile.android.model.ScorecardAnswerType;
import com.telnonix.mobile.android.model.ScorecardBranchAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;
import com.telnonix.mobile.android.model.ScorecardCategory;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.util.LogUtils;
import com.telnonix.mobile.android.util.OnStateScorecardListenerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ChildQuestionFragment extends BaseFragment {
    private static final String TAG = LogUtils.makeLogTag(ChildQuestionFragment.class);

    /**
     * Set in onActivityCreated and used as the Context for the toasts and dialogs raised inside
     * save callbacks. It is also one of the three values saveAnswers needs before it starts.
     */
    private Context mActivity;

    /**
     * A null list is ignored, so the last non-null list is kept. If the detail fragment already
     * exists the list is passed on now; otherwise loadQuestions passes it when it creates the
     * fragment, so either call order reaches it.
     */
    public void setImagesForAnswers(ArrayList<HashMap<String, Photo>> mImagesForAnswers) {
        if (mImagesForAnswers != null) {
            this.mImagesForAnswers = mImagesForAnswers;
            if (scorecardDetailFragment != null)
                scorecardDetailFragment.setImagesForAnswers(this.mImagesForAnswers);
        }
    }

    private ArrayList<HashMap<String, Photo>> mImagesForAnswers;
    /**
     * Set to true when saveAnswers starts a save. The completion callbacks set it back to false,
     * so a second call made during a save does nothing.
     */
    private boolean saveRunning = false;
    private LinearLayout lineContainer;
    private Branch mBranch;
    private Principle mPrinciple;
    private Scorecard mScorecard;
    /**
     * Nothing here assigns this field. While it is null, saveAnswers leaves the instance's
     * completion flag, date and location as they are.
     */
    private Boolean surveyIsComplete;
    /**
     * Used only to build the completion geo point. When it is null the survey can still be marked
     * complete, but no location is stored.
     */
    private Location location;

    /**
     * Both ids come from the intent extras "branchId" and "scorecardId". loadQuestions reads them,
     * and saveAnswers reads them again when it has no branch instance.
     */
    public String mBranchId;
    public String scorecardId;

    /**
     * Null until loadQuestions gets a successful response, so setImagesForAnswers checks it before
     * forwarding.
     */
    private ScorecardDetailFragment scorecardDetailFragment;
    /**
     * Taken from the load response, or from the getScorecardBranchInstance call or a new object in
     * saveAnswers. Whether it is null decides which save path runs.
     */
    private ScorecardBranchInstance scorecardBranchInstance;

    /**
     * Keyed by ScorecardAnswer object id, as populateAnswers passes getObjectId() as the key. Each
     * value carries the dirty flag that decides whether saveAnswers sends it.
     */
    private HashMap<String, AnsweredScorecardQuestion> fulfilledAnswers;
    /**
     * Ids of questions that have at least one stored answer. addAnswer always adds to it;
     * removeAnswer removes an id only after its last answer is gone.
     */
    private HashSet<String> fulfilledQuestions;
    /**
     * Refers to the same object as scorecardDetailFragment once loading succeeds; this reference
     * is the one given to the fragment transaction.
     */
    private BaseFragment baseFragment = null;
    /**
     * The raw map from getQuestionsByDecision. Its keys "scorecard", "scorecardBranchInstance",
     * "principle" and "scorecardBranchAnswers" are read in loadQuestions and populateAnswers.
     */
    public HashMap scorecardHash;

    @Override
    public int getTitleResourceId() {
        return R.string.title_activity_scorecard_detail;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.activity_testing_actvitiy, container, false);
        // The loading bar. It stays visible until the getQuestionsByDecision response arrives,
        // whether that call succeeds or fails.
        lineContainer = (LinearLayout) rootView.findViewById(R.id.lineLoading);

        return rootView;
    }

    @Override
    public void onStop() {

        super.onStop();

        // A pending answer value on the host is added before the save, so the value that was being
        // edited when the fragment stopped is part of that save.
        if (mCallback.getAnswerValue() != null) {
            mCallback.addAnswer();
        }
        mCallback.save();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Set from the host context in onAttach and handed to the detail fragment, which shares the
     * same listener.
     */
    protected OnStateScorecardListenerUtils mCallback;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface fails here at attach time, with a message
        // naming the host, rather than later at the first callback.
        try {
            mCallback = (OnStateScorecardListenerUtils) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnStateScorecardListener");
        }
    }

    /**
     * Called from onActivityCreated before loadQuestions, so populateAnswers and the detail
     * fragment work on these new objects. A fresh activity creation starts with an empty map and
     * set.
     */
    private void initValues() {
        fulfilledAnswers = new HashMap<>();
        fulfilledQuestions = new HashSet<>();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        initValues();
        loadQuestions();
    }


    /**
     * Returns the field itself, so changes made through it change this fragment's state.
     */
    public HashMap<String, AnsweredScorecardQuestion> getFulfilledAnswers() {
        return fulfilledAnswers;
    }

    public HashSet<String> getFulfilledQuestions() {
        return fulfilledQuestions;
    }

    /**
     * The entry is removed by answer id. The question id leaves fulfilledQuestions only when no
     * remaining entry belongs to that question. For example, a CHECKBOX question Q with answers A1
     * and A2: removing A1 keeps Q in the set because A2 still matches, and removing A2 then
     * removes Q.
     */
    public void removeAnswer(ScorecardAnswer theScorecardAnswer,
                             ScorecardQuestion theScorecardQuestion) {
        fulfilledAnswers.remove(theScorecardAnswer.getObjectId());
        if (fulfilledAnswers.values().stream().noneMatch(a -> a.getScorecardQuestion().getObjectId().equals(theScorecardQuestion.getObjectId()))
                && (fulfilledQuestions.contains(theScorecardQuestion
                .getObjectId())))
            fulfilledQuestions.remove(theScorecardQuestion.getObjectId());
    }

    /**
     * Sends the dirty entries to Parse. Nothing runs while a save is in progress, and nothing is
     * sent until loadQuestions has set mScorecard and mBranch and the activity is known.
     */
    public void saveAnswers() {

        // Save state for this questions branch.
        if (!saveRunning && mScorecard != null && mBranch != null && mActivity != null) {
            saveRunning = true;
            // Check to see if an instance exists - if not - create - if so -
            // save
            if (scorecardBranchInstance == null) {
                // The ids are read again from the intent extras, overwriting the fields, so the
                // instance lookup uses the same scorecard and branch that were loaded.
                Bundle bundle = getActivity().getIntent().getExtras();
                scorecardId = bundle.getString("scorecardId");
                mBranchId = bundle.getString("branchId");

                Map<String, String> params = new HashMap<String, String>();
                params.put("scorecardId", scorecardId);
                params.put("branchId", mBranchId);
                ParseCloud.callFunctionInBackground("getScorecardBranchInstance", params,
                        new FunctionCallback<Object>() {

                            @Override
                            public void done(Object response, ParseException e) {
                                if (e == null) {

                                    // The server returns a String under "scorecardBranchInstance"
                                    // when no instance exists. In that case a new instance is
                                    // built, created by the current user and linked to the loaded
                                    // branch and scorecard. A non-null object is used as it is.
                                    Class<?> tempType = ((HashMap) response).get("scorecardBranchInstance").getClass();
                                    if (tempType == String.class) {
                                        scorecardBranchInstance = new ScorecardBranchInstance();
                                        scorecardBranchInstance.setCreatedBy(ParseUser.getCurrentUser());
                                        scorecardBranchInstance.setBranch(mBranch);
                                        scorecardBranchInstance.setScorecard(mScorecard);
                                    } else if (((HashMap) response).get("scorecardBranchInstance") != null) {
                                        scorecardBranchInstance = (ScorecardBranchInstance) ((HashMap) response)
                                                .get("scorecardBranchInstance");
                                    } else {
                                        scorecardBranchInstance = new ScorecardBranchInstance();
                                        scorecardBranchInstance.setCreatedBy(ParseUser.getCurrentUser());
                                        scorecardBranchInstance.setBranch(mBranch);
                                        scorecardBranchInstance.setScorecard(mScorecard);
                                    }

                                    // Completion is only recorded on a false-to-true change. The
                                    // date and, if known, the location are set once. An incomplete
                                    // survey stores false; a complete one stays complete.
                                    if (scorecardBranchInstance.getIsSurveyComplete() != null && surveyIsComplete != null) {
                                        if (surveyIsComplete && !scorecardBranchInstance.getIsSurveyComplete()) {
                                            Date date = new Date();
                                            if (location != null) {
                                                ParseGeoPoint geoPoint = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                                                scorecardBranchInstance.setLocationCompleted(geoPoint);
                                            }
                                            scorecardBranchInstance.setIsSurveyComplete(true);
                                            scorecardBranchInstance.setDateComplete(date);
                                        } else if (!surveyIsComplete) {
                                            scorecardBranchInstance.setIsSurveyComplete(false);
                                        }
                                    }
                                    // The instance is saved before any answer is built, so each
                                    // new ScorecardBranchAnswer refers to an instance that has
                                    // been stored. When this save fails, no answer is sent and the
                                    // dirty flags stay as they were.
                                    scorecardBranchInstance.saveInBackground(new SaveCallback() {

                                        @Override
                                        public void done(com.parse.ParseException arg0) {
                                            if (arg0 == null) {
                                                // Only entries that are dirty and have a non-null
                                                // value are turned into ScorecardBranchAnswer
                                                // objects. Their keys are kept so the dirty flags
                                                // can be cleared now and set again if the batch
                                                // fails.
                                                Collection<?> keys = fulfilledAnswers.keySet();
                                                ArrayList<Object> savedKeys = new ArrayList<>();
                                                ArrayList<ScorecardBranchAnswer> answersToBeSaved = new ArrayList<>();
                                                for (Object key : keys) {
                                                    AnsweredScorecardQuestion temp = fulfilledAnswers
                                                            .get(key);
                                                    ScorecardQuestion tempQuestion = temp
                                                            .getScorecardQuestion();
                                                    ScorecardAnswer tempAnswer = temp
                                                            .getScorecardAnswer();
                                                    String tempValue = temp.getValue();
                                                    Boolean isDirty = temp.getIsDirty();
                                                    if (isDirty && tempValue != null) {
                                                        ScorecardBranchAnswer newScorecardBranchAnswer = new ScorecardBranchAnswer();
                                                        newScorecardBranchAnswer
                                                                .setScorecardAnswer(tempAnswer);
                                                        newScorecardBranchAnswer
                                                                .setScorecardBranchInstance(scorecardBranchInstance);
                                                        newScorecardBranchAnswer
                                                                .setScorecardQuestion(tempQuestion);
                                                        newScorecardBranchAnswer
                                                                .setValue(tempValue);

                                                        // The flag state is always copied. The flagging
                                                        // user, comment and code are set only when the entry
                                                        // has a comment, so an entry flagged without a
                                                        // comment has no flaggedBy.
                                                        newScorecardBranchAnswer.setIsFlagged(temp.getIsFlagged());
                                                        if (temp.getComment() != null) {
                                                            newScorecardBranchAnswer.setFlaggedBy(ParseUser.getCurrentUser());
                                                            newScorecardBranchAnswer.setFlaggedComment(temp.getComment());
                                                            newScorecardBranchAnswer.setFlaggedCode(temp.getFlagCode());
                                                        }
                                                        answersToBeSaved
                                                                .add(newScorecardBranchAnswer);

                                                        savedKeys.add(key);
                                                    }
                                                }
                                                //Go through and mark the answers as !dirty
                                                for (Object thisKey : savedKeys) {
                                                    AnsweredScorecardQuestion answer = fulfilledAnswers.get(thisKey);
                                                    answer.setIsDirty(false);
                                                }
                                                // One batch call saves every built answer. An empty
                                                // list is still passed, so saveRunning is reset in
                                                // the callback even when nothing changed.
                                                ParseObject.saveAllInBackground(answersToBeSaved, new SaveCallback() {

                                                    @Override
                                                    public void done(com.parse.ParseException e) {
                                                        // Reset first, on both success and failure, so a
                                                        // later saveAnswers call can start again.
                                                        saveRunning = false;

                                                        if (e != null) {
                                                            // Mark the answers as
                                                            // dirty and we'll
                                                            // try again.
                                                            for (Object thisKey : savedKeys) {
                                                                AnsweredScorecardQuestion answer = fulfilledAnswers
                                                                        .get(thisKey);
                                                                if (answer != null) {
                                                                    answer
                                                                            .setIsDirty(true);
                                                                }
                                                            }
                                                        }

                                                    }

                                                });

                                            } else {
                                                // The instance could not be saved. The guard is
                                                // released and the user is asked to check the
                                                // network; the answers keep their dirty flags for
                                                // the next call.
                                                saveRunning = false;
                                                Toast.makeText(mActivity, "Problem saving answers, check your network and try again.", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });


                                } else {
                                    // The instance lookup itself failed, so neither the instance
                                    // nor any answer was saved.
                                    saveRunning = false;
                                    showAlertDialog("Unable to save survey. Please try again", mActivity);
                                }

                            }

                        });


            } else if (mScorecard != null && mBranch != null && getActivity() != null) {
                Collection<?> keys = fulfilledAnswers.keySet();
                ArrayList<Object> savedKeys = new ArrayList<>();
                ArrayList<ScorecardBranchAnswer> answersToBeSaved = new ArrayList<>();
                for (Object key : keys) {
                    AnsweredScorecardQuestion temp = fulfilledAnswers.get(key);
                    ScorecardQuestion tempQuestion = temp.getScorecardQuestion();
                    ScorecardAnswer tempAnswer = temp.getScorecardAnswer();
                    String tempValue = temp.getValue();
                    if (temp.getIsDirty() && tempValue != null) {
                        ScorecardBranchAnswer newScorecardBranchAnswer = new ScorecardBranchAnswer();
                        newScorecardBranchAnswer.setScorecardAnswer(tempAnswer);
                        newScorecardBranchAnswer.setScorecardBranchInstance(scorecardBranchInstance);
                        newScorecardBranchAnswer.setScorecardQuestion(tempQuestion);
                        newScorecardBranchAnswer.setValue(tempValue);

                        ParseUser currentUser = ParseUser.getCurrentUser();
                        newScorecardBranchAnswer.setIsFlagged(temp.getIsFlagged());
                        if (temp.getComment() != null) {
                            newScorecardBranchAnswer.setFlaggedBy(currentUser);
                            newScorecardBranchAnswer.setFlaggedComment(temp.getComment());
                            newScorecardBranchAnswer.setFlaggedCode(temp.getFlagCode());
                        }
                        answersToBeSaved.add(newScorecardBranchAnswer);
                        savedKeys.add(key);
                    }
                }
                // Same clear-then-restore handling of dirty flags as the path above, using this
                // path's saved keys.
                for (Object thisKey : savedKeys) {
                    AnsweredScorecardQuestion answer = fulfilledAnswers
                            .get(thisKey);
                    answer.setIsDirty(false);
                }
                ParseObject.saveAllInBackground(answersToBeSaved, new SaveCallback() {
                    @Override
                    public void done(com.parse.ParseException e) {
                        saveRunning = false;

                        if (e != null) {
                            for (Object thisKey : savedKeys) {
                                AnsweredScorecardQuestion answer = fulfilledAnswers
                                        .get(thisKey);
                                if (answer != null) {
                                    answer.setIsDirty(true);
                                }

                            }
                        }
                        // This runs after the batch whether it succeeded or not. Unlike the path
                        // above, a survey that is not complete does not set the stored flag back
                        // to false here.
                        if (scorecardBranchInstance.getIsSurveyComplete() != null && surveyIsComplete != null) {
                            if (surveyIsComplete && !scorecardBranchInstance.getIsSurveyComplete()) {
                                Date date = new Date();
                                if (location != null) {
                                    ParseGeoPoint geoPoint = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
                                    scorecardBranchInstance.setLocationCompleted(geoPoint);
                                }
                                scorecardBranchInstance.setIsSurveyComplete(true);
                                scorecardBranchInstance.setDateComplete(date);
                            }
                        }

                        // The instance is saved with a callback that does nothing, so a failure
                        // here is not reported and does not touch the answers' dirty flags.
                        scorecardBranchInstance.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(com.parse.ParseException arg0) {

                            }
                        });
                    }
                });
            } else if (getActivity() != null) {
                Toast.makeText(getActivity(), "Saving your answers, this may take a while",
                        Toast.LENGTH_LONG).show();
            }
        } else if (!saveRunning) {
            if (getActivity() != null)
                Toast.makeText(getActivity(), "Saving your answers, this may take a while",
                        Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores an answer under key s, the answer's object id. For a key that is already stored,
     * RADIO, CHECKBOX and DECISION entries are left as they are, while other types such as free
     * values are replaced and marked dirty. For a new key, an entry of the same question that was
     * stored as RADIO or DECISION is dropped, so those questions keep one answer and CHECKBOX
     * questions collect several.
     */
    public void addAnswer(String s, AnsweredScorecardQuestion theAnsweredScorecardQuestion) {

        String questionId = theAnsweredScorecardQuestion.getScorecardQuestion()
                .getObjectId();
        // The question id is added before any type check, so the question counts as answered even
        // when the entry itself is kept unchanged.
        fulfilledQuestions.add(questionId);

        if (fulfilledAnswers.containsKey(s)) {
            ScorecardAnswerType answerType = theAnsweredScorecardQuestion
                    .getScorecardAnswer().getAnswerType();
            // The type comes from the incoming answer's ScorecardAnswer, whereas the search below
            // uses the type stored on each existing entry.
            String type = answerType.getValue();
            // RADIO, CHECKBOX and DECISION answers are kept as they are;
            // any other type is replaced and marked as dirty.
            if (type.equals("RADIO")
                    || type.equals("CHECKBOX")
                    || type.equals("DECISION"))
                ;
            else {
                fulfilledAnswers.remove(s);
                theAnsweredScorecardQuestion.setIsDirty(true);
                fulfilledAnswers.put(s, theAnsweredScorecardQuestion);
            }
        } else {
            // Example: a RADIO question Q holds answer A1, and addAnswer("A2", …) is called for Q.
            // The loop finds A1's entry with type RADIO and sets foundKey to "A1"; A1 is then
            // removed and A2 stored, so Q keeps a single answer.
            Boolean hasFound = false;
            String foundKey = "";
            Collection<?> keys = fulfilledAnswers.keySet();
            for (Object key : keys) {
                AnsweredScorecardQuestion temp = fulfilledAnswers.get(key);
                ScorecardQuestion tempQuestion = temp.getScorecardQuestion();
                if (tempQuestion.getObjectId().equals(
                        theAnsweredScorecardQuestion.getScorecardQuestion().getObjectId())) {
                    if (temp.getAnswerType().getValue()
                            .equals("RADIO")) {

                        hasFound = true;
                        // Keys are answer ids stored as Strings, so this cast holds. If several
                        // entries matched, only the last one found is replaced.
                        foundKey = (String) key;
                    } else if (temp.getAnswerType().getValue().equals("DECISION")) {
                        hasFound = true;
                        foundKey = (String) key;
                    }
                }
            }

            if (!hasFound) {

                // A new entry keeps the dirty flag the caller gave it. Entries from
                // populateAnswers arrive with false, so loaded answers are not sent again.
                fulfilledAnswers.put(s, theAnsweredScorecardQuestion);

            } else {
                fulfilledAnswers.remove(foundKey);

                fulfilledAnswers.put(s, theAnsweredScorecardQuestion);

            }
        }
    }

    /**
     * Applies the flag state, code and comment to every stored entry of the question, so a
     * CHECKBOX question with several chosen answers flags all of them. The entries are marked
     * dirty, so the next save sends the change.
     */
    public void updateFlagForQuestion(boolean isFlagged, ScorecardQuestion scorecardQuestion, int flagCode, String comment) {
        Collection<?> keys = fulfilledAnswers.keySet();
        for (Object key : keys) {
            AnsweredScorecardQuestion temp = fulfilledAnswers.get(key);
            // Entries are matched by question id, not by the map key, so every chosen answer of
            // the question takes the same flag.
            if (temp.getScorecardQuestion().getObjectId().equals(
                    scorecardQuestion.getObjectId())) {
                fulfilledAnswers.get(key).setIsFlagged(isFlagged);
                fulfilledAnswers.get(key).setComment(comment);
                fulfilledAnswers.get(key).setIsDirty(true);
                fulfilledAnswers.get(key).setFlagCode(flagCode);

            }
        }
    }

    /**
     * Must run after initValues, because populateAnswers writes into fulfilledAnswers. It reads
     * the answer, scorecard, branch, category and principle ids from the intent and asks the
     * server for the matching questions and stored answers.
     */
    public void loadQuestions() {
        // These ids are stored on the fragment because saveAnswers uses the same extras for the
        // instance lookup.
        mBranchId = getActivity().getIntent().getStringExtra("branchId");
        scorecardId = getActivity().getIntent().getStringExtra("scorecardId");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("answerId", getActivity().getIntent().getStringExtra("answerId"));
        params.put("scorecardId", scorecardId);
        params.put("branchId", mBranchId);
        params.put("categoryId", getActivity().getIntent().getStringExtra("categoryId"));
        params.put("principleId", getActivity().getIntent().getStringExtra("principleId"));

        ParseCloud.callFunctionInBackground("getQuestionsByDecision", params,
                new FunctionCallback<Object>() {

                    @Override
                    public void done(Object response, ParseException e) {

                        // The loading bar is hidden whether or not the call succeeded. On failure
                        // a log line is written and the user is told, and mScorecard and mBranch
                        // stay null, so saveAnswers only shows its toast.
                        lineContainer.setVisibility(View.GONE);
                        if (e == null) {
                            // "scorecard" holds a list of maps. The first map's "category" gives
                            // both the category shown and, through getScorecard, the scorecard
                            // used when saving.
                            scorecardHash = (HashMap) response;
                            ScorecardCategory tempScorecardCategory = (ScorecardCategory) ((ArrayList<HashMap>) scorecardHash
                                    .get("scorecard")).get(0).get("category");
                            scorecardBranchInstance = (ScorecardBranchInstance) scorecardHash
                                    .get("scorecardBranchInstance");
                            // The branch is read from the instance's "branch" field, so mBranch is
                            // the branch the server linked to that instance.
                            mBranch = (Branch) scorecardBranchInstance.get("branch");

                            mPrinciple = (Principle) scorecardHash.get("principle");
                            mScorecard = tempScorecardCategory.getScorecard();

                            // populateAnswers runs before the detail fragment is built, so the map
                            // passed to it already holds the stored answers.
                            populateAnswers();
                            FragmentManager fragmentManager;
                            FragmentTransaction fragmentTransaction;
                            baseFragment = scorecardDetailFragment = new ScorecardDetailFragment();
                            scorecardDetailFragment.setScorecardHash(scorecardHash);
                            scorecardDetailFragment
                                    .setScorecardCategory(tempScorecardCategory);
                            scorecardDetailFragment.setScorecardBranchInstance(scorecardBranchInstance);
                            scorecardDetailFragment.setBranch(mBranch);
                            scorecardDetailFragment.setPrinciple(mPrinciple);
                            scorecardDetailFragment.setCallback(mCallback);
                            scorecardDetailFragment.setFulfilledAnswers(fulfilledAnswers);
                            scorecardDetailFragment.setImagesForAnswers(mImagesForAnswers);

                            // If the fragment has been detached by the time the response arrives,
                            // the fields are still set but no child fragment is shown.
                            if (getActivity() != null) {
                                fragmentManager = getActivity()
                                        .getSupportFragmentManager();
                                fragmentTransaction = fragmentManager
                                        .beginTransaction();
                                fragmentTransaction.replace(
                                        R.id.content_frame_child, baseFragment);
                                // The response can arrive after the activity has saved its state,
                                // where a plain commit would throw IllegalStateException; this
                                // commit accepts that the change may be lost.
                                fragmentTransaction.commitAllowingStateLoss();
                            }
                        } else {
                            // mScorecard and mBranch stay null on this path, so a later
                            // saveAnswers only shows its toast.
                            LogUtils.LOGD(TAG, e.getLocalizedMessage());
                            if (getActivity() != null) {
                                showAlertDialog("Unable to load questions. Please try again", getActivity());
                            }
                        }

                    }

                });
    }

    /**
     * Turns each stored ScorecardBranchAnswer into an entry and passes it through addAnswer, so
     * the same RADIO and DECISION rules apply. For example, two stored answers for one RADIO
     * question leave only the later one in the map.
     */
    private void populateAnswers() {
        ArrayList<ScorecardBranchAnswer> scorecardBranchAnswers = (ArrayList<ScorecardBranchAnswer>) scorecardHash
                .get("scorecardBranchAnswers");

        for (int i = 0; i < scorecardBranchAnswers.size(); i++) {
            ScorecardBranchAnswer tempScorecardBranchAnswer = scorecardBranchAnswers
                    .get(i);
            ScorecardQuestion tempQuestion = tempScorecardBranchAnswer
                    .getScorecardQuestion();
            ScorecardAnswer tempAnswer = tempScorecardBranchAnswer
                    .getScorecardAnswer();
            ScorecardAnswerType tempType = tempAnswer.getAnswerType();
            String tempValue = tempScorecardBranchAnswer.getValue();
            String tempAnswerId = tempAnswer.getObjectId();

            AnsweredScorecardQuestion answeredScorecardQuestion = new AnsweredScorecardQuestion();
            answeredScorecardQuestion.setAnswerType(tempType);
            answeredScorecardQuestion.setScorecardAnswer(tempAnswer);
            answeredScorecardQuestion
                    .setScorecardBranchAnswer(tempScorecardBranchAnswer);
            answeredScorecardQuestion.setScorecardQuestion(tempQuestion);
            // Loaded answers start clean, so saveAnswers does not write them back unless addAnswer
            // or updateFlagForQuestion marks them dirty.
            answeredScorecardQuestion.setIsDirty(false);
            answeredScorecardQuestion.setValue(tempValue);
            answeredScorecardQuestion.setIsFlagged(tempScorecardBranchAnswer.getIsFlagged());

            addAnswer(tempAnswerId, answeredScorecardQuestion);
        }
    }


}
