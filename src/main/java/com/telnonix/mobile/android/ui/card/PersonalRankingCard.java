/*
 * Shows the user's place in a ranking: a list with one adapter row per Ranking, a progress bar
 * that fills one step per Handler message, a ranking number that counts up from zero, the score to
 * two decimals and the change value. Callers must set rankings, ranking, score and changeInRanking
 * before setupInnerViewElements runs, because that method reads them once. The two Runnables share
 * the track1 and track2 counters with setupInnerViewElements, which resets both to zero before it
 * posts each animation.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListUserRankingAdapter;
import com.telnonix.mobile.android.model.Ranking;
import com.telnonix.mobile.android.ui.CustomLinearLayout;

import java.util.List;

public class PersonalRankingCard extends BaseCard {
	
	private ProgressBar mProgressBar;
	private TextView mRankingText;
	private TextView mScoreText;
	private TextView mChangeInScoreText;
	private ImageView mIncreaseInScoreIcon;
	private ImageView mDecreaseInScoreIcon;
	private CustomLinearLayout mListView;
	
	/**
	 * Steps the bar has advanced so far in the current animation; it is compared against progress.
	 */
	private int track1 = 0;
	/**
	 * Next number the ranking text will show; it runs from 0 up to ranking.
	 */
	private int track2=0;
	private int increase = 1;
	/**
	 * Target step count for the bar, set to rankings.size() minus ranking; for example, 10
	 * rankings and ranking 3 give 7 steps.
	 */
	private int progress = 0;
	private int ranking = 0;
	private double score = 0;
	private int changeInRanking = 0;
	private List<Ranking> rankings;
	
	public int getRanking() {
		return ranking;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}


	public int getChangeInRanking() {
		return changeInRanking;
	}

	public void setChangeInRanking(int changeInRanking) {
		this.changeInRanking = changeInRanking;
	}
	
	public List<Ranking> getRankings() {
		return rankings;
	}
	

	public void setRankings(List<Ranking> rankings) {
		this.rankings = rankings;
	}
	
	private long mStartTime1;
	private long mStartTime2;
	
	private Handler incrementor1;
	private Handler incrementor2;

	
	/**
	 * Each run advances the bar by one and reposts itself, so the bar reaches progress steps
	 * because the test is exclusive of progress.
	 */
	private Runnable SmoothIncrementProgressBar = new Runnable() {

		@Override
		public void run() 
		{
			// start plus (uptime minus start) is just the current uptime, so each step is posted
			// to run as soon as the queue allows rather than after a fixed delay.
			long start = mStartTime1;
			long millis = SystemClock.uptimeMillis() - start;

			// When progress is zero or negative (ranking at or above the list size), the first run
			// stops at once and the bar does not move.
			if(track1 < progress)
			{
				mProgressBar.incrementProgressBy(1);
				track1++;
					incrementor1.postAtTime(this, start+millis);		

			}

			else
				incrementor1.removeCallbacks(this);		
		}
	};
	
	private Runnable SmoothIncrementText = new Runnable() {

		@Override
		public void run() 
		{
			long start = mStartTime2;
			long millis = SystemClock.uptimeMillis() - start;

			// The test is inclusive, so ranking 3 shows 0, 1, 2 and 3 over four runs, and a fifth
			// run finds 4 and stops.
			if(track2 <= ranking)
			{
				mRankingText.setText(Integer.toString(track2));
				track2++;
					incrementor2.postAtTime(this, start+millis);		

			}

			else
				incrementor2.removeCallbacks(this);		
		}
	};

	

	public PersonalRankingCard(Context context) {
		this(context, R.layout.card_personal_ranking_inner_content);
	}

	public PersonalRankingCard(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		super.setupInnerViewElements(parent, view);

		mProgressBar = (ProgressBar) parent.findViewById(R.id.progress_bar);
		mRankingText = (TextView) parent.findViewById(R.id.ranking_text);
		mScoreText = (TextView) parent.findViewById(R.id.score_text);
		mChangeInScoreText = (TextView) parent.findViewById(R.id.change_in_score_text);
		mIncreaseInScoreIcon = (ImageView) parent.findViewById(R.id.increase_in_score_icon);
		mDecreaseInScoreIcon = (ImageView) parent.findViewById(R.id.decrease_in_score_icon);
		mListView = (CustomLinearLayout) parent.findViewById(R.id.custom_list);
		// The listener's onClick body is empty, so clicks on this list do nothing here.
		mListView.setListener(mListener);
		// Clears rows and the adapter left from an earlier binding before the new adapter is
		// attached.
		mListView.removeAllViews();
		mListView.setAdapter(null);
		
		//Setup the adapter with data needed.
		if (rankings != null) {
			ListUserRankingAdapter mAdapter = new ListUserRankingAdapter(super.getContext(), rankings);
			mListView.setAdapter(mAdapter);
		}
		
		if (mProgressBar != null && rankings != null)
		{
			// With the max at the list size, the bar ends at (size - ranking) / size, so 10
			// rankings and ranking 3 fill 7 of 10.
			mProgressBar.setMax(rankings.size());
			progress = rankings.size() - ranking;
			track1 = 0;
			// Handler() binds to the calling thread's Looper, so both animations run on the thread
			// that calls this method, after it returns.
			incrementor1 = new Handler();
			mStartTime1 = System.currentTimeMillis();
			incrementor1.removeCallbacks(SmoothIncrementProgressBar);
			if(track1 != 0){
				track1 -= increase;
			}
			incrementor1.postDelayed(SmoothIncrementProgressBar, 0);
		}

		if (mRankingText != null)
		{
			
			track2 = 0;
			incrementor2 = new Handler();
			mStartTime2 = System.currentTimeMillis();
			incrementor2.removeCallbacks(SmoothIncrementText);
			if(track2 != 0){
				track2 -= increase;
			}
			incrementor2.postDelayed(SmoothIncrementText, 0);
		}
		
		if (mScoreText != null) {
			mScoreText.setText(score + " points");
			// This test is true for any score other than exactly 1: 1 gives "1.00 point" and 2.5
			// gives "2.50 points".
			if (score > 1 || score < 1) {
				mScoreText.setText(String.format("%.2f", score) + " points");
			} else {
				mScoreText.setText(String.format("%.2f", score) + " point");			
			}
				
		}
		
		if (mChangeInScoreText != null) {
			// The change is shown as a bare integer with no sign added for positive values.
			mChangeInScoreText.setText(Integer.toString(changeInRanking));
		}
		
		
		
	}
	
	private final View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

}
