package com.telnonix.mobile.android.ui;

import android.support.v4.app.Fragment;

/**
 * Shows one application: the pane gets the id MainActivity sends as extra "ApplicationId".
 */
public class ApplicationDetailActivity extends SimpleSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        ApplicationDetailFragment fragment = new ApplicationDetailFragment();
        fragment.setApplicationId(getIntent().getStringExtra("ApplicationId"));
        return fragment;
    }
}
