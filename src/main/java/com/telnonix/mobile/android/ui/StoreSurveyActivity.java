package com.telnonix.mobile.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;

/**
 * Hosts a single SurveysStoreFragment as its one pane.
 */
public class StoreSurveyActivity extends SimpleSinglePaneActivity {

    private Branch mBranch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_survey);
    }

    @Override
    protected Fragment onCreatePane() {
        SurveysStoreFragment fragment = new SurveysStoreFragment();
        // mBranch is never assigned in this class, so the fragment receives null unless it is set
        // elsewhere first.
        fragment.setBranch(mBranch);
        return fragment;
    }
}
