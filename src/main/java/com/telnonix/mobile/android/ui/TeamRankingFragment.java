/*
 * Shows how the members of the current user's team rank this month. refresh loads the teams and
 * picks out the member ids of the user's team, then getTeamRankings asks the cloud function for
 * everyone's month-to-date ranking. It keeps only those ids, in the returned order. The kept rows
 * and the user's own score fill a TeamRankingCard, while no team, a failed call or no matching
 * rows show the blank slate instead. updateViewVisibility switches among the progress view, the
 * blank slate and the card's scroll view.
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
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Ranking;
import com.telnonix.mobile.android.model.Team;
import com.telnonix.mobile.android.model.UserInformation;
import com.telnonix.mobile.android.ui.card.TeamRankingCard;
import com.telnonix.mobile.android.util.LogUtils;

import org.joda.time.DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import it.gmariotti.cardslib.library.view.CardViewNative;

/**
 * The "Team" tab of the rankings: this month's rankings (as on the "Overall" tab) of the members
 * of the current user's team, in the server's order, shown in a TeamRankingCard.
 */
public class TeamRankingFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(TeamRankingFragment.class);

    private View mProgressView;
    private ScrollView mScrollView;
    private CardViewNative mCardView;

    @Override
    public int getTitleResourceId() {
        return R.string.title_personal_ranking_fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_ranking, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProgressView = getView().findViewById(R.id.progress_status);
        mScrollView = (ScrollView) getView().findViewById(R.id.card_scrollview);
        mCardView = (CardViewNative) getView().findViewById(R.id.card_view);
        // Runs here, after the views it fills have been found.
        refresh();
    }

    public void refresh() {
        Team.findInBackground(new FindCallback<Team>() {
            @Override
            public void done(List<Team> teams, ParseException e) {
                // The error is not read here: teamMemberIds treats null teams as no team, and an
                // empty set shows the blank slate.
                Set<String> memberIds = teamMemberIds(teams);
                if (memberIds.isEmpty()) {
                    updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                } else {
                    getTeamRankings(memberIds);
                }
            }
        });
    }

    /**
     * The user ids of the first team the current user belongs to, as a member or as its leader.
     */
    private Set<String> teamMemberIds(List<Team> teams) {
        Set<String> ids = new HashSet<>();
        if (teams == null) {
            return ids;
        }
        // Used to pick the team; a signed-in user is needed here.
        String me = ParseUser.getCurrentUser().getObjectId();
        for (Team team : teams) {
            // Each team's members plus its leader; the ids of their linked users are collected,
            // and members without a user are skipped.
            List<UserInformation> members = new ArrayList<>();
            if (team.getUserInformations() != null) {
                members.addAll(team.getUserInformations());
            }
            if (team.getLeader() != null) {
                members.add(team.getLeader());
            }
            for (UserInformation member : members) {
                if (member.getUser() != null) {
                    ids.add(member.getUser().getObjectId());
                }
            }
            // The first team that contains the current user wins; otherwise the ids are cleared
            // before the next team. Example: teams T1 {a, b} and T2 {me, c} with leader d give
            // {me, c, d}. If no team contains the user, the set ends empty.
            if (ids.contains(me)) {
                return ids;
            }
            ids.clear();
        }
        return ids;
    }

    private void getTeamRankings(final Set<String> memberIds) {
        // Month to date: startDate is day 1 of the current month and endDate today, both at
        // midnight in the device's time zone. Both are formatted with Locale.US, so the digits
        // stay ASCII whatever the device language.
        String pattern = "yyyy-MM-dd";
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("selectedRegion", "all");
        params.put("startDate", new SimpleDateFormat(pattern, Locale.US).format(new DateTime().withDayOfMonth(1).toDateMidnight().toDate()));
        params.put("endDate", new SimpleDateFormat(pattern, Locale.US).format(new DateTime().toDateMidnight().toDate()));
        ParseCloud.callFunctionInBackground("GetRankForDateForApp", params,
                new FunctionCallback<ArrayList<HashMap>>() {
                    public void done(ArrayList<HashMap> objects, ParseException e) {
                        // A detached fragment has no activity to build the card with, so it also
                        // falls back to the blank slate.
                        if (e != null || getActivity() == null) {
                            if (e != null) {
                                LogUtils.LOGD(TAG, e.getLocalizedMessage());
                            }
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            return;
                        }
                        String currentUserId = ParseUser.getCurrentUser().getObjectId();
                        double myScore = 0;
                        List<Ranking> teamRankings = new ArrayList<>();
                        for (HashMap object : objects) {
                            String userId = (String) object.get("userId");
                            // Rows of users outside the team are dropped; the server's order and
                            // its rank values are kept as they are.
                            if (!memberIds.contains(userId)) {
                                continue;
                            }
                            Ranking ranking = new Ranking();
                            // rank and score are read as Number, so either integer or decimal
                            // values from the response fit.
                            ranking.setRank((Number) object.get("rank"));
                            ranking.setScore((Number) object.get("score"));
                            // A pointer that holds only the id; nothing is fetched.
                            ranking.setUser(ParseObject.createWithoutData(ParseUser.class, userId));
                            ranking.setUserId(userId);
                            ranking.setUsername((String) object.get("user"));
                            ranking.setProfilePhoto((String) object.get("profilePhoto"));
                            teamRankings.add(ranking);
                            if (userId.equals(currentUserId)) {
                                // myScore stays 0 when the current user has no row.
                                myScore = ranking.getScore().doubleValue();
                            }
                        }
                        if (teamRankings.isEmpty()) {
                            updateViewVisibility(View.GONE, View.VISIBLE, View.GONE);
                            return;
                        }
                        TeamRankingCard card = new TeamRankingCard(getActivity());
                        card.setRankings(teamRankings);
                        card.setScore(myScore);
                        // No earlier ranking is loaded here, so the change is shown as 0.
                        card.setChangeInRanking(0);
                        mCardView.setCard(card);
                        updateViewVisibility(View.GONE, View.GONE, View.VISIBLE);
                    }
                });
    }

    /**
     * Visibility values for, in order, the progress view, the blank slate and the card's scroll
     * view.
     */
    private void updateViewVisibility(int progress, int blankSlate, int list) {
        mProgressView.setVisibility(progress);
        mBlankSlateView.setVisibility(blankSlate);
        mScrollView.setVisibility(list);
    }
}
