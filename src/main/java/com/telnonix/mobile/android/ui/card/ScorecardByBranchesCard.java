/*
 * Fills a scorecard card with its name, supplier thumbnail and a list of branches, and forwards
 * taps on list rows to an OnBranchClickListener with the tapped Branch. The name, thumbnail, id
 * and branches are set through setters before setupInnerViewElements binds them. The branch list
 * is cleared and rebuilt on each bind through a ListScorecardByBranchAdapter that carries the
 * scorecard id. Row views must carry their list position as an Integer tag so a tap can be mapped
 * back to a branch.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.adapter.ListScorecardByBranchAdapter;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.ui.CustomLinearLayout;

import java.util.List;

/**
 * An extension of {@link BaseCard}.
 * It lists the {@link Branch} objects of a scorecard. The layout
 * is formatted with {@link R.layout#scorecard_by_branch_inner_detail}
 *
 */
public class ScorecardByBranchesCard extends BaseCard {
    private String scorecardId;
    private String scorecardName;
    private String thumbnailString;
    protected ImageView mImageView;
    protected TextView mScorecardName;
    private List<Branch> branches;
    protected View mBlankSlateView;
    private OnBranchClickListener branchClickListener;

    /**
     * Maps a tapped row back to its Branch through the view's Integer tag, which must be a valid
     * index into branches. With no listener set, taps are ignored.
     */
    private final View.OnClickListener mListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (branchClickListener != null) {
                int position = (Integer) v.getTag();
                branchClickListener.onClick(v, branches.get(position));
            }
        }
    };

    public void setBranchClickListener(OnBranchClickListener branchClickListener) {
        this.branchClickListener = branchClickListener;
    }

    public interface OnBranchClickListener {
        void onClick(View view,  Branch b);
    }

    public ScorecardByBranchesCard(Context context) {
        this(context, R.layout.scorecard_by_branch_inner_detail);
    }

    public ScorecardByBranchesCard(Context context, int innerLayout) {
        super(context, innerLayout);
    }

    public List<Branch> getBranches() {
        return branches;
    }

    public void setBranches(List<Branch> branches) {
        this.branches = branches;
    }

    public void setScorecardId(String scorecardId) {
        this.scorecardId = scorecardId;
    }

    public void setScorecardName(String scorecardName) {
        this.scorecardName = scorecardName;
    }

    public void setThumbnailString(String thumbnailString) {
        this.thumbnailString = thumbnailString;
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        ListScorecardByBranchAdapter mAdapter;

        // The listener, child views and adapter are reset before rebinding so that a reused view
        // doesn't keep the previous card's rows.
        CustomLinearLayout list = ((CustomLinearLayout) view.findViewById(R.id.scorecards_main_inner_list));
        list.setListener(mListener);
        list.removeAllViews();
        list.setAdapter(null);
        mImageView = (ImageView) parent.findViewById(R.id.principle_image);
        mScorecardName = (TextView) parent.findViewById(R.id.scorecard_name);
        mBlankSlateView = parent.findViewById(R.id.blank_slate_view);

        //set scorecard name
        mScorecardName.setText(scorecardName);


        // A null or empty thumbnail skips loading, and the image view keeps whatever it already
        // shows.
        if (thumbnailString != null && thumbnailString.length() > 0) {
            Picasso.with(getContext())
                    .load(thumbnailString)
                    .resizeDimen(R.dimen.image_branch_size, R.dimen.image_branch_size)
                    .centerInside()
                    .into(mImageView);
        }

        // A null or empty branch list shows the blank slate instead. The blank slate is
        // hidden again when a rebind has branches.
        if (branches != null && branches.size() > 0) {
            mBlankSlateView.setVisibility(View.GONE);
            mAdapter = new ListScorecardByBranchAdapter(super.getContext(), branches);
            // Carries whatever setScorecardId stored, which is null if the setter was never
            // called.
            mAdapter.setScorecardId(scorecardId);
            list.setAdapter(mAdapter);
        } else {
            mBlankSlateView.setVisibility(View.VISIBLE);
        }
    }
}
