package com.telnonix.mobile.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.parse.ParseObject;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;

/**
 * Hosts a single SurveysStoreFragment as its one pane, for the branch given as the intent data
 * (twoway:branch/<id>); the store page's survey shortcut starts it.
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
        // The branch comes as the intent data, twoway:branch/<id>.
        mBranch = ParseObject.createWithoutData(Branch.class, Branch.getBranchId(getIntent().getData()));
        fragment.setBranch(mBranch);
        return fragment;
    }
}
