/*
 * Shows a ScorecardCategory's name on a card. The scorecard field is only stored and returned
 * through its accessors. setScorecardCategory must be called before setupInnerViewElements,
 * because binding reads the category directly.
 */
package com.telnonix.mobile.android.ui.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Scorecard;
import com.telnonix.mobile.android.model.ScorecardCategory;

/**
 * An extension of {@link BaseCard}.
 * It defines the fields according to the
 * {@link com.telnonix.mobile.android.model.ScorecardCategory} object. The layout
 * is formatted with {@link com.telnonix.mobile.android.R.layout#scorecard_by_category_card_inner_content}
 *
 */
public class ScorecardByCategoryCard extends BaseCard {
    protected TextView mScorecardCategoryName;
    protected ImageView mArrowImage;
    private Scorecard mScorecard;
    private ScorecardCategory mScorecardCategory;

    public Scorecard getScorecard() {
        return mScorecard;
    }

    public void setScorecard(Scorecard mNewScorecard) {
        this.mScorecard = mNewScorecard;
    }

    public ScorecardCategory getScorecardCategory() {
        return mScorecardCategory;
    }

    public void setScorecardCategory(ScorecardCategory mNewScorecardCategory) {
        this.mScorecardCategory = mNewScorecardCategory;
    }

    public ScorecardByCategoryCard(Context context) {
        this(context, R.layout.scorecard_by_category_card_inner_content);
    }

    public ScorecardByCategoryCard(Context context, int innerLayout) {
        super(context, innerLayout);
        init();
    }


    /**
     * Hook called from the constructor; it does nothing here.
     */
    private void init() {

    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {

        // The name view is found in the inner view rather than in parent.
        mScorecardCategoryName = (TextView) view.findViewById(R.id.scorecard_category_name);

        // A null name leaves the text the layout gives it.
        if (mScorecardCategory.getName() != null) {
            mScorecardCategoryName.setText(mScorecardCategory.getName());
        }
    }
}
