package com.telnonix.mobile.android.ui.phone;

import android.support.v4.app.Fragment;

import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.ui.iSpyDetailFragment;

/**
 * Shows one iSpy report; the intent's data is its twoway:ispy/<id> URI.
 */
public class iSpyDetailActivity extends SimpleSinglePaneActivity implements iSpyDetailFragment.OnISpyDetailFragmentListener {

    @Override
    protected Fragment onCreatePane() {
        return new iSpyDetailFragment();
    }
}
