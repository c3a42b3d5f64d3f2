/*
 * Shows the team ranking: a member list numbered by position, the current user's rank counted up
 * as text, a progress bar filled in proportion to how high that rank is, the score, and the change
 * in ranking. setupInnerViewElements copies the rankings with fresh rank numbers and finds the
 * current Parse user among them, storing that rank in the ranking field. It then starts two
 * Handler-driven Runnables that read ranking and step the bar and the rank text by one unit per
 * message-loop pass.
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

import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListUserRankingAdapter;
import com.telnonix.mobile.android.model.Ranking;
import com.telnonix.mobile.android.ui.CustomLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class TeamRankingCard  extends BaseCard {
	

	private CustomLinearLayout mListView;
	private ProgressBar mProgressBar;
	private ImageView mIncreaseInScoreIcon;
	private ImageView mDecreaseInScoreIcon;
	
	private TextView mRankingText;
	private TextView mScoreText;
	private TextView mChangeInScoreText;
			
    /**
     * Each animation has its own Handler, start time and step counter: track1 counts bar
     * increments and track2 holds the rank number shown next.
     */
    private Handler incrementor1;
    private Handler incrementor2;

    private long mStartTime1;
    private long mStartTime2;

    private int track1=0;
    private int track2=0;
    private int increase=1;

	private List<Ranking> rankings;
	
	/**
	 * Number of bar units to animate, computed as rankings.size() minus ranking.
	 */
	private int progress=0;
	/**
	 * Current user's rank: set through setRanking, then replaced by the rank found in
	 * setupInnerViewElements when the user is in the list.
	 */
	private int ranking=0;
	private double score=0;
	private int changeInRanking = 0;

	public TeamRankingCard(Context context, int innerLayout) {
		super(context, innerLayout);
	}

	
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

	public TeamRankingCard(Context context) {
		
		this(context,  R.layout.card_team_ranking_inner_content);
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

		// The list is cleared and its adapter dropped first, so a repeated setup does not keep
		// rows from the previous binding.
		mListView =  (CustomLinearLayout) parent.findViewById(R.id.custom_list);
        mListView.setListener(mListener);
        mListView.removeAllViews();
        mListView.setAdapter(null);
		
		if (rankings != null) {
			
			// Ranks come from list position, so rankings must already be in ranking order.
			List<Ranking> teamRankings = modifyAndCopyRankingOrder(rankings);
			Ranking userRanking = getUserRanking(teamRankings);
			// If the current user is not in the list, ranking keeps its earlier value.
			if (userRanking != null) {
				ranking = userRanking.getRank().intValue();
			}
			
			ListUserRankingAdapter mAdapter = new ListUserRankingAdapter(super.getContext(),teamRankings);
			mListView.setAdapter(mAdapter);
		}
		
		if (mProgressBar != null && rankings != null) {
			
			mProgressBar.setMax(rankings.size());
			// A higher rank fills more of the bar: 10 rankings with the user at rank 3 gives 7 of
			// a maximum of 10, while a ranking of 0 fills the whole bar.
			progress = rankings.size() - ranking;
			track1 = 0;
			incrementor1 = new Handler();
			
			mStartTime1 = System.currentTimeMillis();
	        incrementor1.removeCallbacks(SmoothIncrementProgressBar);
	        if(track1 != 0){
	        	track1-=increase;
	        }
	        incrementor1.postDelayed(SmoothIncrementProgressBar, 0);
		}
		
		if (mRankingText != null) {
			track2 = 0;
			incrementor2 = new Handler();
			mStartTime2 = System.currentTimeMillis();
	        incrementor2.removeCallbacks(SmoothIncrementText);
	        if(track2 != 0){
	        	track2-=increase;
	        }
	        incrementor2.postDelayed(SmoothIncrementText, 0); 
		}
		
		if (mScoreText != null) {
			mScoreText.setText(score + " points");
			// The condition is true for any score other than exactly 1, so 2.5 shows as 2.50
			// points and 1.0 as 1.00 point; the default locale sets the decimal separator, and the
			// first setText is always replaced.
			if(score > 1 || score < 1){
				mScoreText.setText(String.format("%.2f", score) + " points");
			}
			else{
				mScoreText.setText(String.format("%.2f", score) + " point");
			}
		}
		
		if (mChangeInScoreText != null) {
			mChangeInScoreText.setText(Integer.toString(changeInRanking));
		}
	}
	
	
	/**
	 * Builds new Ranking objects instead of editing the input, numbering them 1, 2, 3 by index and
	 * copying score, user, username, userId and profile photo. Any rank already on the inputs is
	 * ignored.
	 */
	private List<Ranking> modifyAndCopyRankingOrder(List<Ranking> rankings) {


		List<Ranking> teamRankings = new ArrayList<Ranking>();

		for (int i = 0 ; i < rankings.size() ; i++) {
			Ranking ranking = rankings.get(i);
			Ranking newRanking = new Ranking();
			newRanking.setRank(i + 1);
			newRanking.setScore(ranking.getScore());
			newRanking.setUser(ranking.getUser());
			newRanking.setUsername(ranking.getUsername());
			newRanking.setUserId(ranking.getUserId());
			newRanking.setProfilePhoto(ranking.getProfilePhoto());

			teamRankings.add(newRanking);
		}
		
		return teamRankings;
	}
	
	
	/**
	 * Matches each entry's Parse objectId against the current user's objectId. If several entries
	 * match, the last one wins, and null is returned when none does.
	 */
	private  Ranking getUserRanking(List<Ranking> teamRankings){

		Ranking userRanking = null;
		for(Ranking ranking: teamRankings){
			if(ranking.getUser().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())){
				userRanking = ranking;
			}
		}
		return userRanking;
	}
	
	/**
	 * Passed to the custom list, which requires a listener, but row clicks do nothing.
	 */
	private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Adds one bar unit per run until progress units have been added, then stops reposting.
     */
    private Runnable SmoothIncrementProgressBar = new Runnable() {

        @Override
        public void run() {
            long start = mStartTime1;
            long millis = SystemClock.uptimeMillis() - start;
            // Because the test is <, the bar is incremented progress times. start + millis
            // equals the current uptime, so each step is re-posted to run on the next loop pass.
            if(track1 < progress){
	           mProgressBar.incrementProgressBy(1);
	           track1 ++;
	           incrementor1.postAtTime(this, start + millis);
            }
            else{
                incrementor1.removeCallbacks(this);
            }
        }
    };

    private Runnable SmoothIncrementText = new Runnable() {

        @Override
        public void run() {
            long start = mStartTime2;
            long millis = SystemClock.uptimeMillis() - start;
            // The test is <=, so the text counts from 0 through ranking inclusive: ranking 3 shows
            // 0, 1, 2 and 3 over four runs and leaves 3 on screen.
            if(track2 <= ranking){
		           mRankingText.setText(Integer.toString(track2));
		           track2 ++;
		           // Reposted at the current uptime, so each number stays visible for about one
		           // message-loop pass.
		           incrementor2.postAtTime(this, start + millis);
            }
            else{
                incrementor2.removeCallbacks(this);
            }
        }
    };

}
