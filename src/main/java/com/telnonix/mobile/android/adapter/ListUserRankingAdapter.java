/*
 * Shows leaderboard rows: a profile photo loaded with Picasso, "rank username" text, and the score
 * to two decimal places. Ranks 1 to 10 are coloured, and the current user's row gets its own
 * colour over any rank colour. Each text view keeps its original colours in a view tag the first
 * time it is bound, so a recycled row can go back to them.
 */
package com.telnonix.mobile.android.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Ranking;
import com.telnonix.mobile.android.util.LogUtils;

import java.util.List;

public class ListUserRankingAdapter extends ArrayAdapter<Ranking> {

    private static final String TAG = LogUtils.makeLogTag(ListUserRankingAdapter.class);
    /**
     * Used only to find the last row, whose divider is hidden.
     */
    private List<Ranking> mObjects;

    public ListUserRankingAdapter(Context context, List<Ranking> objects) {
        super(context, 0, objects);
        this.mObjects = objects;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        View view = convertView;
        Ranking ranking = getItem(position);

        Number userRank = ranking.getRank();
        Number userScore = ranking.getScore();

        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {
            LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.list_item_user, parent, false);
        }
        // Lookup view for data population
        final ImageView profileImage = (ImageView) view.findViewById(R.id.image_view);
        final TextView usernameText = (TextView) view.findViewById(R.id.text1);
        final TextView scoreText = (TextView) view.findViewById(R.id.text2);
        final View bottomLine = view.findViewById(R.id.bottom_line);

        String username = ranking.getUsername();

        if (username != null) {

            String profilePhoto = ranking.getProfilePhoto();

            // Load profile photo
            if (profileImage != null && profilePhoto != null && profilePhoto.length() > 0) {

                // Shows the empty-person image while loading and also when the load fails.
                Picasso.with(getContext())
                        .load(profilePhoto)
                        .resizeDimen(R.dimen.image_profile_size, R.dimen.image_profile_size)
                        .centerInside()
                        .placeholder(R.drawable.person_image_empty)
                        .error(R.drawable.person_image_empty)
                        .into(profileImage);
            } else if (profileImage != null) {
                // Cancels any load still running into this recycled view, so an earlier user's
                // photo cannot replace the empty image.
                Picasso.with(getContext()).cancelRequest(profileImage);
                profileImage.setImageResource(R.drawable.person_image_empty);
            }

            if (usernameText != null && scoreText != null) {

                // Example: rank 3 with username "sam" shows "3 sam". A null rank shows only "0",
                // without the name.
                usernameText.setText(userRank == null ? "0" : (userRank.intValue() + " " + username));

                // Ranks 1 to 10 get the high color; other ranks get the layout's default color.
                if (usernameText.getTag(R.id.text1) == null) {
                    usernameText.setTag(R.id.text1, usernameText.getTextColors());
                    scoreText.setTag(R.id.text2, scoreText.getTextColors());
                }
                if (userRank != null && userRank.intValue() >= 1 && userRank.intValue() <= 10) {

                    usernameText.setTextColor(getContext().getResources().getColor(R.color.feedback_high));
                    scoreText.setTextColor(getContext().getResources().getColor(R.color.feedback_high));
                } else {
                    usernameText.setTextColor((ColorStateList) usernameText.getTag(R.id.text1));
                    scoreText.setTextColor((ColorStateList) scoreText.getTag(R.id.text2));
                }

                // Runs after the rank colouring, so the current user's colour wins even for a
                // top-ten rank. A current user must be logged in here.
                if (ParseUser.getCurrentUser().getObjectId().equals(ranking.getUserId())) {
                    usernameText.setTextColor(ContextCompat.getColor(getContext(), R.color.notification_name_title));
                    scoreText.setTextColor(ContextCompat.getColor(getContext(), R.color.notification_name_title));
                }

                // Two decimals, e.g. 12.345 shows "12.35". A null score shows "0".
                scoreText.setText(userScore == null ? "0" : String.format("%.2f", userScore.doubleValue()));
            }
        }

        // Only the last position hides its divider, and every other row restores it on reuse.
        if (position == mObjects.size() - 1) {
            bottomLine.setVisibility(View.GONE);
        } else {
            bottomLine.setVisibility(View.VISIBLE);
        }

        // Return the completed view to render on screen
        return view;
    }
}
