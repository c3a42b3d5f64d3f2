/*
 * Hosts a ViewPager whose first page is a category dashboard and whose other pages are one detail
 * page per scorecard category, and it holds the answer state those pages share. On resume it loads
 * the scorecard and branch named in the activity's intent extras. It then calls a cloud function
 * whose response supplies the categories, the questions, any existing branch instance and the
 * previously saved answers; the saved answers seed fulfilledAnswers and fulfilledQuestions, which
 * every page receives by reference. Pages report edits back through addAnswer, removeAnswer and
 * updateFlagForQuestion. saveAnswers writes dirty answers and the branch instance to Parse in the
 * background, guarded by saveRunning, while scroll settling and onStop go through the activity
 * callback to add the pending answer and save.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.AnsweredScorecardQuestion;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Functionality;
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
import java.util.List;
import java.util.Map;

public class ScorecardCategoryPagerFragment extends BaseFragment {
	private static final String TAG = LogUtils.makeLogTag(ScorecardByCategoryFragment.class);
	
	/**
	 * Created in onResume from the inflated layout, so it is null until the first resume;
	 * setActivityVisible and the page listener both need it.
	 */
	private ViewPager mPager;
	
	/**
	 * Number of scorecard categories, which equals the number of detail pages; the pager shows one
	 * more page for the dashboard.
	 */
	int numOfPages;
	
	/**
	 * Loading indicator from the inflated layout, shown in place of the pager by
	 * setActivityVisible.
	 */
	private View mProgressStatus;
	
	private Scorecard mScorecard;
	
	/**
	 * Read from the intent extra "branchId"; when it is null getScorecard never requests the
	 * branch, so mBranch stays null.
	 */
	public String mBranchId;
	
	public Principle mPrinciple;
	
	public Branch mBranch;
	
	private PagerAdapter mPagerAdapter;

	/**
	 * Page list backing the adapter: index 0 is the ScorecardByCategoryFragment dashboard and
	 * index n+1 is the detail page for scorecardCategories.get(n). It is cleared and rebuilt on
	 * each successful data load.
	 */
	private ArrayList<BaseFragment> scoreCardViews;
		
	public int position;
	
	/**
	 * Filled by getCategoryLength in response order; it is appended to each time that method runs.
	 */
	private ArrayList<ScorecardCategory> scorecardCategories;
	
	/**
	 * Raw cloud-function response; the keys read here are "scorecard", "scorecardBranchInstance"
	 * and "scorecardBranchAnswers".
	 */
	public HashMap scorecardHash;
	
	/**
	 * Keyed by ScorecardAnswer object id. The same map instance is handed to the dashboard and
	 * every detail page, so their edits and this fragment's saves work on one shared state.
	 */
	private HashMap<String,AnsweredScorecardQuestion> fulfilledAnswers;
	/**
	 * Object ids of questions that have at least one answer; removeAnswer drops an id only when no
	 * remaining answer belongs to that question.
	 */
	private HashSet<String> fulfilledQuestions;
	/**
	 * One entry per question across all categories, each a map whose "question" key holds the
	 * ScorecardQuestion; checkIfSurveyComplete walks this list.
	 */
	private ArrayList<HashMap> allScorecardQuestionsForSurvey;
	private ArrayList<HashMap<String, Photo>> mImagesForAnswers;
	/**
	 * Per-branch survey record; null until a load returns one or saveAnswers creates one, and
	 * passed on to the pages.
	 */
	private ScorecardBranchInstance scorecardBranchInstance;
	
	/**
	 * Count of questions found in the latest load; e.g. categories with 3, no list and 2 questions
	 * give 5.
	 */
	int totalQuestions;
	
	private Boolean hasShown;
	/**
	 * Rewritten by checkIfSurveyComplete and read by saveAnswers to decide whether the instance
	 * should be stamped complete.
	 */
	private Boolean surveyIsComplete;
	
	// boolean for locking database access
	private boolean saveRunning = false;

	/**
	 * Last non-null location given to setLocation; saved as the completion point when a survey
	 * first becomes complete.
	 */
	private Location location;

	/**
	 * Cleared in onCreate when the local function table has any entry for the code "127". After a
	 * save it chooses between displaySurveyComplete and updateSurveyComplete.
	 */
	private boolean autoSigning = true;
	
	/**
	 * The host activity, cast in onAttach; used to add the pending answer and save when pages
	 * change or the fragment stops.
	 */
	OnStateScorecardListenerUtils mCallback;
	
	public HashMap<String,AnsweredScorecardQuestion> getFulfilledAnswers(){
		return this.fulfilledAnswers;
	}
	
	public HashSet<String> getFulfilledQuestions(){
		return this.fulfilledQuestions;
	}
	
	public void setLocation(Location loc){
		// Null locations are ignored, so a missing fix keeps the previous value.
		if(loc != null){
			this.location = loc;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
		mCallback = (OnStateScorecardListenerUtils) activity;
		} catch (ClassCastException e) {
		throw new ClassCastException(activity.toString()
		+ "must implement " + OnStateScorecardListenerUtils.class);
		}
		
		}

	private Activity mActivity;

	public ScorecardCategoryPagerFragment(){
	}


	@Override
	public int getTitleResourceId() {
		return R.string.title_activity_scorecard_by_category;
	}

	/**
	 * Stores the list and pushes it to each page already built. The page listener passes it again
	 * to whichever detail page the pager settles on. The exact class comparison means subclasses
	 * of ScorecardDetailFragment are not matched.
	 */
	public void setImagesForAnswers(ArrayList<HashMap<String, Photo>> imagesForAnswers){
		if (imagesForAnswers != null && imagesForAnswers != null){
			this.mImagesForAnswers = imagesForAnswers;
			
			for (BaseFragment sD : scoreCardViews){
				if (sD.getClass() == ScorecardDetailFragment.class){
					ScorecardDetailFragment fragment = (ScorecardDetailFragment) sD;
					fragment.setImagesForAnswers(this.mImagesForAnswers);
				}
			}
		}
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Kept here because the Parse callbacks run later and use it for dialogs and toasts.
		mActivity = getActivity();
		
		scoreCardViews = new ArrayList<BaseFragment>();
		
		scorecardCategories = new ArrayList<ScorecardCategory>();
		
		fulfilledAnswers = new HashMap<String,AnsweredScorecardQuestion>();
		fulfilledQuestions = new HashSet<String>();
		allScorecardQuestionsForSurvey = new ArrayList<HashMap>();
		hasShown = false;
		surveyIsComplete = false;
		
		//are we auto signing or not?
		FunctionDB functionDB = new FunctionDB(mActivity);
		// Any stored functionality with this code turns auto signing off; an empty list leaves it
		// on.
		List<Functionality> functionsListCode = functionDB.getAllFunctionsCode("127");
		if (functionsListCode.size() > 0){
			autoSigning  = false;
		}
		
	}

	@Override
	public void onResume() {
		// Order matters: the pager must exist before getScorecard runs, because setActivityVisible
		// hides it and the load callback attaches the adapter to it. A reload happens only while
		// the scorecard or the branch is still missing.
		super.onResume();
		if (mPager == null) {
			initPager();
		}
		
		if (mScorecard == null || mBranch == null) {
			getScorecard(true);
			setActivityVisible(true);
		}
		
	}
	
	private void initPager(){
		// Needs getView(), so this can run only after onCreateView has returned the root view.
		mPager = (ViewPager) getView().findViewById(R.id.pager);
		// when scrolling settles, refresh the current page;
		// while settling, store the pending answer and save
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int position) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Page 0 is always the ScorecardByCategoryFragment
				// dashboard, so it is refreshed with the latest answers and completion state when
				// the pager comes to rest there.
				if (state == ViewPager.SCROLL_STATE_IDLE && mPager.getCurrentItem() == 0){
					
					// Reads index 0 directly, which relies on a successful load having filled
					// scoreCardViews with the dashboard first.
					ScorecardByCategoryFragment fragment = (ScorecardByCategoryFragment) scoreCardViews.get(0);
					fragment.setChangedData();
					
					// updateSurveyComplete acts only if surveyIsComplete is already true, in which
					// case it rechecks and refreshes the dashboard's signature area.
					updateSurveyComplete();
					
					if (scorecardBranchInstance != null){
						fragment.updateScore(scorecardBranchInstance);
					}
				}
				else if (state == ViewPager.SCROLL_STATE_IDLE && mPager.getCurrentItem() > 0) {
					// Detail pages share pager positions with scoreCardViews, so position p shows
					// category p-1.
					ScorecardDetailFragment fragment = (ScorecardDetailFragment) scoreCardViews.get(mPager.getCurrentItem());
					fragment.setImagesForAnswers(mImagesForAnswers);
				}
				// SETTLING is reported once a swipe is released and before the new page is idle,
				// so the answer on the page being left is stored and saved first.
				if (state == ViewPager.SCROLL_STATE_SETTLING) {
					if (mCallback.getAnswerValue() != null){
						mCallback.addAnswer();
					}
					mCallback.save();
				
				}
			}

		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflated without attaching to the container; the pager inside it is looked up later in
		// initPager.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.activity_scorecard_category_pager, container, false);
		
		mProgressStatus = rootView.findViewById(R.id.progress_status);
		
		
		return rootView;
	}
	
	@Override
	public void onStop(){
		// Flushes the pending answer and triggers a save through the activity each time the
		// fragment stops, in the same way as the page-change path.
		super.onStop();
		if (mCallback.getAnswerValue() != null){
			mCallback.addAnswer();
		}
		mCallback.save();
		
	}
	
	/**
	 * Toggle the visibility of the progress status indicator, which could be showed
	 * during a query, and likewise reversal when the query is returned.
	 * @param visible  Whether the activity is in a loading state.
	 */
	public void setActivityVisible(boolean visible) {
		// The progress view and the pager are shown one at a time; both must already be set, so
		// this works only after onCreateView and initPager.
		if (visible) {
			mProgressStatus.setVisibility(View.VISIBLE);
			mPager.setVisibility(View.GONE);
		} else {
			mProgressStatus.setVisibility(View.GONE);
			mPager.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Two background lookups run in sequence: the scorecard by the intent's "scorecardId", then
	 * the branch by "branchId". With getQuestionData true the chain continues into
	 * getScorecardHashMap to build the pages. With false it only asks the activity to save again,
	 * which is how saveAnswers continues when either object was missing.
	 */
	private void getScorecard(boolean getQuestionData){
		// Without an activity there are no extras to read, so the blank state is shown instead.
		if (getActivity() == null){
			this.mProgressStatus.setVisibility(View.GONE);
			this.mBlankSlateView.setVisibility(View.VISIBLE);
		}
		else if (getActivity().getIntent().getExtras() != null) {
			final Context mContext = getActivity();
			Bundle bundle = getActivity().getIntent().getExtras();
			String scorecardId = bundle.getString("scorecardId");
			mBranchId = bundle.getString("branchId");

			Scorecard.getInBackground(scorecardId,  new GetCallback<Scorecard>() {
					
					@Override
					public void done(Scorecard scorecard, ParseException e) {
						if (e != null) {
							LogUtils.LOGD(TAG, e.getLocalizedMessage());

							// The dialog is posted to the UI thread from the background callback.
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showAlertDialog(e.getLocalizedMessage(), mActivity);
								}
							});
							
						} else if (scorecard == null) {
							mProgressStatus.setVisibility(View.GONE);
							mBlankSlateView.setVisibility(View.VISIBLE);
						} else {
							mScorecard = scorecard;
							mPrinciple =  mScorecard.getPrinciple();
							if (mBranchId != null){
								Branch.getInBackground(mContext, mBranchId, true, new GetCallback<Branch>() {
									
									@Override
									public void done(Branch branch, ParseException e) {
										// The result is stored without checking e;
										// getScorecardHashMap shows the blank state when it is
										// null.
										mBranch = branch;

										if (getQuestionData){
											getScorecardHashMap();
										}else{
											mCallback.save();
										}
										
									}
								});
							}
						}
					}
				});
		}
		
	}
	
	private void getScorecardHashMap(){
		// Both objects are required because their ids are the cloud-function parameters.
		if (mScorecard == null || mBranch == null){
			mProgressStatus.setVisibility(View.GONE);
			mBlankSlateView.setVisibility(View.VISIBLE);
		}
		else{
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("scorecardId", mScorecard.getObjectId());
			params.put("branchId", mBranch.getObjectId());
			// On success the response is processed in order: count questions, collect categories,
			// take the branch instance, seed answers, then build the pages and attach the adapter.
			// On failure the blank state is shown.
			ParseCloud.callFunctionInBackground("getScoreCardDataNew", params, new FunctionCallback<Object>() {

				@Override
				public void done(Object response, ParseException e) {
					if (e == null){
						scorecardHash = (HashMap) response;
						totalQuestions = 0;
						ArrayList<HashMap> scoreCard = (ArrayList<HashMap>) scorecardHash.get("scorecard");
						// Categories without a "questions" list add nothing; e.g. lists of 4 and 2
						// questions give totalQuestions 6 and six survey entries.
						for (int i = 0; i < scoreCard.size(); i = i + 1){
							HashMap category = scoreCard.get(i);
							ArrayList<HashMap> questionsInfo = (ArrayList<HashMap>) category.get("questions");
							if (questionsInfo == null){
								continue;
							}else{
								for(int a = 0; a < questionsInfo.size(); a = a + 1){
									totalQuestions = totalQuestions + 1;
									allScorecardQuestionsForSurvey.add(questionsInfo.get(a));
								}
							}
						}
						// getCategoryLength also fills scorecardCategories, which the detail-page
						// loop below indexes by b.
						numOfPages = getCategoryLength();
						// When the "scorecardBranchInstance" entry equals the string "stop", the
						// field keeps its current value.
						Boolean isStopped = (Boolean)scorecardHash.get("scorecardBranchInstance").equals("stop");
						if (!isStopped){
							scorecardBranchInstance = (ScorecardBranchInstance) scorecardHash.get("scorecardBranchInstance");
						}
						// Seeding runs before the dashboard is built, so the completion check
						// below sees the answers already saved on the server.
						populateAnswers();
						// Clearing keeps the dashboard at index 0 when this runs again.
						scoreCardViews.clear();
						ScorecardByCategoryFragment dashboard = new ScorecardByCategoryFragment();
						dashboard.setScorecardHash(scorecardHash);
						dashboard.setScorecard(mScorecard);
						dashboard.setPrinciple(mPrinciple);
						dashboard.setBranch(mBranch);
						dashboard.setPager(mPager);
						dashboard.setCallback(mCallback);
						dashboard.setFulfilledAnswers(fulfilledAnswers);
						dashboard.setFulfilledQuestions(fulfilledQuestions);
						dashboard.setTotalQuestions(totalQuestions);
						dashboard.setTotalQuestions(totalQuestions);
						// The signed state follows whether the instance has a signature.
						// Completion is recomputed from the seeded answers and set on the instance
						// object locally, without saving it.
						if (scorecardBranchInstance != null){
							dashboard.setScorecardBranchInstance(scorecardBranchInstance);
							if(scorecardBranchInstance.getSignature() == null){
								dashboard.setSigned(false);
							}else{
								dashboard.setSigned(true);
							}
							if (!checkIfSurveyComplete()){
								scorecardBranchInstance.setIsSurveyComplete(false);
								surveyIsComplete = false;
								hasShown = false;
							}else{
								scorecardBranchInstance.setIsSurveyComplete(true);
								surveyIsComplete = true;
								hasShown = true;
							}
						}else{
							surveyIsComplete = false;
							hasShown = false;
							dashboard.setSigned(false);
						}
						dashboard.setSurveyIsComplete(surveyIsComplete);
						mCallback.setScorecardByCategoryFragment(dashboard);
						scoreCardViews.add(dashboard);
						// One detail page per category, each sharing the same fulfilledAnswers map
						// and instance; the instance may be null here and is pushed later by
						// setScorecardBranchInstanceForScorecardDetailFragment after a save.
						for(int b = 0; b < numOfPages; b = b + 1){
							
							ScorecardDetailFragment detailed = new ScorecardDetailFragment();
							//inflate question details with data.
							detailed.setScorecardHash(scorecardHash);
							detailed.setScorecard(mScorecard);
							detailed.setPrinciple(mPrinciple);
							detailed.setBranch(mBranch);
							detailed.setScorecardCategory( scorecardCategories.get(b));
							detailed.setScorecardBranchInstance(scorecardBranchInstance);
							detailed.setCallback(mCallback);
							detailed.setFulfilledAnswers(fulfilledAnswers);
							scoreCardViews.add(detailed);
						}
						

						// The child FragmentManager is usable only while the fragment is added. If
						// it is not added, no adapter is set, but the loading view is still
						// hidden.
						if (isAdded()){
							mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
						        mPager.setAdapter(mPagerAdapter);
					     }
						setActivityVisible(false);
					} else{
						mProgressStatus.setVisibility(View.GONE);
						mBlankSlateView.setVisibility(View.VISIBLE);
					}
					
					
				}
			});
		}
		
		
		
	}
	
	/**
	 * Turns each saved ScorecardBranchAnswer into an AnsweredScorecardQuestion marked clean and
	 * sends it through addAnswer, so the radio and decision de-duplication applies to server data
	 * too. Being clean, these entries are skipped by saveAnswers until they are edited.
	 */
	private void populateAnswers() {
		ArrayList<ScorecardBranchAnswer> scorecardBranchAnswers = (ArrayList<ScorecardBranchAnswer>) scorecardHash.get("scorecardBranchAnswers");
		for (int i = 0; i < scorecardBranchAnswers.size(); i = i + 1){
			ScorecardBranchAnswer scorecardBranchAnswer = scorecardBranchAnswers.get(i);
			ScorecardQuestion tempQuestion = scorecardBranchAnswer.getScorecardQuestion();
			ScorecardAnswer tempAnswer = scorecardBranchAnswer.getScorecardAnswer();
			ScorecardAnswerType tempType = tempAnswer.getAnswerType();
			String tempValue = scorecardBranchAnswer.getValue();
			String tempAnswerId = tempAnswer.getObjectId();
			
			AnsweredScorecardQuestion answeredScorecardQuestion = new AnsweredScorecardQuestion();
			answeredScorecardQuestion.setAnswerType(tempType);
			answeredScorecardQuestion.setScorecardAnswer(tempAnswer);
			answeredScorecardQuestion.setScorecardBranchAnswer(scorecardBranchAnswer);
			answeredScorecardQuestion.setScorecardQuestion(tempQuestion);
			answeredScorecardQuestion.setIsDirty(false);
			answeredScorecardQuestion.setValue(tempValue);
			answeredScorecardQuestion.setIsFlagged(scorecardBranchAnswer.getIsFlagged());

			addAnswer(tempAnswerId, answeredScorecardQuestion);
		}
		
	}
	
	/**
	 * Returns the number of category entries and, as a side effect, appends each entry's
	 * "category" object to scorecardCategories in the same order.
	 */
	private int getCategoryLength(){
		ArrayList<HashMap> scoreCard = (ArrayList<HashMap>) scorecardHash.get("scorecard");
		int length = scoreCard.size();
		for (int i = 0; i < scoreCard.size(); i = i + 1){
			HashMap category = scoreCard.get(i);
			ScorecardCategory tempScorecardCategory = (ScorecardCategory) category.get("category");
			scorecardCategories.add(tempScorecardCategory);
		}
		
		return length;
	}
	
	/**
	 * Records one chosen answer and marks its question answered. A known answer id of type RADIO,
	 * CHECKBOX or DECISION leaves the map as it is. A known id of another type replaces the entry
	 * and marks it dirty. A new id first evicts any RADIO or DECISION answer for the same
	 * question, so such questions keep a single choice.
	 */
	public void addAnswer(String answerId, AnsweredScorecardQuestion answeredScorecardQuestion){
		String questionId =  answeredScorecardQuestion.getScorecardQuestion().getObjectId();
		this.fulfilledQuestions.add(questionId);
		
		// if fulfilled answers contains the answerId,
		// then most like a multi select checkbox has been changed.
		if (this.fulfilledAnswers.containsKey(answerId)){
			ScorecardAnswerType answerType = answeredScorecardQuestion.getScorecardAnswer().getAnswerType();
			String type = answerType.getValue();
			// For these choice types the stored entry, with its dirty flag, is kept and the
			// incoming object is discarded.
			if (type.equals("RADIO") || type.equals("CHECKBOX") || type.equals("DECISION")){
				
			}
			else{
				
				//if its been set, remove it and replace it.
				//this happens when the user uses the call back methods.
				fulfilledAnswers.remove(answerId);
				// Marking it dirty makes the next saveAnswers write this value.
				answeredScorecardQuestion.setIsDirty(true);
				this.fulfilledAnswers.put(answerId, answeredScorecardQuestion);
			}
		}
		else{
			
			// For a new answer id, the loop looks for an entry of the same question whose stored
			// type is RADIO or DECISION; CHECKBOX entries are not matched, so several can coexist.
			Boolean hasFound = false;
			String foundKey = "";
			// if fulfilled answers has this question id, check
			// if the answer is a radio type,
			// then remove and put on top.
			//
			for (Object key : this.fulfilledAnswers.keySet()) { 
				AnsweredScorecardQuestion temp =  this.fulfilledAnswers.get(key);
				ScorecardQuestion tempQuestion = temp.getScorecardQuestion();
				String passedId = answeredScorecardQuestion.getScorecardQuestion().getObjectId();
				if (tempQuestion.getObjectId().equals(passedId)){
					if (temp.getAnswerType().getValue().equals("RADIO")){
						hasFound = true;
						foundKey = (String) key;
					}
					else if (temp.getAnswerType().getValue().equals("DECISION")){
						hasFound = true;
						foundKey = (String) key;
						
					}
				}
			}
				
			//if it's radio and it's been found, then remove it.
			if (hasFound == false){
				// The entry is stored with whatever dirty flag the caller set; e.g.
				// populateAnswers passes false.
				this.fulfilledAnswers.put(answerId, answeredScorecardQuestion);
			}
			else{
				// If several entries matched, only the last key seen in iteration order is removed
				// here.
				this.fulfilledAnswers.remove(foundKey);
				this.fulfilledAnswers.put(answerId, answeredScorecardQuestion);
			}
		}
		

	}
	
	/**
	 * Removes by answer id, then clears the question from fulfilledQuestions only when no
	 * remaining answer refers to it; e.g. unticking one of two checked boxes leaves the question
	 * answered.
	 */
	public void removeAnswer(ScorecardAnswer scorecardAnswer, ScorecardQuestion scorecardQuestion) {
		//remove answer from hash
		
		 this.fulfilledAnswers.remove(scorecardAnswer.getObjectId()); 
		
		 if (fulfilledAnswers.values().stream().noneMatch(a -> a.getScorecardQuestion().getObjectId().equals(scorecardQuestion.getObjectId()))){
			 if (this.fulfilledQuestions.contains(scorecardQuestion.getObjectId())){
				 this.fulfilledQuestions.remove(scorecardQuestion.getObjectId());
			 }
		 }		
	}
	
	public void displaySurveyComplete(){
	}
	
	/**
	 * Applies the flag, comment and code to every stored answer of the question and marks each one
	 * dirty, so a checkbox question with three stored answers has all three updated and saved
	 * again. A question with no stored answer is left unchanged because nothing matches.
	 */
	public void updateFlagForQuestion(boolean isFlagged, ScorecardQuestion scorecardQuestion, int flagCode, String comment) {
		for (Object key : this.fulfilledAnswers.keySet()) { 
			AnsweredScorecardQuestion temp =  this.fulfilledAnswers.get(key);
			if (temp.getScorecardQuestion().getObjectId().equals(scorecardQuestion.getObjectId())){
				this.fulfilledAnswers.get(key).setIsFlagged(isFlagged);
				this.fulfilledAnswers.get(key).setComment(comment);
				this.fulfilledAnswers.get(key).setIsDirty(true);
				this.fulfilledAnswers.get(key).setFlagCode(flagCode);				
			}
		}
		
	}

	/**
	 * Returns true only when every survey question has at least one entry in fulfilledAnswers, and
	 * copies the result into surveyIsComplete. An empty question list counts as incomplete. The
	 * scan checks each question against every answer and stops at the first unanswered question.
	 */
	public boolean checkIfSurveyComplete(){
		//Check if each question is in fulfilledAnswers
		
		if (allScorecardQuestionsForSurvey.size() == 0){
			surveyIsComplete = false;
			return false;
		}
		boolean hasNotFoundAnswerForEachQuestion = false;
		
		for (HashMap map : allScorecardQuestionsForSurvey){
			String currentQuestionId = ((ScorecardQuestion)map.get("question")).getObjectId();
			
			Boolean hasFound = false;
			for (Object key : fulfilledAnswers.keySet()) { 
				AnsweredScorecardQuestion temp =  fulfilledAnswers.get(key);
				ScorecardQuestion tempQuestion = temp.getScorecardQuestion();
				if (tempQuestion.getObjectId().equals(currentQuestionId)){
					hasFound = true;
				}
			}
			
			if(hasFound == false){
				hasNotFoundAnswerForEachQuestion =  true;
				break;
			}
		}
		
		if (!hasNotFoundAnswerForEachQuestion){
			surveyIsComplete = true;
		}else{
			surveyIsComplete = false;
		}
		
		return !hasNotFoundAnswerForEachQuestion;	
	}

	/**
	 * Has three paths. With no instance yet, it fetches or creates one, saves it, then batch-saves
	 * dirty answers. With an instance, it batch-saves dirty answers first and the instance
	 * afterwards. If the scorecard, branch or activity is missing, it reloads them with
	 * getScorecard(false), whose completion calls save on the activity again.
	 */
	public void saveAnswers(){
		
		if (this.saveRunning == false && mScorecard != null && mBranch != null && getActivity() != null){
		
			// Set before any background call, so overlapping save requests are ignored until a
			// batch-save callback, or a failed instance lookup or instance save, clears it.
			this.saveRunning = true;
			// Refreshes surveyIsComplete from the current answers before it is compared with the
			// instance's stored flag.
			checkIfSurveyComplete();
			if (this.scorecardBranchInstance == null){
				Bundle bundle = getActivity().getIntent().getExtras();
				String scorecardId = bundle.getString("scorecardId");
				mBranchId = bundle.getString("branchId");
				Map<String,String> params = new HashMap<String,String>();
				params.put("scorecardId", scorecardId);
				params.put("branchId", mBranchId);
				ParseCloud.callFunctionInBackground("getScorecardBranchInstance", params, new FunctionCallback<Object>() {

					@Override
					public void done(Object response, ParseException e) {
						if (e == null){
							//scorecardBranchInstance id in hashmap key is a string not an object.
							if (((HashMap)response).get("scorecardBranchInstance") instanceof String){
								// Both this string case and the null case below build a new
								// instance for the current user, branch and scorecard.
								scorecardBranchInstance = new ScorecardBranchInstance();
								scorecardBranchInstance.setCreatedBy(ParseUser.getCurrentUser());
								scorecardBranchInstance.setBranch(mBranch);
								scorecardBranchInstance.setScorecard(mScorecard);
							}else if(((HashMap)response).get("scorecardBranchInstance") != null){
								scorecardBranchInstance = (ScorecardBranchInstance) ((HashMap)response).get("scorecardBranchInstance");
							}else{
								scorecardBranchInstance = new ScorecardBranchInstance();
								scorecardBranchInstance.setCreatedBy(ParseUser.getCurrentUser());
								scorecardBranchInstance.setBranch(mBranch);
								scorecardBranchInstance.setScorecard(mScorecard);
							}
							// Completion is stamped only on the change from incomplete to
							// complete, so a later save does not overwrite the date and location
							// recorded first. Going back to incomplete only clears the flag, and a
							// null flag on the instance skips both cases.
							if (scorecardBranchInstance.getIsSurveyComplete() != null && surveyIsComplete != null){
								if (surveyIsComplete == true && scorecardBranchInstance.getIsSurveyComplete() == false) {
									Date date = new Date();
									if (location != null) {
										ParseGeoPoint geoPoint = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
										scorecardBranchInstance.setLocationCompleted(geoPoint);
									}
									
									scorecardBranchInstance.setIsSurveyComplete(true);
									scorecardBranchInstance.setDateComplete(date);
								}
								else if (surveyIsComplete == false) {
									scorecardBranchInstance.setIsSurveyComplete(false);
								}
							}
							// The instance is saved before any answer, so each new answer can
							// refer to a saved instance.
							scorecardBranchInstance.saveInBackground(new SaveCallback() {
								
								@Override
								public void done(ParseException e) {
									if (e == null){
										// Shares the newly saved instance with all pages before
										// the answers are batched.
										setScorecardBranchInstanceForScorecardDetailFragment();
										Collection<?> keys = fulfilledAnswers.keySet();
										ArrayList<Object> savedKeys = new ArrayList<Object>();
										ArrayList<ScorecardBranchAnswer> answersToBeSaved = new ArrayList<ScorecardBranchAnswer>();
										for (Object key : keys) {
											AnsweredScorecardQuestion temp =  fulfilledAnswers.get(key);
											ScorecardQuestion tempQuestion = temp.getScorecardQuestion();
											ScorecardAnswer tempAnswer = temp.getScorecardAnswer();
											String tempValue = temp.getValue();
											Boolean isDirty = temp.getIsDirty();
											
											// Clean entries and entries without a value are
											// skipped; only the others become new
											// ScorecardBranchAnswer objects.
											if (isDirty == false || tempValue == null){
												continue;
											}else{
												ScorecardBranchAnswer newScorecardBranchAnswer = new ScorecardBranchAnswer();
												newScorecardBranchAnswer.setScorecardAnswer(tempAnswer);
												newScorecardBranchAnswer.setScorecardBranchInstance(scorecardBranchInstance);
												newScorecardBranchAnswer.setScorecardQuestion(tempQuestion);
												newScorecardBranchAnswer.setValue(tempValue);
												
												newScorecardBranchAnswer.setIsFlagged(temp.getIsFlagged());
												// Flag details, including the current user as the
												// one who flagged it, are attached only when a
												// comment exists.
												if (temp.getComment() != null){
													newScorecardBranchAnswer.setFlaggedBy(ParseUser.getCurrentUser());
													newScorecardBranchAnswer.setFlaggedComment(temp.getComment());
													newScorecardBranchAnswer.setFlaggedCode(temp.getFlagCode());
												}
												answersToBeSaved.add(newScorecardBranchAnswer);
												savedKeys.add(key);
											}
												
									
										}
										
										
										// Entries are marked clean before the batch is sent; the
										// failure branch in the callback marks the same keys dirty
										// again, so the next save includes them.
										for (Object thisKey : savedKeys){
											fulfilledAnswers.get(thisKey).setIsDirty(false);
										}
										ParseObject.saveAllInBackground(answersToBeSaved, new SaveCallback() {
											
											@Override
											public void done(ParseException e) {
												// The lock is released once the batch finishes,
												// whether it succeeded or not.
												saveRunning = false;
												if (e == null){
													if (autoSigning){
														displaySurveyComplete();
													}else{
														updateSurveyComplete();
													}
												}
												else{
													for (Object thisKey : savedKeys){
														// A key may have been removed by removeAnswer during
														// the save, hence the null check.
														if (fulfilledAnswers.get(thisKey) != null){
															fulfilledAnswers.get(thisKey).setIsDirty(true);
														}
													}
												}
												
											}
										});
									}else{
										//the user may have saved a new score card, but something went wrong
										saveRunning = false;
										// Reached when saving the instance fails; no answers were
										// sent on this path.
										Toast.makeText(mActivity, "Problem saving answers, check your network and try again.", Toast.LENGTH_SHORT).show();
									}
									
								}
							});
						}else{
							// The instance lookup failed, so nothing was saved on this call.
							saveRunning = false;
							showAlertDialog("Unable to save survey. Please try again", mActivity);
						}
					}
				});
			}else if(mScorecard != null && mBranch != null && getActivity() != null){
				// Same dirty-answer collection as the first path, but the instance already exists,
				// so the answers are saved before it.
				Collection<?> keys = fulfilledAnswers.keySet();
				ArrayList<Object> savedKeys = new ArrayList<Object>();
				ArrayList<ScorecardBranchAnswer> answersToBeSaved = new ArrayList<ScorecardBranchAnswer>();
			
				for (Object key : keys) {
					AnsweredScorecardQuestion temp =  fulfilledAnswers.get(key);
					ScorecardQuestion tempQuestion = temp.getScorecardQuestion();
					ScorecardAnswer tempAnswer = temp.getScorecardAnswer();
					String tempValue = temp.getValue();
					
					Boolean isDirty = temp.getIsDirty();
					
					if (isDirty == false || tempValue == null){
					}else{
						ScorecardBranchAnswer newScorecardBranchAnswer = new ScorecardBranchAnswer();
						newScorecardBranchAnswer.setScorecardAnswer(tempAnswer);
						newScorecardBranchAnswer.setScorecardBranchInstance(scorecardBranchInstance);
						newScorecardBranchAnswer.setScorecardQuestion(tempQuestion);
						newScorecardBranchAnswer.setValue(tempValue);
						ParseUser currentUser = ParseUser.getCurrentUser();
						newScorecardBranchAnswer.setIsFlagged(temp.getIsFlagged());
						if (temp.getComment() != null){
							newScorecardBranchAnswer.setFlaggedBy(currentUser);
							newScorecardBranchAnswer.setFlaggedComment(temp.getComment());
							newScorecardBranchAnswer.setFlaggedCode(temp.getFlagCode());
						}
						answersToBeSaved.add(newScorecardBranchAnswer);
						savedKeys.add(key);
					}
				}
				
				for (Object thisKey : savedKeys){
					fulfilledAnswers.get(thisKey).setIsDirty(false);
				}
				ParseObject.saveAllInBackground(answersToBeSaved, new SaveCallback() {
					
					@Override
					public void done(ParseException e) {
						// Here the instance update below runs even when the answer batch has
						// failed.
						saveRunning = false;
						if (e != null){
							for (Object thisKey : savedKeys){
								if (fulfilledAnswers.get(thisKey) != null){
									fulfilledAnswers.get(thisKey).setIsDirty(true);
								}
							}
						}
						// Same one-way completion stamp as the first path; there is no case here
						// that clears the flag.
						if (scorecardBranchInstance.getIsSurveyComplete() != null && surveyIsComplete != null){
							if (surveyIsComplete && !(scorecardBranchInstance.getIsSurveyComplete())) {
								Date date = new Date();
								if (location != null) {
									ParseGeoPoint geoPoint = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
									scorecardBranchInstance.setLocationCompleted(geoPoint);
								}
								
								scorecardBranchInstance.setIsSurveyComplete(true);
								scorecardBranchInstance.setDateComplete(date);
							}
						}
						
						// This callback does not read e, so the follow-up below runs after success
						// or failure.
						scorecardBranchInstance.saveInBackground(new SaveCallback() {
							
							@Override
							public void done(ParseException e) {
								
										// With auto signing the pages receive the instance;
										// otherwise the dashboard's completion state and signature
										// area are refreshed.
										if (autoSigning){
											displaySurveyComplete();
											setScorecardBranchInstanceForScorecardDetailFragment();
										}else{
											updateSurveyComplete();
										}
										
									}
						});
						
						
						
					}
				});
			}
			else{
				if (getActivity() != null){
					Toast.makeText(getActivity(),  "Saving your answers, this may take a while", Toast.LENGTH_LONG).show();
				}
				getScorecard(false);
			}
			
		}
		else{
			// While a save is in progress the call does nothing; otherwise the missing data is
			// reloaded through getScorecard(false), which asks the activity to save once the
			// branch arrives.
			if (this.saveRunning == false){
				if (getActivity() != null){
					Toast.makeText(getActivity(),  "Saving your answers, this may take a while", Toast.LENGTH_LONG).show();
				}
				getScorecard(false);
			}
		}
		
	}
	
	/**
	 * After an instance has been created or updated, every detail page and the dashboard are given
	 * the same instance.
	 */
	private void setScorecardBranchInstanceForScorecardDetailFragment() {
		// Detail pages are matched by exact class and the dashboard by instanceof.
		for (BaseFragment fragment : scoreCardViews) {
			if (fragment.getClass().equals(ScorecardDetailFragment.class)) {
				ScorecardDetailFragment scorecardDetailFragment = (ScorecardDetailFragment) fragment;
				scorecardDetailFragment.setScorecardBranchInstance(scorecardBranchInstance);
			} else if (fragment instanceof ScorecardByCategoryFragment) {
				((ScorecardByCategoryFragment) fragment).setScorecardBranchInstance(scorecardBranchInstance);
			}
		}
	}

	/**
	 * Returns true and jumps to the dashboard when the pager shows a detail page, so the caller
	 * can consume the back press; returns false on the dashboard or before the pager exists.
	 */
	public boolean goBack(){
		boolean isNotOnFirstPage = false;
		
		if (mPager != null){
			
			
			if (mPager.getCurrentItem() > 0){
				mPager.setCurrentItem(0);
				isNotOnFirstPage = true;
			}
			
		}
		
		
		
		return isNotOnFirstPage;
		
	}
	
	private void updateSurveyComplete(){
		// Acts only when surveyIsComplete is already true; the recheck can turn it false, and that
		// value is passed to the dashboard before displaySignature runs.
		if (surveyIsComplete){
			checkIfSurveyComplete();
			ScorecardByCategoryFragment dashboard =   ((ScorecardByCategoryFragment) scoreCardViews.get(0));
			dashboard.setSurveyIsComplete(surveyIsComplete);
			((ScorecardByCategoryFragment) scoreCardViews.get(0)).displaySignature();
		}
	}
	
	/**
	 * Returns the prebuilt page objects from scoreCardViews instead of creating new ones, so each
	 * position maps to the same fragment instance. The count is the dashboard plus one page per
	 * category.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
	        public ScreenSlidePagerAdapter(FragmentManager fm) {
	            super(fm);
	        }

	        @Override
	        public Fragment getItem(int position) {
	            return scoreCardViews.get(position);
	        }

	        @Override
	        public int getCount() {
	            return scoreCardViews.size();
	        }
	}

}
