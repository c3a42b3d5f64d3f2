/*
 * Shows the signed-in user's ranking for the current month as one card, together with the list of
 * all users' rankings. After the views are looked up in onActivityCreated, refresh calls a cloud
 * function with the first day of the month and today as "yyyy-MM-dd" strings. The callback turns
 * each returned map into a Ranking, picks out the current user's entry, and passes the result to
 * initCard. Every result path goes through updateViewVisibility, which switches between a progress
 * view, a blank slate and the card's scroll view. getOldRankings chains three local lookups to
 * build the same card, together with a rank change computed from two stored rankings.
 */
package com.telnonix.mobile.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Ranking;
import com.telnonix.mobile.android.ui.card.PersonalRankingCard;
import com.telnonix.mobile.android.util.LogUtils;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * The Ranking Fragment (List)
 */
public class PersonalRankingFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(PersonalRankingFragment.class);
    /**
     * Receives a new card from initCard on every result, replacing whatever card was shown before.
     */
    private CardViewNative mCardView;

    /**
     * These three views are shown or hidden together by updateViewVisibility; they stay null until
     * onActivityCreated runs.
     */
    private View mProgressView;
    private View mBlankSlateView;
    private ScrollView mScrollView;
    
    @Override
    public int getTitleResourceId() {
        return R.string.title_personal_ranking_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_ranking, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The views are looked up here because getView() only returns the inflated layout once
        // onCreateView has run; the cloud callback uses these fields.
        mProgressView = getView().findViewById(R.id.progress_status);
        mBlankSlateView = getView().findViewById(R.id.blank_slate_view);
        mScrollView = (ScrollView) getView().findViewById(R.id.card_scrollview);

        mCardView = (CardViewNative) getView().findViewById(R.id.card_view);
        
        // Runs after the lookups because the callback started by refresh writes to all four view
        // fields.
        refresh();
    }

    /**
     * Builds a new card on each call. A null ranking leaves the card empty, and a null rank or
     * score is skipped so the card keeps its own value for that field.
     */
    private void initCard(Ranking ranking, List<Ranking> userRankings, int changeInRanking) {

        final PersonalRankingCard card = new PersonalRankingCard(getActivity());

        if (ranking != null) {
            if (ranking.getRank() != null) {
                card.setRanking(ranking.getRank().intValue());
            }
            if (ranking.getScore() != null) {
                card.setScore(ranking.getScore().doubleValue());
            }
            if (userRankings != null) {
                card.setRankings(userRankings);
            }
            // The change is set even when it is zero, so every non-null ranking gives the card an
            // explicit value.
            card.setChangeInRanking(changeInRanking);
        }

        mCardView.setCard(card);
    }

    /**
     * Requests the current rankings from the server and shows them as a card
     */
    public void refresh() {
        final String pinName = "personalRanking" + ParseUser.getCurrentUser().getObjectId();

        // The network query is the only path taken here.
        getNewRankings();
    }
    
    /**
     * Calls the cloud function for this month's rankings and builds the card from the result
     */
    private void getNewRankings() {
        // Moves the current local date to day 1 at midnight: a run on day 17 of a month gives day
        // 1 of that month at 00:00.
        Date startOfMonth = new DateTime().withDayOfMonth(1).toDateMidnight().toDate();
        Date today = new DateTime().toDateMidnight().toDate();
        
        String pattern = "yyyy-MM-dd";
        // Locale.US keeps the formatted digits in ASCII whatever the device's locale is, so the
        // server gets a stable date string.
        SimpleDateFormat startOfMonthDateFormat = new SimpleDateFormat(pattern, Locale.US);
        String startOfMonthFormattedDate = startOfMonthDateFormat.format(startOfMonth);
        SimpleDateFormat todayDateFormat = new SimpleDateFormat(pattern, Locale.US);
        String todayFormattedDate = todayDateFormat.format(today);
        
        // The range runs from the first of the month to today, across all regions.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("selectedRegion", "all");
        params.put("startDate", startOfMonthFormattedDate);
        params.put("endDate", todayFormattedDate);
        ParseCloud.callFunctionInBackground("GetRankForDateForApp", params,
                new FunctionCallback<ArrayList<HashMap>>() {

                    // The server returns untyped maps, so the raw HashMap type is needed for the
                    // loop below.
                    @SuppressWarnings("rawtypes")
                    public void done(ArrayList<HashMap> objects, ParseException e) {
                        // If the fragment was detached while the call was running, all view and
                        // card work is skipped.
                        if (!isAdded()) {
                            return;
                        }
                        if (e == null) {
                            
                            ArrayList<Ranking> userRankings = new ArrayList<Ranking>();
                            // Starts at rank 0 and score 0, so if the current user is missing from
                            // the results the card shows zeros rather than nothing.
                            Ranking myRanking = new Ranking();
                            myRanking.setScore(0);
                            myRanking.setRank(0);
                            
                            if (objects.size() > 0) {
                                for (HashMap object : objects) {
                                    
                                    // Each map must hold a String userId, because it is compared
                                    // with equals below; rank and score must be Numbers, or the
                                    // casts throw.
                                    String userId = (String) object.get("userId");
                                    String user = (String) object.get("user");
                                    String profilePhoto = null;
                                    if (object.containsKey("profilePhoto")) {
                                        profilePhoto = (String) object.get("profilePhoto");
                                    }
                                    Number rank = (Number) object.get("rank");
                                    Number score = (Number) object.get("score");
                                    
                                    Ranking ranking = new Ranking();
                                    ranking.setRank(rank);
                                    ranking.setScore(score);
                                    ranking.setUsername(user);
                                    ranking.setUserId(userId);
                                    if (profilePhoto != null) {
                                        ranking.setProfilePhoto(profilePhoto);
                                    }
                                    userRankings.add(ranking);
                                    
                                    String currentUserId = ParseUser.getCurrentUser().getObjectId();
                                    // A null current id matches no entry. If several entries share
                                    // the user's id, the last one found overwrites myRanking.
                                    if (currentUserId != null && userId.equals(currentUserId)) {
                                        
                                        myRanking.setRank(rank);
                                        myRanking.setScore(score);
                                        myRanking.setUsername(user);
                                        myRanking.setUserId(userId);
                                        if (profilePhoto != null) {
                                            myRanking.setProfilePhoto(profilePhoto);
                                        }
                                        
                                    }
                                
                                }
                                
                                // Hides the progress and blank-slate views and shows the scroll
                                // view that holds the card.
                                updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                                
                                // On this path the card always receives a change of zero.
                                int changeInRanking = 0;
                                initCard(myRanking, userRankings, changeInRanking);
                                
                            } else {
                                // An empty result shows the blank slate and clears the card.
                                updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                                initCard(null, null, 0);
                            }
                        } else {
                            // On a failed call the message is logged, and the view ends up in the
                            // same state as for an empty result.
                            LogUtils.LOGD(TAG, e.getLocalizedMessage());
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            initCard(null, null, 0);
                        }
                    }
                });
    }
    
    /**
     * This will get the last local version of the data, show it as a card, then will get the new
     * version of the data and update the card again
     * 
     * @param pinName The name of the pin to use to get content from
     */
    private void getOldRankings(final String pinName) {
        
        // Three lookups run in sequence, each one starting inside the previous one's callback:
        // first two stored rankings for the rank change, then the ranking list, then the current
        // user's own ranking from the named pin.
        ParseQuery<Ranking> query = Ranking.createQueryYesterdayRankings(getActivity());
        Ranking.findInBackground(new FindCallback<Ranking>() {
            public void done(final List<Ranking> yesterday, ParseException e) {
                if (e != null) {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                }
                
                int changeInRanking = 0;
                if (yesterday != null) {
                    // A change is computed only when exactly two rankings come back and both have
                    // a rank. For example, ranks 7 and 4 give a change of 3, and equal ranks give
                    // 0.
                    if (yesterday.size() == 2) {
                        Ranking yesterdaysRanking1 = yesterday.get(0);
                        Ranking yesterdaysRanking2 = yesterday.get(1);
                        if (yesterdaysRanking1.getRank() != null && yesterdaysRanking2.getRank() != null) {
                            int yesterdaysRanking1Rank = yesterdaysRanking1.getRank().intValue();
                            int yesterdaysRanking2Rank = yesterdaysRanking2.getRank().intValue();
                            if (yesterdaysRanking1Rank == yesterdaysRanking2Rank) {
                                changeInRanking = 0;
                            } else {
                                changeInRanking = yesterdaysRanking1Rank - yesterdaysRanking2Rank;
                            }
                        }
                    }
                }
                // Copied into a final local so the nested anonymous callbacks can capture it.
                final int mChangeInRanking = changeInRanking;

                Ranking.findInBackground(new FindCallback<Ranking>() {
                    public void done(List<Ranking> rankings, ParseException e) {
                        if (e != null) {
                            LogUtils.LOGD(TAG, e.getLocalizedMessage());
                        }

                        // The first object under the pin, queried for the current user, is taken
                        // as that user's ranking; the list from the enclosing lookup becomes the
                        // card's rankings.
                        Ranking.findInBackground(getActivity(), pinName, new FindCallback<Ranking>() {
                            public void done(List<Ranking> objects, ParseException e) {
                                
                                // Shows the card area first; the empty branch below switches it
                                // back to the blank slate.
                                updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                                
                                if (e != null) {
                                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                                }
                                if (objects != null && objects.size() > 0) {
                                    Ranking currentUserRanking = objects.get(0);
                                    // Attachment is checked only here; the empty branch touches
                                    // views without checking it.
                                    if (currentUserRanking != null && isAdded()) {
                                        // TODO: handle current user having garbage rank (0 or blank) with no
                                        // score
                                        initCard(currentUserRanking, rankings, mChangeInRanking);
                                    }
                                } else {
                                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                                    initCard(null, null, 0);
                                }
                            }
                        }, ParseUser.getCurrentUser());
                    }
                }, getActivity());
            }
        }, query);
    }

    /**
     * Manage visibility for various views within the ranking view
     * @param progressStatusViewVisibility
     * @param blankSlateViewVisibility
     * @param listViewVisibility
     */
    protected void updateViewVisibility(int progressStatusViewVisibility, int blankSlateViewVisibility,
            int listViewVisibility) {

        // Arguments map in order to the progress view, the blank slate and the scroll view.
        mProgressView.setVisibility(progressStatusViewVisibility);
        mBlankSlateView.setVisibility(blankSlateViewVisibility);
        mScrollView.setVisibility(listViewVisibility);

    }

}
