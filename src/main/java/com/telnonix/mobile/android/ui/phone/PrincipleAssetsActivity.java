package com.telnonix.mobile.android.ui.phone;

import android.support.v4.app.Fragment;

import com.telnonix.mobile.android.ui.PrincipleAssetsFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;

/**
 * Shows the assets (planograms) of one principle; the intent's data is its twoway:principle/<id> URI.
 */
public class PrincipleAssetsActivity extends SimpleSinglePaneActivity implements
        PrincipleAssetsFragment.OnPrincipleAssetsRefreshCompleteListener {

    @Override
    protected Fragment onCreatePane() {
        return new PrincipleAssetsFragment();
    }

    @Override
    public void onComplete() {
    }
}
