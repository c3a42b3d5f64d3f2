/*
 * Keeps one scorecard's data for one branch in memory and writes it to Parse's local datastore,
 * using one named pin for each kind of data. pinAllData takes a nested hashmap and splits it into
 * two parts: the branch instance with its branch answers, and the categories, questions and
 * answers. It runs one callback chain for each part side by side, and each chain unpins its old
 * pin before pinning the new objects. Both chains share the two saved flags and pinError, and the
 * caller's callback runs once the second flag is set. reconstructScorecardHashMap goes the other
 * way, reading the same pins back into a hashmap.
 */
package com.telnonix.mobile.android.util;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;
import com.telnonix.mobile.android.model.ScorecardCategory;
import com.telnonix.mobile.android.model.ScorecardQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the data of a scorecard for a given branch: the scorecardBranch instance,
 * its branch answers, the categories, questions and answers.
 * Pins this data to the local datastore, one pin per kind of data,
 * and can rebuild the scorecard hashmap from those pins.
 */
public class SurveyLoader {
    /**
     * Each pin name is this prefix plus the scorecard objectId plus the branch objectId, so every
     * scorecard/branch pair gets its own pins; with ids "s1" and "b1" the category pin is
     * "categorys1b1". These fields are public and not final, so changing one changes the name used
     * both when pinning and when reading back.
     */
    public static String BRANCH_ANSWER_PIN_NAME = "branchAnswer";
    public static String INSTANCE_PIN_NAME = "instance";
    public static String CATEGORY_PIN_NAME = "category";
    public static String QUESTION_PIN_NAME = "question";
    public static String ANSWER_PIN_NAME = "answer";

    /**
     * Replaced by pinAllData from the hashmap, unless that hashmap marks the instance with "stop".
     */
    private ScorecardBranchInstance scorecardBranchInstance;
    private List<ScorecardCategory> categories;
    /**
     * Flat lists built by updateScorecardQuestions, holding every question and every answer across
     * all categories; null until that step runs or setAnswers is called.
     */
    private ArrayList<ScorecardQuestion> scorecardQuestions;
    private ArrayList<ScorecardAnswer> scorecardAnswers;
    /**
     * Null until setScorecardBranchAnswers or the branch answer step of pinAllData fills it.
     */
    private ArrayList<ScorecardBranchAnswer> scorecardBranchAnswers;
    private Branch branch;
    private Scorecard scorecard;

    /**
     * Each pin chain sets one of these flags; completedPinning reads both, and pinAllData clears
     * them at the start of each run.
     */
    private boolean savedInstance;
    private boolean savedSurvey;
    /**
     * Holds the latest error from any unpin or pin step in either chain; a later error overwrites
     * an earlier one, so mCallback receives only one of them.
     */
    private ParseException pinError;


    /**
     * Stored here so the inner callbacks of both chains can reach it after pinAllData has
     * returned.
     */
    private SaveCallback mCallback;
    /**
     * Setup the loader for this scorecard/branch combination
     * @param scorecard - Survey considered
     * @param branch - Branch we are associating this scorecard with
     */
    public SurveyLoader(Scorecard scorecard, Branch branch) {
        this.scorecard = scorecard;
        this.branch = branch;
    }

    public List<ScorecardCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<ScorecardCategory> categories) {
        this.categories = categories;
    }

    public ArrayList<ScorecardBranchAnswer> getScorecardBranchAnswers() {
        return scorecardBranchAnswers;
    }

    /**
     * The list must be set before this is called. If an equal answer is already present, the first
     * match is removed and the new one appended, so the list keeps one entry for it and that entry
     * moves to the end; adding b again to [a, b, c] gives [a, c, b].
     */
    public void addScorecardBranchAnswer(ScorecardBranchAnswer answer) {
        if(scorecardBranchAnswers.contains(answer)) {
            //check if this answer was added previously, if so remove it first
            scorecardBranchAnswers.remove(answer);
            scorecardBranchAnswers.add(answer);
        } else {
            scorecardBranchAnswers.add(answer);
        }
    }

    public void setScorecardBranchAnswers(ArrayList<ScorecardBranchAnswer> scorecardBranchAnswers) {
        this.scorecardBranchAnswers = scorecardBranchAnswers;
    }

    /**
     * True only once both chains of the current pinAllData run have reached their last step.
     */
    public boolean completedPinning() {
        return savedInstance && savedSurvey;
    }

    public List<ScorecardQuestion> getQuestions() {
        return scorecardQuestions;
    }

    /**
     * Copies into a new ArrayList, so later changes to the caller's list do not reach this loader.
     */
    public void setAnswers(List<ScorecardAnswer> answers) {
        this.scorecardAnswers = new ArrayList<>(answers);
    }

    public List<ScorecardAnswer> getAnswers() {
        return this.scorecardAnswers;
    }

    /**
     * When given null, builds a fresh instance tied to the current Parse user and to the branch
     * and scorecard passed to the constructor, so the getter then returns a populated instance.
     */
    public void setInstance(ScorecardBranchInstance instance) {
        if(instance != null) {
            this.scorecardBranchInstance = instance;
        } else {
            this.scorecardBranchInstance = new ScorecardBranchInstance();
            this.scorecardBranchInstance.setCreatedBy(ParseUser.getCurrentUser());
            this.scorecardBranchInstance.setBranch(branch);
            this.scorecardBranchInstance.setScorecard(scorecard);
        }

    }

    public ScorecardBranchInstance getScorecardBranchInstance() {
        return this.scorecardBranchInstance;
    }


    /**
     * Starts two background chains that run at the same time: the instance with its branch
     * answers, and the categories, questions and answers. mCallback runs once both are done. It
     * gets an error from any step that failed.
     */
    public void pinAllData(HashMap scorecardHash, SaveCallback mCallback) {
        // Resetting the flags and the error here keeps a previous run's state from triggering or
        // failing this run's callback.
        this.mCallback = mCallback;
        this.savedInstance = false;
        this.savedSurvey = false;
        this.pinError = null;
        // Both calls only start background work and return at once; the order of these two calls
        // does not decide which chain finishes first.
        updateScorecardBranchInstance(scorecardHash);
        updateScorecardData(scorecardHash);
    }

    private void updateScorecardData(HashMap scorecardHash) {
        // Expects "scorecard" to map to a list of category bundles, each holding a "category"
        // object; each bundle also holds "questions", which updateScorecardQuestions reads later.
        List<HashMap> scorecards = (List<HashMap>) scorecardHash.get("scorecard");
        final ArrayList<ScorecardCategory> categories = new ArrayList<ScorecardCategory>();
        for(HashMap map : scorecards) {
            ScorecardCategory scorecardCategory = (ScorecardCategory) map.get("category");
            categories.add(scorecardCategory);

        }
        this.setCategories(categories);
        final String pinName = CATEGORY_PIN_NAME +scorecard.getObjectId() + branch.getObjectId();

        // Clearing the old pin first drops categories pinned by an earlier run that are absent
        // now. An unpin error is only recorded, and the pin still goes ahead.
        ParseObject.unpinAllInBackground(pinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) pinError = e;
                ParseObject.pinAllInBackground(pinName, categories, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) pinError = e;
                        // The question and answer steps start only after the category pin reports
                        // back, which keeps this chain strictly in order.
                        updateScorecardQuestions(scorecardHash);
                    }
                });
            }
        });

    }

    private void updateScorecardQuestions(HashMap scorecardHash) {
        List<HashMap> scorecards = (List<HashMap>) scorecardHash.get("scorecard");
        // Both lists are rebuilt from scratch on each run rather than appended to.
        scorecardQuestions = new ArrayList<ScorecardQuestion>();
        scorecardAnswers = new ArrayList<ScorecardAnswer>();

        //update the scorecard questions and answers pins
        for(HashMap map : scorecards) {
            // Each question bundle holds one "question" and its "answers" list. All answers are
            // merged into one flat list, so an answer's question is kept only by the answer
            // itself.
            List<HashMap> questions = (List<HashMap>) map.get("questions");
            for(HashMap questionBundle : questions) {
                ScorecardQuestion scorecardQuestion = (ScorecardQuestion) questionBundle.get("question");
                scorecardQuestions.add(scorecardQuestion);

                List<ScorecardAnswer> answers = (List<ScorecardAnswer>) questionBundle.get("answers");
                scorecardAnswers.addAll(answers);
            }
        }
        final String questionsPinName = QUESTION_PIN_NAME +scorecard.getObjectId() + branch.getObjectId();

        ParseObject.unpinAllInBackground(questionsPinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) pinError = e;
                ParseObject.pinAllInBackground(questionsPinName, scorecardQuestions, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e != null) pinError = e;
                        // Answers are unpinned and pinned only after the questions pin has
                        // finished, one step at a time.
                        final String answersPinName = ANSWER_PIN_NAME +scorecard.getObjectId() + branch.getObjectId();
                        ParseObject.unpinAllInBackground(answersPinName, new DeleteCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) pinError = e;
                                ParseObject.pinAllInBackground(answersPinName, scorecardAnswers, new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        if (e != null) pinError = e;
                                        // Marks this chain done even if a step failed; a failure
                                        // shows only through pinError.
                                        savedSurvey = true;
                                        // The chain that finishes while the other flag is already
                                        // set is the one that calls mCallback.
                                        if(completedPinning()) {
                                            mCallback.done(pinError);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    private void updateScorecardBranchInstance(HashMap scorecardHash) {
        // A value equal to "stop" means no instance is pinned: this chain counts as done at once,
        // and branch answers are left alone. The key must be present, because equals is called on
        // its value.
        if(scorecardHash.get("scorecardBranchInstance").equals("stop")){
            this.savedInstance =true;
        } else {
            scorecardBranchInstance = (ScorecardBranchInstance) scorecardHash.get("scorecardBranchInstance");

            //save the instance singly under its own pin
            final String instancePinName = INSTANCE_PIN_NAME +scorecard.getObjectId() + branch.getObjectId();

             // The instance is unpinned from its named pin and then pinned again, so the pin holds
             // just the current instance.
             scorecardBranchInstance.unpinInBackground(instancePinName, new DeleteCallback() {
                 @Override
                 public void done(ParseException e) {
                     if (e != null) pinError = e;
                     scorecardBranchInstance.pinInBackground(instancePinName, new SaveCallback() {
                         @Override
                         public void done(ParseException e) {
                             if (e != null) pinError = e;
                             // Branch answers are pinned only after the instance pin reports back.
                             updateScorecardBranchAnswers(scorecardHash);
                         }
                     });
                 }
             });

        }

    }

    private void updateScorecardBranchAnswers(HashMap scorecardHash) {
        // Expects a list under "scorecardBranchAnswers". The field gets a copy, and the original
        // list is the one that is pinned.
        final List<ScorecardBranchAnswer> answers = (List<ScorecardBranchAnswer>) scorecardHash.get("scorecardBranchAnswers");
        setScorecardBranchAnswers(new ArrayList<ScorecardBranchAnswer>(answers));

        //save all the new branch answers using pin
        final String branchAnswerPinName = BRANCH_ANSWER_PIN_NAME +scorecard.getObjectId() + branch.getObjectId();
        ParseObject.unpinAllInBackground(branchAnswerPinName, new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) pinError = e;
                ParseObject.pinAllInBackground(branchAnswerPinName, answers, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        // Set even when the pin reported an error. That error is passed on to
                        // mCallback.
                        if (e != null) pinError = e;
                        savedInstance =true;
                        if(completedPinning()) {
                            mCallback.done(pinError);
                        }
                    }
                });
            }
        });

    }

    /**
     * Reads the pins written by pinAllData back through a chain of local queries, each started
     * from the previous one's callback. The order is: latest instance by the current user, its
     * branch answers, categories by position, then questions and answers. An error, or finding no
     * instance, stops the chain and leaves the hashmap filled only up to that step.
     */
    private void reconstructScorecardHashMap(final Scorecard scorecard, final Branch branch) {
        //reconstruct the hashmap
        final HashMap scorecardHash = new HashMap();

        ParseQuery<ScorecardBranchInstance> instanceQuery = ParseQuery.getQuery(ScorecardBranchInstance.class);
        instanceQuery.whereEqualTo("scorecard", scorecard);
        instanceQuery.whereEqualTo("branch",branch);
        instanceQuery.whereEqualTo("createdBy", ParseUser.getCurrentUser());
        // Sorted newest first, so getFirst returns the most recently created instance in the pin.
        instanceQuery.addDescendingOrder("createdAt");

        final String instancePinName = INSTANCE_PIN_NAME +scorecard.getObjectId() + branch.getObjectId();
        // fromPin limits the query to objects held in this pin on the device.
        instanceQuery.fromPin(instancePinName);
        instanceQuery.getFirstInBackground(new GetCallback<ScorecardBranchInstance>() {
            @Override
            public void done(ScorecardBranchInstance instance, ParseException e) {
                if (e == null && instance != null) {
                    scorecardHash.put("scorecardBranchInstance", instance);
                    ParseQuery<ScorecardBranchAnswer> branchAnswerQuery = ParseQuery.getQuery(ScorecardBranchAnswer.class);
                    branchAnswerQuery.whereEqualTo("scorecardBranchInstance", instance);

                    final String branchAnswerPinName = BRANCH_ANSWER_PIN_NAME + scorecard.getObjectId() + branch.getObjectId();
                    branchAnswerQuery.fromPin(branchAnswerPinName);
                    branchAnswerQuery.findInBackground(new FindCallback<ScorecardBranchAnswer>() {
                        @Override
                        public void done(List<ScorecardBranchAnswer> branchAnswers, ParseException e) {
                            if (e == null) {
                                scorecardHash.put("scorecardBranchAnswers", branchAnswers);

                                ParseQuery<ScorecardCategory> query = ParseQuery.getQuery(ScorecardCategory.class);
                                query.whereEqualTo("scorecard", scorecard);
                                query.addAscendingOrder("position");

                                String categoryPinName = CATEGORY_PIN_NAME +scorecard.getObjectId() + branch.getObjectId();
                                query.fromPin(categoryPinName);
                                query.findInBackground(new FindCallback<ScorecardCategory>() {
                                    @Override
                                    public void done(final List<ScorecardCategory> categories, ParseException e) {
                                        if (e == null) {

                                            // Each category gets its own bundle holding only the
                                            // "category" key; questions are not placed inside
                                            // these bundles.
                                            ArrayList<HashMap> scorecards = new ArrayList<HashMap>();
                                            for (ScorecardCategory category : categories) {
                                                //add the category

                                                HashMap scorecardBundle = new HashMap();
                                                scorecardBundle.put("category", category);
                                                scorecards.add(scorecardBundle);
                                            }
                                            scorecardHash.put("scorecard", scorecards);

                                            ParseQuery<ScorecardQuestion> questionQuery = ParseQuery.getQuery(ScorecardQuestion.class);
                                            questionQuery.whereEqualTo("scorecard", scorecard);

                                            String questionsPinName = QUESTION_PIN_NAME +scorecard.getObjectId() + branch.getObjectId();
                                            questionQuery.fromPin(questionsPinName);
                                            questionQuery.findInBackground(new FindCallback<ScorecardQuestion>() {
                                                @Override
                                                public void done(final List<ScorecardQuestion> questions, ParseException e) {
                                                    if (e == null) {

                                                        ParseQuery<ScorecardAnswer> answersQuery = ParseQuery.getQuery(ScorecardAnswer.class);
                                                        answersQuery.whereEqualTo("scorecard", scorecard);

                                                        String answersPinName = ANSWER_PIN_NAME +scorecard.getObjectId() + branch.getObjectId();
                                                        answersQuery.fromPin(answersPinName);
                                                        answersQuery.findInBackground(new FindCallback<ScorecardAnswer>() {
                                                            @Override
                                                            public void done(List<ScorecardAnswer> answers, ParseException e) {
                                                                if (e == null) {

                                                                    ArrayList<HashMap> questionData = new ArrayList<HashMap>();
                                                                    for (ScorecardQuestion question : questions) {
                                                                        HashMap newQuestion = new HashMap();
                                                                        newQuestion.put("question", question);

                                                                        ArrayList<ScorecardAnswer> questionAnswers = new ArrayList<ScorecardAnswer>();
                                                                        for (ScorecardAnswer answer : answers) {
                                                                            // Pairs answers with questions by comparing each
                                                                            // answer's question to the current one, so every
                                                                            // answer is checked once per question; 4 questions
                                                                            // and 20 answers make 80 comparisons. An answer
                                                                            // whose question is not in the list is left out.
                                                                            if (answer.getScorecardQuestion().equals(question)) {
                                                                                questionAnswers.add(answer);
                                                                            }
                                                                        }
                                                                        newQuestion.put("answers", questionAnswers);
                                                                        questionData.add(newQuestion);
                                                                    }

                                                                    // Stored under the top-level "questions" key as a
                                                                    // list of bundles, each with "question" and
                                                                    // "answers".
                                                                    scorecardHash.put("questions", questionData);

                                                                }
                                                            }
                                                        });

                                                    }
                                                }
                                            });

                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }



}
