package com.telnonix.mobile.android.ui.phone;

import android.support.v4.app.Fragment;

import com.telnonix.mobile.android.ui.PromotionsByStoreFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;

/**
 * The stores of one promotion (data twoway:promotion/<id>) with the feedback state of each.
 */
public class PromotionByStoreActivity extends SimpleSinglePaneActivity {

    @Override
    protected Fragment onCreatePane() {
        return new PromotionsByStoreFragment();
    }
}
