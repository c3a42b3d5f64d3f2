package com.telnonix.mobile.android.ui.phone;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Checkin;
import com.telnonix.mobile.android.model.Checkout;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.ui.StoreSurveyActivity;
import com.telnonix.mobile.android.ui.StoresByPromotionFragment;

/**
 * A store (data twoway:branch/<id>) with its open promotions, check-in / check-out and surveys.
 */
public class StoresByPromotionActivity extends SimpleSinglePaneActivity
        implements StoresByPromotionFragment.OnStoresByPromotionClickListener {

    @Override
    protected Fragment onCreatePane() {
        return new StoresByPromotionFragment();
    }

    /**
     * The button offers check-out while the user is checked in (its text says so), check-in
     * otherwise; the record is saved and the button switched to the other action.
     */
    @Override
    public void onCheckInClick(final View view, Branch branch) {
        final StoresByPromotionFragment fragment = (StoresByPromotionFragment) getFragment();
        final boolean checkOut = getString(R.string.action_check_out).equals(((TextView) view).getText().toString());
        view.setEnabled(false);
        SaveCallback callback = new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    view.setEnabled(true);
                    showAlertDialog(e.getLocalizedMessage(), StoresByPromotionActivity.this);
                } else {
                    fragment.updateCheckInButtonState(true,
                            getString(checkOut ? R.string.check_in : R.string.action_check_out), !checkOut);
                }
            }
        };
        if (checkOut) {
            Checkout checkout = new Checkout();
            checkout.setCreatedBy(ParseUser.getCurrentUser());
            checkout.setBranch(branch);
            checkout.saveInBackground(callback);
        } else {
            Checkin checkin = new Checkin();
            checkin.setCreatedBy(ParseUser.getCurrentUser());
            checkin.setBranch(branch);
            checkin.saveInBackground(callback);
        }
    }

    /**
     * No task list screen exists in the app; the button does nothing.
     */
    @Override
    public void onTaskListsClick(View view, Branch branch) {
    }

    @Override
    public void onSurveyClick() {
        Intent intent = new Intent(this, StoreSurveyActivity.class);
        intent.setData(getIntent().getData());
        startActivity(intent);
    }
}
