/*
 * Shows one ticket request by returning TicketRequestInformationFragment as its single pane, and
 * declares that fragment's listener interface without adding other members.
 */
package com.telnonix.mobile.android.ui.phone;

import android.support.v4.app.Fragment;

import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.ui.TicketRequestInformationFragment;

/**
 * One ticket request (data twoway:callToAction/<id>).
 */
public class TicketRequestInformationActivity extends SimpleSinglePaneActivity
        implements TicketRequestInformationFragment.TicketRequestInformationFragmentListener {

    @Override
    protected Fragment onCreatePane() {
        return new TicketRequestInformationFragment();
    }
}
