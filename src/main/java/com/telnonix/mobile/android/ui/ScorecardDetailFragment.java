/*
 * Shows one category of a scorecard as a scrolling list of question cards under a parallax header,
 * lets the user answer, flag and attach photos, and reports each change to the host through the
 * OnStateScorecardListenerUtils callback. The host sets the scorecard, branch, principle,
 * category, branch instance, hash and callback before the view is built. onActivityCreated and
 * onResume call refreshCard, which resets the working lists and, when the hash is set, runs
 * retrieveDataFromHash, then createQuestionViewCollection, then displayData. Those steps flatten
 * the matching category's answers into CardAnswer entries, regroup them into one CustomCardAnswer
 * per question, and bind each group to a card. Photos are kept in mImagesForAnswers as one-entry
 * maps from question object id to Photo, which each card's ImageAdapter filters by its question
 * id. Flag and photo changes are also written to the stored ScorecardBranchAnswer through Parse
 * queries.
 */
package com.telnonix.mobile.android.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.poliveira.parallaxrecyclerview.HeaderLayoutManagerFixed;
import com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.AnsweredScorecardQuestion;
import com.telnonix.mobile.android.model.ArrayDB;
import com.telnonix.mobile.android.model.ArrayDataBaseClass;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.CardAnswer;
import com.telnonix.mobile.android.model.CustomCardAnswer;
import com.telnonix.mobile.android.model.Functionality;
import com.telnonix.mobile.android.model.Photo;
import com.telnonix.mobile.android.model.Principle;
import com.telnonix.mobile.android.model.PrincipleAsset;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardAnswer;
import com.telnonix.mobile.android.model.ScorecardAnswerLoader;
import com.telnonix.mobile.android.model.ScorecardAnswerType;
import com.telnonix.mobile.android.model.ScorecardBranchAnswer;
import com.telnonix.mobile.android.model.ScorecardBranchInstance;
import com.telnonix.mobile.android.model.ScorecardCategory;
import com.telnonix.mobile.android.model.ScorecardQuestion;
import com.telnonix.mobile.android.ui.phone.PhotoViewActivity;
import com.telnonix.mobile.android.ui.widget.BezelImageView;
import com.telnonix.mobile.android.ui.widget.ExpandableHeightGridView;
import com.telnonix.mobile.android.util.FileUtils;
import com.telnonix.mobile.android.util.LogUtils;
import com.telnonix.mobile.android.util.OnStateScorecardListenerUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class ScorecardDetailFragment extends BaseFragment {
    private static final String TAG = LogUtils.makeLogTag(ScorecardDetailFragment.class);
    /**
     * Host callback that owns the answer state; getFulFilledAnswers is called on it without a null
     * check in setFulfilledAnswers, setImagesForAnswers and card binding, so it must be set before
     * any of those run.
     */
    private OnStateScorecardListenerUtils mCallback;
    /**
     * Shared photo store for every card: each entry is a single-entry map from a question's object
     * id to one Photo, so a question with three photos has three entries; it is created in
     * onCreate and read by every ImageAdapter.
     */
    private ArrayList<HashMap<String, Photo>> mImagesForAnswers;
    /**
     * Answers already given, looked up during binding by answer object id, so a stored answer
     * restores the matching text, radio button or checkbox.
     */
    private HashMap<String, AnsweredScorecardQuestion> fulfilledAnswers;
    private Scorecard mScorecard;
    private Branch mBranch;
    private Principle mPrinciple;
    public ScorecardCategory mScorecardCategory;
    private ScorecardBranchInstance mScorecardBranchInstance;
    /**
     * Expected shape: key "scorecard" maps to a list of category maps, each holding "category" and
     * "questions"; each question map holds "question" and "answers".
     */
    private HashMap scorecardHash;
    /**
     * Static, so the last category position written by displayData is shared by every instance of
     * this fragment.
     */
    private static int catPosition;
    ArrayList<ScorecardQuestion> questionList;
    ArrayList <View> answerViews;
    ArrayList <EditText> textAnswerArray;
    ArrayList <ArrayList> answerTypeArrayBig;
    public ScorecardAnswer scorecardAnswer;
    public ScorecardQuestion scorecardQuestion;
    ArrayList <ScorecardAnswer> scorecardAnswersArray;
    ArrayList <RadioGroup> groupsArray;
    ArrayList <ScorecardAnswerType> mScorecardAnswerTypeArray;
    ArrayList <CardView> cardsArray;
    ArrayList <ScorecardAnswerLoader> answerLoader;
    private ArrayList <CardAnswer> cardAnswers;
    ArrayList <ScorecardCategory> categoryList;
    ArrayList <String> answerTypesFinal;
    ArrayList <ArrayList> answersViewArray;
    ArrayList<CustomCardAnswer> customCardAnswers;
    ArrayList <EditText> answerTextsArray;
    ArrayList <Integer> recyclerAnswersArray;
    private RecyclerView mRecyclerView;
    private View mProgressStatus;
    /**
     * Number of categories in the whole scorecard, not only the one shown; displayData uses it for
     * the "Section n of m" label and the progress bar maximum.
     */
    private int numberOfSections;
    public Button btnYes, btnNo;
    private Context context;
    public Spinner mChoiceDropDown;
    public EditText txtDialogDescription;
    public TextView txtErrorMessage;
    protected TextView mScorecardSection;
    protected TextView mScorecardCategoryName;
    protected ProgressBar mProgressBar;
    protected ImageView mPrincipleImage;
    protected TextView mBranchName;
    private InputMethodManager imm;
    /**
     * Saved in onPause from the header-aware layout manager and restored in onResume, so the list
     * returns to the same card after the fragment comes back.
     */
    private int lastFirstVisiblePosition;
    /**
     * Object id of the DECISION answer most recently seen as checked; the radio listener compares
     * against it so that only a newly chosen decision opens ChildQuestionActivity at once.
     */
    private String radioButtonObjectId = "";

    public void setScorecardBranchInstance(ScorecardBranchInstance scorecardBranchInstance) {
        this.mScorecardBranchInstance = scorecardBranchInstance;
    }

    public Scorecard getScorecard() {
        return mScorecard;
    }

    public void setScorecard(Scorecard scorecard) {
        this.mScorecard = scorecard;
    }

    public Branch getBranch() {
        return mBranch;
    }

    public void setBranch(Branch branch) {
        this.mBranch = branch;
    }

    public Principle getPrinciple() {
        return mPrinciple;
    }

    public void setPrinciple(Principle principle) {
        this.mPrinciple = principle;
    }

    public ScorecardCategory getScorecardCategory() {
        return mScorecardCategory;
    }

    public void setCallback(final OnStateScorecardListenerUtils callback) {
        this.mCallback = callback;
    }

    /**
     * Stores the answers used to restore widgets, then collects the photos of every answered
     * question in the callback's map into mImagesForAnswers, keyed by that question's object id.
     */
    public void setFulfilledAnswers(final HashMap<String, AnsweredScorecardQuestion> answers) {
        this.fulfilledAnswers = answers;
        // A null map from the callback skips the photo merge but the answers passed in are still
        // kept.
        HashMap tempFullFilledAnswers = mCallback.getFulFilledAnswers();
        if (tempFullFilledAnswers != null) {
            AnsweredScorecardQuestion answeredScorecardQuestion;
            Collection<String> keys = tempFullFilledAnswers.keySet();
            // A new list is made for each question, so only that question's photos are added;
            // populateSurveyAnswerPhotos below only adds photos whose object id is not already
            // present.
            for (Object key : keys) {
                ArrayList<HashMap<String, Photo>> photosHashMapList = new ArrayList<>();
                answeredScorecardQuestion = (AnsweredScorecardQuestion) tempFullFilledAnswers.get(key);
                String scorecardQuestionId = answeredScorecardQuestion.getScorecardQuestion().getObjectId();
                ScorecardBranchAnswer scorecardBranchAnswer = answeredScorecardQuestion.getScorecardBranchAnswer();
                // Questions whose branch answer has no photo list contribute nothing and are
                // skipped.
                ArrayList<Photo> photos = scorecardBranchAnswer.getPhotos();
                if (photos != null) {
                    for (Photo photo : photos) {
                        HashMap<String, Photo> photoHashMap = new HashMap<>();
                        photoHashMap.put(scorecardQuestionId, photo);
                        photosHashMapList.add(photoHashMap);
                    }

                    if (mImagesForAnswers == null) {
                        mImagesForAnswers = new ArrayList<>();
                    }

                    mImagesForAnswers.addAll(photosHashMapList);
                    populateSurveyAnswerPhotos(mImagesForAnswers, scorecardBranchAnswer.getPhotos(), scorecardQuestionId);
                }
            }
        }
    }

    public void setScorecardCategory(ScorecardCategory scorecardCategory) {
        this.mScorecardCategory = scorecardCategory;
    }

    public void setScorecardHash(HashMap scorecardHash) {
        this.scorecardHash = scorecardHash;
    }

    /**
     * Adds photos returned for questions and saves each one to the stored branch answer of the
     * question it is keyed by. When the store is empty all maps are copied in at once;
     * populateSurveyAnswerPhotos then adds, one photo at a time, only those whose ids are not yet
     * present. Each map must hold exactly one entry, since its key and value are read with
     * iterator().next(), which throws on an empty map.
     */
    public void setImagesForAnswers(final ArrayList<HashMap<String, Photo>> images) {
        if (images != null) {
            if (mImagesForAnswers != null && mImagesForAnswers.size() == 0) {
                mImagesForAnswers.addAll(images);
            }

            for (HashMap<String, Photo> photoHashMap : images) {
                Collection<String> photoHashMapKeys = photoHashMap.keySet();
                String scorecardQuestionId;
                scorecardQuestionId = photoHashMapKeys.iterator().next();
                Collection<Photo> photoCollection = photoHashMap.values();
                Photo existingPhoto = photoCollection.iterator().next();

                ArrayList<Photo> newPhotos = new ArrayList<>();
                newPhotos.add(existingPhoto);
                AnsweredScorecardQuestion answeredScorecardQuestion;
                // Unlike setFulfilledAnswers, this map is used without a null check.
                HashMap tempFullFilledAnswers = mCallback.getFulFilledAnswers();
                Collection<String> keys = tempFullFilledAnswers.keySet();
                populateSurveyAnswerPhotos(mImagesForAnswers, newPhotos, scorecardQuestionId);
                // Every answered question whose object id is the photo's key gets the photo saved
                // through a Parse query, so a photo keyed to an unanswered question is shown but
                // not saved.
                for (Object key : keys) {
                    answeredScorecardQuestion = (AnsweredScorecardQuestion) tempFullFilledAnswers.get(key);
                    String objectId = answeredScorecardQuestion.getScorecardQuestion().getObjectId();
                    if (photoHashMap.containsKey(objectId)) {
                        saveBranchAnswerWithPhoto(answeredScorecardQuestion, photoHashMap.get(objectId));
                    }
                }
            }

            // Redraws the cards so each ImageAdapter recounts its photos from the updated store.
            if (mRecyclerView != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all data
     * arrives through the setters instead.
     */
    public ScorecardDetailFragment() {

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any card is bound, because ImageAdapter.getCount iterates it without a
        // null check.
        mImagesForAnswers = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scorecard_detail, container, false);
    }

    /**
     * Finds the progress and list views, gives the list a plain LinearLayoutManager that
     * displayData later replaces with HeaderLayoutManagerFixed, and builds the cards.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        mProgressStatus = getView().findViewById(R.id.progress_status);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.question_recycler);
        mRecyclerView.setLayoutManager(mLayoutManager);
        imm = (InputMethodManager)getView().getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Any touch on the list hides the keyboard; returning false leaves the event to the list,
        // so scrolling and taps still work.
        mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                return false;
            }
        });
        // onResume also calls refreshCard, so on first display the cards are built twice from the
        // same hash.
        refreshCard();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view check keeps refreshCard from touching views before onActivityCreated has found
        // them.
        if (isAdded() && getView() != null) {
            refreshCard();
        }

        if (mRecyclerView != null) {
            mRecyclerView.getLayoutManager().scrollToPosition(lastFirstVisiblePosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRecyclerView != null) {
            // The cast assumes displayData has installed HeaderLayoutManagerFixed; with no
            // scorecard hash the plain LinearLayoutManager is still in place.
            lastFirstVisiblePosition = ((HeaderLayoutManagerFixed) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
    }

    /**
     * Rebuilds the card list from scratch: every working list is replaced by an empty one so
     * nothing from an earlier pass is carried over, then rendering starts only when a scorecard
     * hash has been supplied.
     */
    private void refreshCard() {
        // Passing false hides the progress view and shows the list.
        setActivityVisible(false);
        cardAnswers = new ArrayList<>();
        categoryList = new ArrayList<>();
        questionList = new ArrayList<>();
        answersViewArray = new ArrayList<>();
        scorecardAnswersArray = new ArrayList<>();
        answerTypeArrayBig = new ArrayList<>();
        groupsArray = new ArrayList<>();
        cardsArray = new ArrayList<>();
        answerTypesFinal = new ArrayList<>();
        answerTextsArray = new ArrayList<>();
        textAnswerArray = new ArrayList<>();
        recyclerAnswersArray = new ArrayList<>();
        answerLoader = new ArrayList<>();
        customCardAnswers = new ArrayList<>();
        if (scorecardHash != null) {
            renderQuestions();
        }
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_activity_scorecard_detail;
    }

    /**
     * True shows the progress view and hides the list, false does the opposite; both views must
     * already have been found in onActivityCreated.
     */
    public void setActivityVisible(boolean activityVisible) {
        if (activityVisible) {
            mProgressStatus.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mProgressStatus.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks every category in the hash but keeps only the one whose object id matches
     * mScorecardCategory, turning each of its answers into a CardAnswer that pairs the question,
     * the answer and a widget picked by answer type. Answers with a null type value are skipped
     * and unknown types are logged and dropped. createQuestionViewCollection runs at the end even
     * when nothing was found, which leaves an empty list of cards.
     */
    public void retrieveDataFromHash() {
        ArrayList<HashMap> categories = (ArrayList<HashMap>) scorecardHash.get("scorecard");
        ArrayList<ScorecardAnswer> answerInfo;
        ScorecardCategory tempCat;
        HashMap category;
        HashMap question;
        ScorecardAnswer scTemp;
        ScorecardQuestion scQTemp;
        if (categories != null) {
            // Counts all categories, including those not shown, for the section label.
            numberOfSections = categories.size();
            for (int i = 0; i < categories.size(); i++) {
                category = categories.get(i);
                tempCat = (ScorecardCategory) category.get("category");
                // mScorecardCategory must be set before rendering, since its object id is read for
                // every category.
                if (tempCat.getObjectId().equals(mScorecardCategory.getObjectId())) {
                    ArrayList<HashMap> questionsInfo = (ArrayList<HashMap>) category.get("questions");
                    if (questionsInfo != null) {
                        for (int j = 0; j < questionsInfo.size(); j++) {
                            question = questionsInfo.get(j);
                            ScorecardQuestion sc = (ScorecardQuestion) question.get("question");
                            scorecardQuestion = sc;
                            scQTemp = (ScorecardQuestion) question.get("question");
                            // Every question of the category is listed here, but one without
                            // answers produces no CardAnswer and so gets no card.
                            questionList.add(scQTemp);
                            answerInfo = (ArrayList<ScorecardAnswer>) question.get("answers");
                            if (answerInfo != null) {
                                // A fresh type list per question keeps index k aligned with the
                                // k-th answer of that question, which the switch below relies on.
                                answerViews = new ArrayList<>();
                                mScorecardAnswerTypeArray = new ArrayList<>();
                                for (int k = 0; k < answerInfo.size(); k++) {
                                    scorecardAnswer = answerInfo.get(k);
                                    ScorecardAnswer scorecardAnswerTemp = answerInfo.get(k);
                                    scTemp = scorecardAnswerTemp;
                                    CardAnswer cardAnswer = new CardAnswer();
                                    scorecardAnswersArray.add(scTemp);
                                    mScorecardAnswerTypeArray.add(scorecardAnswerTemp.getAnswerType());
                                    if (mScorecardAnswerTypeArray.get(k).getValue() != null) {
                                        // The widgets built here are stored on the CardAnswer; the
                                        // cards in displayData create their own widgets from the
                                        // same answer types.
                                        switch (mScorecardAnswerTypeArray.get(k).getValue()) {
                                            case "TEXTINPUT":
                                                AppCompatEditText editTextView = new AppCompatEditText(context);
                                                editTextView.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                                                cardAnswer.setScorecardQuestion(scQTemp);
                                                cardAnswer.setScorecardAnswer(scTemp);
                                                cardAnswer.setScorecardAnswerView(editTextView);
                                                cardAnswers.add(cardAnswer);
                                                break;
                                            case "TEXTAREA":
                                                AppCompatEditText editTextView2 = new AppCompatEditText(context);
                                                editTextView2.setSingleLine(false);
                                                cardAnswer.setScorecardQuestion(scQTemp);
                                                cardAnswer.setScorecardAnswer(scTemp);
                                                cardAnswer.setScorecardAnswerView(editTextView2);
                                                cardAnswers.add(cardAnswer);
                                                break;
                                            case "PHOTO":
                                                RelativeLayout photoLayout = new RelativeLayout(context);
                                                cardAnswer.setScorecardQuestion(scQTemp);
                                                cardAnswer.setScorecardAnswer(scTemp);
                                                cardAnswer.setScorecardAnswerView(photoLayout);
                                                cardAnswers.add(cardAnswer);
                                                break;
                                            case "RADIO":
                                                AppCompatRadioButton answerRadio = new AppCompatRadioButton(context);
                                                answerRadio.setText(scTemp.getValue());
                                                cardAnswer.setScorecardQuestion(scQTemp);
                                                cardAnswer.setScorecardAnswer(scTemp);
                                                cardAnswer.setScorecardAnswerView(answerRadio);
                                                cardAnswers.add(cardAnswer);
                                                break;
                                            case "CHECKBOX":
                                                AppCompatCheckBox answerCheckBox = new AppCompatCheckBox(context);
                                                answerCheckBox.setText(scTemp.getValue());
                                                cardAnswer.setScorecardQuestion(scQTemp);
                                                cardAnswer.setScorecardAnswer(scTemp);
                                                cardAnswer.setScorecardAnswerView(answerCheckBox);
                                                cardAnswers.add(cardAnswer);
                                                break;
                                            case "DECISION":
                                                AppCompatRadioButton answerRadioDecision = new AppCompatRadioButton(context);
                                                answerRadioDecision.setText(scTemp.getValue());
                                                cardAnswer.setScorecardQuestion(scQTemp);
                                                cardAnswer.setScorecardAnswer(scTemp);
                                                cardAnswer.setScorecardAnswerView(answerRadioDecision);
                                                cardAnswers.add(cardAnswer);
                                                break;
                                            case "NUMERIC":
                                                AppCompatEditText editTextView3 = new AppCompatEditText(context);
                                                editTextView3.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                                cardAnswer.setScorecardQuestion(scQTemp);
                                                cardAnswer.setScorecardAnswer(scTemp);
                                                cardAnswer.setScorecardAnswerView(editTextView3);
                                                cardAnswers.add(cardAnswer);
                                                break;
                                            default:
                                                LogUtils.LOGD(TAG, " Answer type = " + mScorecardAnswerTypeArray.get(k).getValue());
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs once the matching category has been read, and also when the hash holds no
        // categories.
        createQuestionViewCollection();
    }

    public void renderQuestions(){
        retrieveDataFromHash();
    }

    /**
     * Groups the flat CardAnswer list into one CustomCardAnswer per question by walking it in
     * order and cutting a group whenever the question id changes, so a question's answers must be
     * adjacent, as retrieveDataFromHash adds them. Example with answers for questions A, A, B, C:
     * i=0 starts A with [a1]; i=1 gives [a1, a2]; i=2 sees B, emits (A, [a1, a2]) and starts [b1];
     * i=3 is last and addCustomCardAnswer emits (B, [b1]) and (C, [c1]), giving three cards. An
     * empty list produces no cards.
     */
    public void createQuestionViewCollection() {
        ScorecardQuestion tempQuestion;
        CardAnswer temp;
        ArrayList<ScorecardAnswer> questionAnswerCollection = new ArrayList<>();
        ScorecardQuestion currentScorecardQuestion = null;
        for (int i = 0; i < cardAnswers.size(); i++) {
            temp = cardAnswers.get(i);
            tempQuestion = temp.getScorecardQuestion();
            CustomCardAnswer customCardAnswer = new CustomCardAnswer();
            if (currentScorecardQuestion == null) {
                currentScorecardQuestion = tempQuestion;
                ScorecardAnswer answer = cardAnswers.get(i).getScorecardAnswer();
                questionAnswerCollection.add(answer);
                if (cardAnswers.size() == 1) {
                    addCustomCardAnswer(tempQuestion, i, questionAnswerCollection, customCardAnswer, currentScorecardQuestion);
                }
            } else if (i == cardAnswers.size()-1) {
                addCustomCardAnswer(tempQuestion, i, questionAnswerCollection, customCardAnswer, currentScorecardQuestion);
            } else if (tempQuestion.getObjectId().equals(currentScorecardQuestion.getObjectId())) {
                ScorecardAnswer answer = cardAnswers.get(i).getScorecardAnswer();
                questionAnswerCollection.add(answer);
            } else if (!tempQuestion.getObjectId().equals(currentScorecardQuestion.getObjectId())) {
                customCardAnswer.setScorecardQuestion(currentScorecardQuestion);
                customCardAnswer.setScorecardAnswerArrayList(questionAnswerCollection);
                customCardAnswers.add(customCardAnswer);
                currentScorecardQuestion = tempQuestion;
                questionAnswerCollection = new ArrayList<>();
                ScorecardAnswer answer = cardAnswers.get(i).getScorecardAnswer();
                questionAnswerCollection.add(answer);
            }
            }
        // Cards are bound from customCardAnswers, so binding must follow the grouping.
        displayData();
    }

    /**
     * Closes the grouping for the final CardAnswer. If it belongs to the pending question, it is
     * appended and that group is emitted; if it belongs to a new question, the pending group is
     * emitted and a second group holding only this answer is added after it.
     */
    private void addCustomCardAnswer(ScorecardQuestion tempQuestion, int i, ArrayList<ScorecardAnswer> questionAnswerCollection, CustomCardAnswer customCardAnswer, ScorecardQuestion currentScorecardQuestion) {
        if(tempQuestion.getObjectId().equals(currentScorecardQuestion.getObjectId())) {
            ScorecardAnswer answer = cardAnswers.get(i).getScorecardAnswer();
            questionAnswerCollection.add(answer);
            customCardAnswer.setScorecardQuestion(currentScorecardQuestion);
            customCardAnswer.setScorecardAnswerArrayList(questionAnswerCollection);
            customCardAnswers.add(customCardAnswer);
        } else {
            customCardAnswer.setScorecardQuestion(currentScorecardQuestion);
            customCardAnswer.setScorecardAnswerArrayList(questionAnswerCollection);
            customCardAnswers.add(customCardAnswer);
            CustomCardAnswer customCardAnswer1 = new CustomCardAnswer();
            ArrayList<ScorecardAnswer> questionAnswerCollection1 = new ArrayList<>();
            ScorecardAnswer answer = cardAnswers.get(i).getScorecardAnswer();
            questionAnswerCollection1.add(answer);
            customCardAnswer1.setScorecardQuestion(tempQuestion);
            customCardAnswer1.setScorecardAnswerArrayList(questionAnswerCollection1);
            customCardAnswers.add(customCardAnswer1);
        }
    }

    /**
     * Adds each new photo to the store under the given question id unless a photo with the same
     * object id is already there. It first collects the ids of all stored photos, then appends
     * each new one it has not seen, recording its id as it goes, so repeats inside newPhotos are
     * dropped too. Example: stored ids {p1}, new [p1, p2, p2] gives one new entry for p2. Nothing
     * is added when either list is null, and each stored map must be non-empty.
     */
    private void populateSurveyAnswerPhotos(ArrayList<HashMap<String, Photo>> existingPhotos, ArrayList<Photo> newPhotos, String objectId) {

        ArrayList<String> objectIds = new ArrayList<>();

        if (existingPhotos != null) {
            ListIterator<HashMap<String, Photo>> iterator = existingPhotos.listIterator();
            while (iterator.hasNext()) {
                HashMap<String, Photo> photoHashMapExisting = iterator.next();
                Collection<Photo> photoCollection = photoHashMapExisting.values();
                Photo existingPhoto = photoCollection.iterator().next();
                objectIds.add(existingPhoto.getObjectId());
            }
        }

        if (newPhotos != null && existingPhotos != null) {
            ListIterator<Photo> iterator = newPhotos.listIterator();
            while (iterator.hasNext()) {
                Photo photo = iterator.next();
                if (!objectIds.contains(photo.getObjectId())) {
                    HashMap<String, Photo> photoHashMapNew = new HashMap<>();
                    photoHashMapNew.put(objectId, photo);
                    existingPhotos.add(photoHashMapNew);
                    objectIds.add(photo.getObjectId());
                }
            }
        }
    }

    /**
     * Builds the card adapter over customCardAnswers, inflates and fills the parallax header, and
     * installs both on the list. Binding resets a recycled holder's widgets and rebuilds them for
     * its question, while the listeners attached once per holder in onCreateViewHolderImpl find
     * the holder's current question at event time from its adapter position.
     */
    public void displayData() {
        final LayoutInflater inflater = LayoutInflater.from(context);
        ParallaxRecyclerAdapter<CustomCardAnswer> adapter = new ParallaxRecyclerAdapter<CustomCardAnswer>(customCardAnswers) {
            @Override
            public void onBindViewHolderImpl(final RecyclerView.ViewHolder viewHolder, final ParallaxRecyclerAdapter<CustomCardAnswer> parallaxRecyclerAdapter, final int i) {
                // i is already a data index here, so no header offset is subtracted.
                CustomCardAnswer temporaryCustomCardAnswer = parallaxRecyclerAdapter.getData().get(i);
                final ScorecardQuestion tempScorecardQuestion = temporaryCustomCardAnswer.getScorecardQuestion();
                ((ViewHolder) viewHolder).questionName.setText(tempScorecardQuestion.getName());
                final ViewHolder.ImageAdapter imageAdapter = ((ViewHolder) viewHolder).imageAdapter;
                // The key limits the card's photo grid to entries stored under this question's id.
                imageAdapter.setKey(tempScorecardQuestion.getObjectId());
                imageAdapter.notifyDataSetChanged();
                ((ViewHolder) viewHolder).photoGrid.invalidateViews();

                AnsweredScorecardQuestion answeredScorecardQuestion;

                // The callback's map of answered questions must be non-null here; it decides the
                // flag state and whether the flag button shows.
                HashMap tempFullFilledAnswers = mCallback.getFulFilledAnswers();
                Collection<String> keys = tempFullFilledAnswers.keySet();
                // Stops the loop at the first answered entry for this card's question.
                Boolean finish = false;
                ((ViewHolder) viewHolder).flagButton.setVisibility(View.GONE);
                ((ViewHolder) viewHolder).photoLayout.setVisibility(View.GONE);
                ((ViewHolder) viewHolder).moreQuestionsButton.setVisibility(View.GONE);
                ((ViewHolder) viewHolder).uploadPhotoButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Only the question id is passed on; photos taken for it come back through
                        // setImagesForAnswers.
                        mCallback.onSubmitPhoto(tempScorecardQuestion.getObjectId());
                    }
                });
                imageAdapter.getCount();
                // The photo area starts hidden and is shown when the store already holds photos
                // for this question.
                if (imageAdapter.getCount() > 0) {
                    ((ViewHolder) viewHolder).photoLayout.setVisibility(View.VISIBLE);
                }
                // For the answered entry matching this question, its photos are merged into the
                // store, the flag icon is set from its flag state and the flag button is shown.
                // The photo area then follows displayPhoto, which can hide the area shown just
                // above when the answer does not require a photo.
                for (Object key : keys) {
                    answeredScorecardQuestion = (AnsweredScorecardQuestion) tempFullFilledAnswers.get(key);
                    String objectId = tempScorecardQuestion.getObjectId();
                    if (answeredScorecardQuestion.getScorecardQuestion().getObjectId().equals(tempScorecardQuestion.getObjectId())) {
                        ScorecardBranchAnswer scorecardBranchAnswer = answeredScorecardQuestion.getScorecardBranchAnswer();
                        if (scorecardBranchAnswer != null) {
                            ArrayList<Photo> photos = scorecardBranchAnswer.getPhotos();
                            if (photos != null && photos.size() > 0) {
                                populateSurveyAnswerPhotos(mImagesForAnswers, answeredScorecardQuestion.getScorecardBranchAnswer().getPhotos(), objectId);
                            }
                        }

                        updateFlag(((ViewHolder) viewHolder).flagButton,answeredScorecardQuestion.getIsFlagged());
                        finish = true;
                    }
                    if (finish){
                        ((ViewHolder) viewHolder).flagButton.setVisibility(View.VISIBLE);
                        displayPhoto(((ViewHolder) viewHolder).photoLayout,answeredScorecardQuestion.getScorecardAnswer().getRequirePhoto());
                        break;
                    }
                }
                // When the question has a principle asset, the card shows a button that opens it.
                // JPEG and PNG assets open in PhotoViewActivity, and other types go through
                // openIntent with a MIME type from FileUtils. An uploaded file is used before the
                // plain file URL, and with neither the click does nothing.
                if (tempScorecardQuestion.getPrincipleAsset()!=null){
                    final PrincipleAsset principleAsset = tempScorecardQuestion.getPrincipleAsset();
                    ((ViewHolder) viewHolder).plannogram_button.setVisibility(View.VISIBLE);
                    ((ViewHolder) viewHolder).plannogram_icon.setImageResource(R.drawable.ic_content_copy);
                    ((ViewHolder) viewHolder).plannogram_name.setText(principleAsset.getName());
                    ((ViewHolder) viewHolder).plannogram_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String fileType;
                            if (principleAsset.getFile()!=null) {
                                if (principleAsset.getFileType() != null) {
                                    if ((principleAsset.getFileType().equals("JPEG")) || (principleAsset.getFileType().equals("PNG"))) {
                                        Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                                        intent.setData(Uri.parse(principleAsset.getFile().getUrl()));
                                        startActivity(intent);
                                    } else {
                                        fileType = FileUtils.getMimeType(principleAsset.getFile().getUrl());
                                        LogUtils.LOGD(TAG, fileType);
                                        openIntent(principleAsset.getFile().getUrl(), fileType);
                                    }
                                } else {
                                    fileType = FileUtils.getMimeType(principleAsset.getFile().getUrl());
                                    LogUtils.LOGD(TAG, fileType);
                                    openIntent(principleAsset.getFile().getUrl(), fileType);
                                }
                            } else if (principleAsset.getFileUrl()!=null){
                                    if (principleAsset.getFileType() != null) {
                                        if ((principleAsset.getFileType().equals("JPEG")) || (principleAsset.getFileType().equals("PNG"))) {
                                            Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                                            intent.setData(Uri.parse(principleAsset.getFileUrl()));
                                            startActivity(intent);
                                        } else {
                                            fileType = FileUtils.getMimeType(principleAsset.getFileUrl());
                                            LogUtils.LOGD(TAG, fileType);
                                            openIntent(principleAsset.getFileUrl(), fileType);
                                        }
                                    } else {
                                        fileType = FileUtils.getMimeType(principleAsset.getFileUrl());
                                        LogUtils.LOGD(TAG, fileType);
                                        openIntent(principleAsset.getFileUrl(), fileType);
                                    }
                            }
                        }
                    });
                } else {
                    ((ViewHolder) viewHolder).plannogram_button.setVisibility(View.GONE);
                }
                // The answers of this card's question, in the order the grouping collected them.
                ArrayList<ScorecardAnswer> tempAnswersArray = temporaryCustomCardAnswer.getScorecardAnswerArrayList();
                // These flags let several answers of one question share the single text field,
                // radio group and checkbox group without setting them up twice.
                Boolean hasSetGroup = false;
                Boolean hasSetInput = false;
                Boolean hasSetCheck = false;
                // A recycled holder may still hold buttons from another question, so both groups
                // are emptied before new widgets are added.
                if (((ViewHolder) viewHolder).group.getChildCount()!=0){
                    ((ViewHolder) viewHolder).group.removeAllViews();
                }
                if (((ViewHolder) viewHolder).checkBoxGroup.getChildCount()!=0){
                    ((ViewHolder) viewHolder).checkBoxGroup.removeAllViews();
                }
                // Clearing the text fires the TextWatcher attached to this field, but that watcher
                // only acts while the field has focus.
                if (((ViewHolder) viewHolder).answerText.getText().length()>0){
                    ((ViewHolder) viewHolder).answerText.getText().clear();
                }
                ((ViewHolder) viewHolder).group.setVisibility(View.GONE);
                ((ViewHolder) viewHolder).checkBoxGroup.setVisibility(View.GONE);
                ((ViewHolder) viewHolder).answerText.setVisibility(View.GONE);
                ((ViewHolder) viewHolder).answerText.setHint(R.string.surveys_answer_hint);
                // Each answer of the question is turned into a widget or a text field setting,
                // chosen by its answer type value.
                for (int x = 0; x < tempAnswersArray.size(); x++) {
                    final ScorecardAnswer scAnswer = tempAnswersArray.get(x);
                    final String answerId = scAnswer.getObjectId();
                    String answerType = tempAnswersArray.get(x).getAnswerType().getValue();
                    LogUtils.LOGD(TAG,"Answer Type: " + answerType);
                    switch (tempAnswersArray.get(x).getAnswerType().getValue()) {
                        case "TEXTINPUT":
                            // Only the first text-like answer configures the field; its prompt
                            // replaces the default hint and a stored value for that answer id is
                            // restored.
                            if (!hasSetInput) {
                                ((ViewHolder) viewHolder).answerText.setVisibility(View.VISIBLE);
                                String prompt = scAnswer.getPrompt();
                                if (prompt != null && prompt.length() > 0) {
                                    ((ViewHolder) viewHolder).answerText.setHint(prompt);
                                }

                                // fulfilledAnswers must be set before binding, as it is read
                                // without a null check.
                                if (fulfilledAnswers.containsKey(answerId)) {
                                    AnsweredScorecardQuestion temp = fulfilledAnswers.get(answerId);
                                    ((ViewHolder) viewHolder).answerText.setText(temp.getValue());
                                }

                                ((ViewHolder) viewHolder).answerText.setRawInputType(InputType.TYPE_CLASS_TEXT);
                                hasSetInput = true;
                            }
                            break;
                        case "TEXTAREA":
                            if (!hasSetInput) {
                                ((ViewHolder) viewHolder).answerText.setVisibility(View.VISIBLE);
                                ((ViewHolder) viewHolder).answerText.setSingleLine(false);

                                if (fulfilledAnswers.containsKey(answerId)) {
                                    AnsweredScorecardQuestion temp = fulfilledAnswers.get(answerId);
                                    ((ViewHolder) viewHolder).answerText.setText(temp.getValue());
                                }

                                hasSetInput = true;
                            }
                            break;
                        case "RADIO":
                            // One new button per answer, added in answer order, so a button's
                            // index in the group equals its answer's index; onCheckedChanged
                            // relies on this.
                            AppCompatRadioButton button = new AppCompatRadioButton(context);
                            LogUtils.LOGD(TAG,"buttonId: " + button.getId());

                            button.setText(scAnswer.getValue());
                            if (!hasSetGroup) {
                                ((ViewHolder) viewHolder).group.setVisibility(View.VISIBLE);
                                hasSetGroup = true;
                            }

                            ((ViewHolder) viewHolder).group.addView(button);

                            // RadioGroup gives a child that has no id a generated one when it is
                            // added, so check can only use the button's id after addView. Checking
                            // here fires the group's OnCheckedChangeListener, which records the
                            // answer again through the callback.
                            if (fulfilledAnswers.containsKey(answerId)) {
                                LogUtils.LOGD(TAG,"buttonId: " + button.getId());
                                ((ViewHolder) viewHolder).group.check(button.getId());
                            }
                            break;

                        case "CHECKBOX":
                            final AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
                            checkBox.setText(scAnswer.getValue());
                            // The checkbox's index within checkBoxGroup is used as its answer
                            // index, which matches only when every answer of the question is a
                            // checkbox and they were added in order.
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int checkedButtonPosition = ((ViewHolder) viewHolder).checkBoxGroup.indexOfChild(v);
                                    // the parallax header takes the first adapter position
                                    CustomCardAnswer customCardAnswer = parallaxRecyclerAdapter.getData().get(viewHolder.getAdapterPosition()-(parallaxRecyclerAdapter.hasHeader()?1:0));
                                    ScorecardAnswer currentAnswer = customCardAnswer.getScorecardAnswerArrayList().get(checkedButtonPosition);
                                    ScorecardQuestion currentQuestion = customCardAnswer.getScorecardQuestion();
                                    // Checking records this answer through the callback and shows
                                    // the flag button; unchecking asks the callback to remove it
                                    // and then toggles the flag of the matching answered entry.
                                    if (checkBox.isChecked()) {
                                        String currentValue = currentAnswer.getValue();
                                        customCardAnswer.setScorecardAnswer(currentAnswer);
                                        mCallback.updateAnswerInfo(customCardAnswer);
                                        mCallback.updateAnswerValue(currentValue);
                                        mCallback.addAnswer();
                                        ((ViewHolder) viewHolder).flagButton.setVisibility(View.VISIBLE);
                                    } else {
                                        mCallback.removeAnswer(currentAnswer, currentQuestion);
                                        ScorecardQuestion sq;
                                        sq = customCardAnswer.getScorecardQuestion();
                                        HashMap tempFullFilledAnswers = mCallback.getFulFilledAnswers();
                                        for (int i = 0; i < tempFullFilledAnswers.size(); i++) {
                                            AnsweredScorecardQuestion answeredScorecardQuestion = (AnsweredScorecardQuestion) tempFullFilledAnswers.get(i);
                                            if(answeredScorecardQuestion != null) {
                                                ScorecardQuestion scorecardQuestion = answeredScorecardQuestion.getScorecardQuestion();
                                                if (scorecardQuestion != null && scorecardQuestion.getObjectId().equals(sq.getObjectId())) {
                                                    mCallback.updateFlag(!answeredScorecardQuestion.getIsFlagged(), sq, 0, "");
                                                    updateFlag(((ViewHolder) viewHolder).flagButton,!answeredScorecardQuestion.getIsFlagged());
                                                }
                                            }
                                        }
                                    }
                                }
                            });

                            if (!hasSetCheck) {
                                ((ViewHolder) viewHolder).checkBoxGroup.setVisibility(View.VISIBLE);
                                hasSetCheck = true;
                            }

                            // setChecked does not fire the click listener, so restoring a stored
                            // answer records nothing new.
                            if (fulfilledAnswers.containsKey(answerId)) {
                                checkBox.setChecked(true);
                            }

                            ((ViewHolder) viewHolder).checkBoxGroup.addView(checkBox);
                            break;

                        case "DECISION":
                            // Behaves like a radio answer, but choosing it also looks up child
                            // questions in onCheckedChanged.
                            AppCompatRadioButton decisionButton = new AppCompatRadioButton(context);
                            LogUtils.LOGD(TAG,"buttonId: " + decisionButton.getId());
                            decisionButton.setText(scAnswer.getValue());
                            if (!hasSetGroup) {
                                ((ViewHolder) viewHolder).group.setVisibility(View.VISIBLE);
                                hasSetGroup = true;
                            }
                            if (fulfilledAnswers.containsKey(answerId)) {
                                // Recording the id before check means the listener that check
                                // fires sees the same id and only refreshes the child-question
                                // button instead of opening ChildQuestionActivity.
                                radioButtonObjectId = answerId;
                                ((ViewHolder) viewHolder).group.addView(decisionButton);
                                LogUtils.LOGD(TAG,"buttonId: " + decisionButton.getId());
                                ((ViewHolder) viewHolder).group.check(decisionButton.getId());
                            } else {
                                ((ViewHolder) viewHolder).group.addView(decisionButton);
                            }
                            break;

                        case "NUMERIC":
                            // Same field set-up as the text answers, but limited to decimal
                            // numbers.
                            if (!hasSetInput) {
                                ((ViewHolder) viewHolder).answerText.setVisibility(View.VISIBLE);
                                String symbol = scAnswer.getSymbol();
                                String prompt = scAnswer.getPrompt();
                                if (symbol != null && symbol.length() > 0) {
                                }
                                if (prompt != null && prompt.length() > 0) {
                                    ((ViewHolder) viewHolder).answerText.setHint(prompt);
                                }
                                if (fulfilledAnswers.containsKey(answerId)) {
                                    AnsweredScorecardQuestion temp = fulfilledAnswers.get(answerId);
                                    ((ViewHolder) viewHolder).answerText.setText(temp.getValue());
                                }
                                ((ViewHolder) viewHolder).answerText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                hasSetInput = true;
                            }
                            break;
                        // Photo answers need no widget here; the photo area is handled from the
                        // answered entry above.
                        case "PHOTO":
                        default:
                            break;
                    }
                }
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, final ParallaxRecyclerAdapter<CustomCardAnswer> parallaxRecyclerAdapter, int i) {
                final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.card_item_question_answer, viewGroup, false));
                holder.group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The checked button's index picks the answer, which depends on the group
                        // holding exactly one button per radio or decision answer, in answer
                        // order.
                        int checkedButtonPosition = group.indexOfChild(group.findViewById(checkedId));
                        // the parallax header takes the first adapter position
                        CustomCardAnswer customCardAnswer = parallaxRecyclerAdapter.getData().get(holder.getAdapterPosition()-(parallaxRecyclerAdapter.hasHeader()?1:0));
                        final ScorecardAnswer currentAnswer = customCardAnswer.getScorecardAnswerArrayList().get(checkedButtonPosition);
                        String currentValue = currentAnswer.getValue();
                        // The answer is recorded by handing the callback the card, then its value,
                        // then calling addAnswer, the same order the text watcher and Done action
                        // use.
                        customCardAnswer.setScorecardAnswer(currentAnswer);
                        mCallback.updateAnswerInfo(customCardAnswer);
                        mCallback.updateAnswerValue(currentValue);
                        mCallback.addAnswer();
                        holder.flagButton.setVisibility(View.VISIBLE);
                        displayPhoto(holder.photoLayout, currentAnswer.getRequirePhoto());
                        // Decision answers show a spinner while the cloud function
                        // getCountOfChildQuestions reports through childrenExist whether the
                        // answer has child questions.
                        if (currentAnswer.getAnswerType().getValue().equals("DECISION")) {
                            holder.mSpinner.setVisibility(View.VISIBLE);
                            if (!radioButtonObjectId.equals(currentAnswer.getObjectId())) {
                                // a newly chosen decision opens its child questions straight away
                                radioButtonObjectId = currentAnswer.getObjectId();
                                Map<String, Object> params = new HashMap<>();
                                params.put("answerId", currentAnswer.getObjectId());
                                // The response is read as a map; on an error the spinner is hidden
                                // and the child-question button is left as it was.
                                ParseCloud.callFunctionInBackground("getCountOfChildQuestions", params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object response, ParseException e) {
                                        holder.mSpinner.setVisibility(View.GONE);
                                        if (e == null) {
                                            if (((HashMap) response).get("childrenExist").equals(true)) {
                                                holder.moreQuestionsButton.setVisibility(View.VISIBLE);
                                                // The button is wired for later taps, and the child
                                                // questions are also opened at once because this
                                                // decision was just chosen.
                                                childQuestionsClickEvent(holder.moreQuestionsButton, currentAnswer.getObjectId(), mScorecard.getObjectId(), mBranch.getObjectId(), mScorecardCategory.getObjectId(), mPrinciple.getObjectId());
                                                Intent intent = new Intent(getActivity(), ChildQuestionActivity.class);
                                                intent.putExtra("answerId", currentAnswer.getObjectId());
                                                intent.putExtra("scorecardId", mScorecard.getObjectId());
                                                intent.putExtra("branchId", mBranch.getObjectId());
                                                intent.putExtra("categoryId", mScorecardCategory.getObjectId());
                                                intent.putExtra("principleId", mPrinciple.getObjectId());
                                                startActivity(intent);
                                            } else {
                                                holder.moreQuestionsButton.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                });
                            } else {
                                // The same decision seen again, for example when a stored answer
                                // is re-checked during binding, only refreshes the child-question
                                // button without opening the activity.
                                Map<String, Object> params = new HashMap<>();
                                params.put("answerId", currentAnswer.getObjectId());
                                ParseCloud.callFunctionInBackground("getCountOfChildQuestions", params, new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object response, ParseException e) {
                                        holder.mSpinner.setVisibility(View.GONE);
                                        if (e == null) {
                                            if (((HashMap) response).get("childrenExist").equals(true)) {
                                                holder.moreQuestionsButton.setVisibility(View.VISIBLE);
                                                childQuestionsClickEvent(holder.moreQuestionsButton, currentAnswer.getObjectId(), mScorecard.getObjectId(), mBranch.getObjectId(), mScorecardCategory.getObjectId(), mPrinciple.getObjectId());
                                            } else {
                                                holder.moreQuestionsButton.setVisibility(View.GONE);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
                // On Done the keyboard is hidden and the card's first answer is committed through
                // addAnswer when the callback holds a value. If the field is empty, the flag of
                // the matching answered entry is cleared and the event is consumed; otherwise
                // false lets the editor's default Done handling run.
                holder.answerText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            hideKeyboard(holder.answerText);
                            CustomCardAnswer customCardAnswer = parallaxRecyclerAdapter.getData().get(holder.getAdapterPosition()-(parallaxRecyclerAdapter.hasHeader()?1:0));
                            ScorecardAnswer currentAnswer = customCardAnswer.getScorecardAnswerArrayList().get(0);
                            customCardAnswer.setScorecardAnswer(currentAnswer);
                            if (mCallback.getAnswerValue() != null) {
                                mCallback.addAnswer();
                                holder.flagButton.setVisibility(View.VISIBLE);
                                displayPhoto(holder.photoLayout, currentAnswer.getRequirePhoto());
                            }
                            if (holder.answerText.getText() == null || holder.answerText.getText().length() == 0) {
                                // an emptied answer loses its flag
                                ScorecardQuestion sq = customCardAnswer.getScorecardQuestion();
                                HashMap fullFilledAnswers = mCallback.getFulFilledAnswers();
                                Collection<String> keys = fullFilledAnswers.keySet();
                                for (Object key : keys) {
                                    AnsweredScorecardQuestion answeredScorecardQuestion = (AnsweredScorecardQuestion) fullFilledAnswers.get(key);
                                    if (answeredScorecardQuestion.getScorecardQuestion().getObjectId().equals(sq.getObjectId())) {
                                        mCallback.updateFlag(false, sq, 0, "");
                                        updateFlag(holder.flagButton, false);
                                    }
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                });
                // Pushes every focused edit to the callback, reformatting amounts when the hint
                // mentions rand.
                holder.answerText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Text set during binding happens without focus, so only real user edits
                        // reach the callback.
                        if (holder.answerText.hasFocus()) {
                            // amounts in rand are reformatted to digits with two decimals
                            if (holder.answerText.getHint() != null && holder.answerText.getHint().toString().toLowerCase().contains("rand") && !s.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {
                                // Only digits are kept, so "12.345" becomes "12345".
                                String userInput = "" + s.toString().replaceAll("[^\\d]", "");
                                StringBuilder cashAmountBuilder = new StringBuilder(userInput);
                                // Leading zeros are removed while more than three digits remain,
                                // so "0123" becomes "123".
                                while (cashAmountBuilder.length() > 3 && cashAmountBuilder.charAt(0) == '0') {
                                    cashAmountBuilder.deleteCharAt(0);
                                }
                                // Short input is padded to three digits, so "5" becomes "005".
                                while (cashAmountBuilder.length() < 3) {
                                    cashAmountBuilder.insert(0, '0');
                                }
                                // The point goes before the last two digits: "12345" gives
                                // "123.45" and "005" gives "0.05". Reformatted text has no dollar
                                // sign, so each later keystroke is reformatted again: typing "4"
                                // after "1.23" gives "1.234", then "1234", then "12.34".
                                cashAmountBuilder.insert(cashAmountBuilder.length() - 2, '.');
                                // The watcher is detached while the text is replaced, otherwise
                                // setting the text would call this method again without end.
                                holder.answerText.removeTextChangedListener(this);
                                holder.answerText.setText(cashAmountBuilder.toString());
                                holder.answerText.setTextKeepState(cashAmountBuilder.toString());
                                // Moves the cursor to the end so the next digit is typed after the
                                // reformatted amount.
                                Selection.setSelection(holder.answerText.getText(), cashAmountBuilder.toString().length());
                                holder.answerText.addTextChangedListener(this);
                            }
                            // The first edit of a card sends the card itself along with the value;
                            // later edits only update the value.
                            if (mCallback.getAnswerValue() == null) {
                                CustomCardAnswer customCardAnswer = parallaxRecyclerAdapter.getData().get(holder.getAdapterPosition()-(parallaxRecyclerAdapter.hasHeader()?1:0));
                                mCallback.updateAnswerInfo(customCardAnswer);
                                mCallback.updateAnswerValue(holder.answerText.getText().toString());
                            } else {
                                mCallback.updateAnswerValue(holder.answerText.getText().toString());
                            }
                        }
                    }
                });
                // Toggles the flag of the answered entry for this card's question; a question with
                // no answered entry ignores the click. When displayDialogBox finds its feature, an
                // unflagged answer first opens the reason dialog and a flagged one is left
                // unchanged. Otherwise the flag flips at once, with code 0 and an empty comment,
                // in the callback, on the icon and on the server.
                holder.flagButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomCardAnswer customCardAnswer = parallaxRecyclerAdapter.getData().get(holder.getAdapterPosition()-(parallaxRecyclerAdapter.hasHeader()?1:0));
                        ScorecardQuestion sq = customCardAnswer.getScorecardQuestion();
                        HashMap fullFilledAnswers = mCallback.getFulFilledAnswers();
                        Collection<String> keys = fullFilledAnswers.keySet();
                        boolean finish = false;
                        for (Object key : keys) {
                            AnsweredScorecardQuestion answeredScorecardQuestion = (AnsweredScorecardQuestion) fullFilledAnswers.get(key);
                            if (answeredScorecardQuestion.getScorecardQuestion().getObjectId().equals(sq.getObjectId())) {
                                boolean flagged = answeredScorecardQuestion.getIsFlagged();
                                if (displayDialogBox()) {
                                    // raising a red flag asks for a reason first
                                    if (!flagged) {
                                        onCreateDialog(flagged, holder, sq, answeredScorecardQuestion);
                                        finish = true;
                                    }
                                } else {
                                    mCallback.updateFlag(!flagged, sq, 0, "");
                                    updateFlag(holder.flagButton, !flagged);
                                    saveBranchAnswer(!flagged, answeredScorecardQuestion, 0, "");
                                    finish = true;
                                }
                            }
                            if (finish) {
                                break;
                            }
                        }
                    }
                });
                return holder;
            }

            @Override
            public int getItemCountImpl(ParallaxRecyclerAdapter<CustomCardAnswer> parallaxRecyclerAdapter) {
                // Counts the same list the adapter was given, so the item count and the data stay
                // in step.
                return customCardAnswers.size();
            }
        };

        // The header-aware layout manager replaces the plain one set in onActivityCreated, and
        // onPause relies on it being in place.
        HeaderLayoutManagerFixed layoutManagerFixed = new HeaderLayoutManagerFixed(context);
        mRecyclerView.setLayoutManager(layoutManagerFixed);
        View header = inflater.inflate(R.layout.survey_questions_header, mRecyclerView, false);
        mPrincipleImage = (ImageView) header.findViewById(R.id.principle_image);
        mBranchName = (TextView) header.findViewById(R.id.branch_name);
        mProgressBar = (ProgressBar) header.findViewById(R.id.questions_progress_bar);
        mScorecardSection = (TextView) header.findViewById(R.id.scorecard_name);
        mScorecardCategoryName = (TextView) header.findViewById(R.id.category_name);
        // mPrinciple must be set, since its thumbnail is read without a null check; an empty
        // thumbnail string loads nothing.
        if (mPrinciple.getThumbnail() != null) {
            String thumbnail = mPrinciple.getThumbnail();
            if (thumbnail.length() > 0) {
                Picasso.with(context)
                        .load(mPrinciple.getThumbnail())
                        .resizeDimen(R.dimen.image_profile_medium_size, R.dimen.image_profile_medium_size)
                        .centerInside()
                        .into(mPrincipleImage);
            }
        }
        if (mBranch != null) {
            // Branch label reads retailer name, a dash, then branch name.
            mBranchName.setText(mBranch.getRetailer().getName() + " - " + mBranch.getName());
        }
        if (numberOfSections > 0) {
            catPosition = mScorecardCategory.getPosition();
            // Category positions start at zero, so position 0 of 4 categories shows "Section 1 of
            // 4" and sets the progress bar to 1 out of 4.
            mScorecardSection.setText("Section " + (mScorecardCategory.getPosition() + 1) + " of " + numberOfSections);
            mScorecardCategoryName.setText(mScorecardCategory.getName());
            mProgressBar.setMax(numberOfSections);
            mProgressBar.setProgress(mScorecardCategory.getPosition() + 1);
        }
        layoutManagerFixed.setHeaderIncrementFixer(header);
        adapter.setShouldClipView(true);
        // The inflated header becomes the list's first item, which is why the listeners subtract
        // one from the adapter position.
        adapter.setParallaxHeader(header, mRecyclerView);
        adapter.setData(customCardAnswers);
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Makes the child-question button open ChildQuestionActivity with the answer, scorecard,
     * branch, category and principle ids, under the same extra keys as the immediate launch in
     * onCheckedChanged.
     */
    public void childQuestionsClickEvent(ImageView imageButton, final String answerId, final String scoreCardId, final String branchId, final String categoryId, final String principleId) {

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ChildQuestionActivity.class);
                intent.putExtra("answerId", answerId);
                intent.putExtra("scorecardId", scoreCardId);
                intent.putExtra("branchId", branchId);
                intent.putExtra("categoryId", categoryId);
                intent.putExtra("principleId", principleId);
                startActivity(intent);
            }
        });
    }

    /**
     * Loads the photo's location URL into the cell with Picasso, resized to the feedback image
     * size; the cell's progress bar is hidden on success and on failure alike.
     */
    private void getRemotePhoto(final Photo photo, final ImageView imageView, final ProgressBar progressBar) {
        Picasso.with(getContext()).load(photo.getLocation().getUrl()).resizeDimen(R.dimen.image_feedback_size, R.dimen.image_feedback_size).centerInside().into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the red flag icon when flagged and the plain icon otherwise.
     */
    public void updateFlag(ImageView flagButton,boolean isFlagged){
        if (isFlagged){
            flagButton.setImageResource(R.drawable.red_flag_icon);
        } else {
            flagButton.setImageResource(R.drawable.flag_icon);
        }
    }

    /**
     * Writes the flag state, the current Parse user as the flagger, the reason code and the
     * comment onto the stored answer of this question; a failed save shows a toast asking the user
     * to try again.
     */
    private void saveBranchAnswer(final boolean flagged, final AnsweredScorecardQuestion answeredScorecardQuestion, final int flagCode, final String comment){
            ParseQuery<ScorecardBranchAnswer> query = new ParseQuery<>(ScorecardBranchAnswer.class);
            // Looks up the stored answer for this branch instance and question; if none exists or
            // the query fails, nothing is saved and an error is shown.
            query.whereEqualTo("scorecardBranchInstance", mScorecardBranchInstance);
            query.whereEqualTo("scorecardQuestion", answeredScorecardQuestion.getScorecardQuestion());
            query.getFirstInBackground(new GetCallback<ScorecardBranchAnswer>() {
                @Override
                public void done(final ScorecardBranchAnswer scorecardBranchAnswer, ParseException e) {
                    if ((e == null) && (scorecardBranchAnswer != null)) {
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        scorecardBranchAnswer.setFlaggedBy(currentUser);
                        scorecardBranchAnswer.setIsFlagged(flagged);
                        scorecardBranchAnswer.setFlaggedComment(comment);
                        scorecardBranchAnswer.setFlaggedCode(flagCode);
                        scorecardBranchAnswer.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    showToast("An error occurred trying to save your flag so please try again", Toast.LENGTH_LONG);
                                }
                            }
                        });
                    } else {
                        showToast("An error occurred trying to save your flag so please try again", Toast.LENGTH_LONG);
                    }
                }
            });
    }

    /**
     * Attaches the photo to the stored answer of this branch instance and question, then confirms
     * the save or shows an error toast.
     */
    private void saveBranchAnswerWithPhoto(final AnsweredScorecardQuestion answeredScorecardQuestion, final Photo photo) {
        ParseQuery<ScorecardBranchAnswer> query = new ParseQuery<>(ScorecardBranchAnswer.class);
        query.whereEqualTo("scorecardBranchInstance", mScorecardBranchInstance);
        query.whereEqualTo("scorecardQuestion", answeredScorecardQuestion.getScorecardQuestion());
        query.getFirstInBackground(new GetCallback<ScorecardBranchAnswer>() {
            @Override
            public void done(final ScorecardBranchAnswer scorecardBranchAnswer, ParseException e) {
                // Errors here are shown to the user, as for the flag save, since a photo upload is
                // user-visible work.
                if (e != null) {
                    showToast("An error occurred trying to save your photo so please try again", Toast.LENGTH_LONG);
                } else {
                    // A missing stored answer with no error leaves the photo unsaved and shows
                    // nothing.
                    if (scorecardBranchAnswer != null) {
                        scorecardBranchAnswer.setPhoto(photo);
                        scorecardBranchAnswer.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e != null) {
                                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                                    showToast("An error occurred trying to save your photo so please try again", Toast.LENGTH_LONG);
                                } else {
                                    // The success log reads the answer's photo list, which must be
                                    // non-null after saving.
                                    LogUtils.LOGD(TAG, "Photos size: " + scorecardBranchAnswer.getPhotos().size());
                                    showToast("Well done you have saved another photo", Toast.LENGTH_SHORT);
                                }
                            }
                        });
                    }
                }
            }
        });
    }
    /**
     * Skips the toast once the fragment is detached; the application context keeps the toast
     * independent of the activity.
     */
    private void showToast(String message, int duration) {
        if (getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), message, duration).show();
        }
    }

    /**
     * Opens the URL with ACTION_VIEW and the given MIME type; if no app handles that type, it
     * retries with the URL alone, and that second attempt is not caught.
     */
    public void openIntent(String url,String fileType){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), fileType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intentNotFound = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intentNotFound);
        }
    }

    /**
     * Shows a non-cancelable dialog asking why a question is red-flagged. The spinner lists
     * "Choose Option" followed by the names stored under "redFlag", so Yes only goes ahead once
     * another entry is chosen, and the selected position becomes the flag code: the first stored
     * name gives code 1. No dismisses without changes, and the description field appears only
     * after a reason is picked.
     */
    public void onCreateDialog(final boolean flagged, final ViewHolder holder, final ScorecardQuestion scorecardQuestion, final AnsweredScorecardQuestion answeredScorecardQuestion) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_scorecard_red_flag_popup, null);
        dialogBuilder.setTitle(getString(R.string.red_flag_title))
                .setView(rootView);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.show();
        dialog.setCancelable(false);
        List<String> itemList = new ArrayList<>();
        mChoiceDropDown = (Spinner) rootView.findViewById(R.id.checking_type);
        List<ArrayDataBaseClass> arrayList = new ArrayDB(getActivity()).getArrayValues("redFlag");
        itemList.add("Choose Option");
        for (ArrayDataBaseClass arrayDataBaseClass :arrayList){
            itemList.add(arrayDataBaseClass.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_custom_layout, itemList);
        mChoiceDropDown.setAdapter(adapter);
        btnNo = (Button) rootView.findViewById(R.id.btn_no);
        btnYes = (Button) rootView.findViewById(R.id.btn_yes);
        txtErrorMessage = (TextView) rootView.findViewById(R.id.txtErrorMessage);
        txtDialogDescription = (EditText) rootView.findViewById(R.id.txtDescription);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mChoiceDropDown.getSelectedItemPosition() != 0) {
                    updateAndSaveRedFlag(flagged, holder, scorecardQuestion, answeredScorecardQuestion, mChoiceDropDown.getSelectedItemPosition(), txtDialogDescription.getText().toString());
                    dialog.dismiss();
                } else {
                    txtErrorMessage.setVisibility(View.VISIBLE);
                }
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        mChoiceDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Choosing any entry hides the error shown by an earlier Yes without a choice.
                if (txtErrorMessage.getVisibility() == View.VISIBLE) {
                    txtErrorMessage.setVisibility(View.GONE);
                }
                if (mChoiceDropDown.getSelectedItemPosition() != 0) {
                    txtDialogDescription.setVisibility(View.VISIBLE);
                } else {
                    txtDialogDescription.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });
    }

    /**
     * Flips the flag and records the chosen reason code and comment in the callback, on the icon
     * and on the server; it is reached only for an unflagged answer, so it raises the flag.
     */
    public void updateAndSaveRedFlag(boolean flagged, ViewHolder holder, ScorecardQuestion scorecardQuestion, AnsweredScorecardQuestion answeredScorecardQuestion, int flagCode, String comment) {
        mCallback.updateFlag(!flagged, scorecardQuestion, flagCode, comment);
        updateFlag(holder.flagButton, !flagged);
        saveBranchAnswer(!flagged, answeredScorecardQuestion, flagCode, comment);
    }

    /**
     * True when FunctionDB returns any function for code "121"; the flag button then asks for a
     * reason before flagging.
     */
    public boolean displayDialogBox(){
        boolean value = false;
        List<Functionality> functionsList = new FunctionDB(getActivity()).getAllFunctionsCode("121");
        if (functionsList.size()>0){
            value = true;
        }
        return value;
    }

    /**
     * True when FunctionDB returns any function for code "128"; displayPhoto uses it to decide
     * whether photo areas can appear at all.
     */
    public boolean displayPhotoLayout(Context context){
        boolean value = false;
        List<Functionality> functionsListCode = new FunctionDB(context).getAllFunctionsCode("128");
        if (functionsListCode.size()>0){
            value = true;
        }
        return value;
    }

    /**
     * Shows the photo area only when the function check passes and the answer requires a photo;
     * the database is queried on every call.
     */
    public void displayPhoto(RelativeLayout relativeLayout, boolean requirePhoto){
         boolean display = displayPhotoLayout(context);
        if (display && requirePhoto) {
            relativeLayout.setVisibility(View.VISIBLE);
        } else {
            relativeLayout.setVisibility(View.GONE);
        }
    }
    /**
     * Holds one card's views. The photo area and child-question button start hidden, and each
     * holder gets its own ImageAdapter on its photo grid, whose taps open the tapped photo in
     * PhotoViewActivity.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView questionName;
        public EditText answerText;
        public RadioGroup group;
        public LinearLayout checkBoxGroup;
        public ImageView flagButton;
        public CardView plannogram_button;
        public ImageView plannogram_icon;
        public TextView plannogram_name;
        public ImageView moreQuestionsButton;
        public RelativeLayout photoLayout;
        public ExpandableHeightGridView photoGrid;
        public Button uploadPhotoButton;
        public ProgressBar mSpinner;
        public ImageAdapter imageAdapter;
        public ViewHolder(View itemView) {
            super(itemView);
            moreQuestionsButton = (ImageView) itemView.findViewById(R.id.child_question_button);
            mSpinner = (ProgressBar) itemView.findViewById(R.id.spinner);
            questionName = (TextView) itemView.findViewById(R.id.question_name);
            answerText = (EditText) itemView.findViewById(R.id.scorecard_answer_text);
            group = (RadioGroup) itemView.findViewById(R.id.scorecard_answer_radio);
            checkBoxGroup = (LinearLayout) itemView.findViewById(R.id.checkBoxGroup);
            flagButton = (ImageView) itemView.findViewById(R.id.flag_button);
            plannogram_icon = (ImageView) itemView.findViewById(R.id.plannogram_icon);
            plannogram_button = (CardView) itemView.findViewById(R.id.plannogram_button);
            plannogram_name = (TextView) itemView.findViewById(R.id.plannogram_name);
            photoGrid = (ExpandableHeightGridView) itemView.findViewById(R.id.photo_grid);
            photoLayout = (RelativeLayout) itemView.findViewById(R.id.photo_layout);
            photoLayout.setVisibility(View.GONE);
            moreQuestionsButton.setVisibility(View.GONE);
            uploadPhotoButton = (Button) itemView.findViewById(R.id.scorecard_answer_photo_button);
            imageAdapter = new ImageAdapter(getContext());
            photoGrid.setAdapter(imageAdapter);
            photoGrid.setExpanded(true);
            photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            ImageAdapter imageAdapter = (ImageAdapter) adapterView.getAdapter();
            // getItem returns null, so the photo is fetched by position within this card's key
            // instead.
            Photo photo = (Photo) imageAdapter.getItemForKey(i);
            Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
            intent.setData(Uri.parse(photo.getLocation().getUrl()));
            startActivity(intent);
                }
            });
        }
        /**
         * Shows the subset of the shared photo store keyed by the current question id; the key is
         * reset on every bind, so one adapter follows whichever question its holder shows.
         */
        class ImageAdapter extends BaseAdapter {
            private Context mContext;
            /**
             * Overwritten by every getView call, so it refers to the bar of the cell built most
             * recently.
             */
            private ProgressBar progressBar;
            private String key;

            public ImageAdapter(Context c) {
                mContext = c;
            }

            public ProgressBar getProgressBar() {
                return progressBar;
            }

            /**
             * Counts store entries under this key: with [{q1:p1}, {q2:p2}, {q1:p3}] and key q1 the
             * count is 2.
             */
            public int getCount() {
                int count = 0;
                for (HashMap<String,Photo> photoMap : mImagesForAnswers) {
                    if (photoMap.containsKey(getKey())) {
                        count++;
                    }
                }
                return count;
            }

            /**
             * Returns null; the grid's click handler uses getItemForKey instead.
             */
            public Object getItem(int position) {
                return null;
            }

            /**
             * Filters the store by key, then indexes the filtered list, so with the store above
             * and key q1, position 1 gives p3. The position must be below getCount or the lookup
             * throws.
             */
            public Object getItemForKey(int position) {
                ArrayList<HashMap> photoList = new ArrayList<>();
                for (HashMap<String,Photo> photoMap : mImagesForAnswers) {
                    if (photoMap.containsKey(getKey())) {
                        photoList.add(photoMap);
                    }
                }
                HashMap<String,Photo> photoMap = photoList.get(position);
                return photoMap.get(getKey());
            }

            public long getItemId(int position) {
                return 0;
            }

            public String getKey() {
                return key;
            }

            public void setKey(String key) {
                this.key = key;
            }

            /**
             * Fills a grid cell with the photo at this position within the key. A new cell is
             * inflated when none is recycled; either way the progress bar is shown, the photo is
             * fetched first if its data is not loaded, and then its image is loaded.
             */
            public View getView(final int position, View convertView, ViewGroup parent) {
                View v;
                final BezelImageView imageView;
                if (convertView == null) {
                    LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = li.inflate(R.layout.grid_item_photo, null);
                    LogUtils.LOGD(TAG, "Photo position: " + position);
                    imageView = (BezelImageView) v.findViewById(R.id.photo);
                    progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                    progressBar.setVisibility(View.VISIBLE);
                    final Photo photo = (Photo) getItemForKey(position);
                    if (photo != null) {
                        if (!photo.isDataAvailable()) {
                            // The bar is captured in a final local because the shared field may
                            // point to another cell by the time the fetch finishes.
                            final ProgressBar cellProgressBar = progressBar;
                            photo.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    if (e != null) {
                                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                                    } else {
                                        getRemotePhoto(photo, imageView, cellProgressBar);
                                    }
                                }
                            });
                        } else {
                            getRemotePhoto(photo, imageView, progressBar);
                        }
                    }
                } else {
                    v = convertView;
                    LogUtils.LOGD(TAG, "Photo position: " + position);
                    imageView = (BezelImageView) v.findViewById(R.id.photo);
                    progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
                    progressBar.setVisibility(View.VISIBLE);
                    final Photo photo = (Photo) getItemForKey(position);
                    if (photo != null) {
                        if (!photo.isDataAvailable()) {
                            final ProgressBar cellProgressBar = progressBar;
                            photo.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject object, ParseException e) {
                                    if (e != null) {
                                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                                    } else {
                                        getRemotePhoto(photo, imageView, cellProgressBar);
                                    }
                                }
                            });
                        } else {
                            getRemotePhoto(photo, imageView, progressBar);
                        }
                    }
                }
                return v;
            }
        }
    }
}
