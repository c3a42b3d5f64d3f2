package com.telnonix.mobile.android.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.ui.TicketTypeFragment;

/**
 * Ticket type picker for the new ticket form: returns the chosen category's id as the result's
 * data, with its name and action value as extras.
 */
public class TicketTypeActivity extends SimpleSinglePaneActivity implements TicketTypeFragment.OnTicketTypeFragmentListener {

    static final String EXTRA_NAME = "categoryName";
    static final String EXTRA_ACTION = "categoryAction";

    @Override
    protected Fragment onCreatePane() {
        return new TicketTypeFragment();
    }

    @Override
    public void ticketClick(String categoryId, String categoryName, String categoryAction) {
        Intent result = new Intent();
        result.setData(Uri.parse(categoryId));
        result.putExtra(EXTRA_NAME, categoryName);
        result.putExtra(EXTRA_ACTION, categoryAction);
        setResult(RESULT_OK, result);
        finish();
    }
}
