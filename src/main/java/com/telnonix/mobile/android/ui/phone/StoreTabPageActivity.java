/*
 * Hosts the store page fragment and acts on its clicks. Survey, note and staff taps start other
 * screens; the note and staff editors are started for a result, so the matching list refreshes
 * when they return RESULT_OK. A Google API client, connected between onStart and onStop, supplies
 * the last known location. That location is passed to the check-in dialog and stored on each visit
 * as a geo point. onCheckInClick stores the branch, schedule target and direction for the dialog,
 * and onPositiveButtonClick reads those fields to build and save a check-in or check-out before
 * refreshing the page.
 */
package com.telnonix.mobile.android.ui.phone;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Checkin;
import com.telnonix.mobile.android.model.Checkout;
import com.telnonix.mobile.android.model.Notes;
import com.telnonix.mobile.android.model.ScheduleTarget;
import com.telnonix.mobile.android.model.Staff;
import com.telnonix.mobile.android.ui.CheckInDialog;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.ui.StoreSurveyActivity;
import com.telnonix.mobile.android.ui.StoreTabPageFragment;
import com.telnonix.mobile.android.util.LogUtils;

/**
 * The store page: hosts a StoreTabPageFragment for the branch in the intent data
 * (twoway:branch/&lt;id&gt;, optional "scheduleTarget" extra), opens the note and staff editors,
 * and checks the user in or out through the CheckInDialog.
 */
public class StoreTabPageActivity extends SimpleSinglePaneActivity implements
        StoreTabPageFragment.OnStoreTabClickListener, CheckInDialog.CheckInDialogInterface,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = LogUtils.makeLogTag(StoreTabPageActivity.class);
    /**
     * Request codes that onActivityResult uses to choose which of the fragment's lists to reload.
     */
    public static final int REQUEST_NOTES = 200;
    public static final int REQUEST_STAFF = 300;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Null until the client connects, and still null if the platform has no last location. The
     * dialog and new visits then go without a location.
     */
    private Location mLocation;

    // The visit the open check-in dialog is about.
    private Branch mBranch;
    private ScheduleTarget mScheduleTarget;
    private boolean mCheckOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here. Connecting is left to onStart, so the client runs only while the
        // activity is started.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected Fragment onCreatePane() {
        return new StoreTabPageFragment();
    }

    private StoreTabPageFragment getStoreTabPageFragment() {
        // The pane is the fragment returned by onCreatePane, so this cast holds.
        return (StoreTabPageFragment) getFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Read once per connection; the value does not update while the activity stays started.
        mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * A suspended or failed connection leaves mLocation as it was.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An editor closed without saving changes nothing, so only RESULT_OK triggers a reload.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_NOTES) {
            getStoreTabPageFragment().refreshNotes();
        } else if (requestCode == REQUEST_STAFF) {
            getStoreTabPageFragment().refreshStaff();
        }
    }

    @Override
    public void onItemClick(int position) {
        getStoreTabPageFragment().setCurrentItem(position);
    }

    @Override
    public void onSurveyClick() {
    }

    @Override
    public void onSurveyClick(Branch branch) {
        if (branch != null) {
            Intent intent = new Intent(this, StoreSurveyActivity.class);
            intent.setData(branch.getUri());
            startActivity(intent);
        }
    }

    @Override
    public void onCheckListClick(Branch branch) {
        // No checklist screen exists in the app (ChecklistStoreFragment is empty).
    }

    @Override
    public void onCreditAppNewClick(Branch branch) {
        // No credit application form exists in the app.
    }

    @Override
    public void onNotesClick(Branch branch) {
        if (branch != null) {
            startNotesDetail("", branch.getObjectId());
        }
    }

    @Override
    public void onNotesAddClick(Notes notes) {
        startNotesDetail(notes.getObjectId(), "");
    }

    /**
     * Exactly one of the two ids is filled in. An empty note id with a branch id opens the editor
     * for a new note of that branch; a note id with an empty branch id opens that note.
     */
    private void startNotesDetail(String noteObjectId, String branchId) {
        Intent intent = new Intent(this, NotesDetailActivity.class);
        intent.putExtra("noteObjectId", noteObjectId);
        intent.putExtra("branchId", branchId);
        intent.putExtra("control", "edit");
        startActivityForResult(intent, REQUEST_NOTES);
    }

    @Override
    public void onStaffClick(Branch branch) {
        if (branch != null) {
            // An empty staff id makes StaffDetailsActivity create a new member of this branch.
            // onStaffAddClick instead passes an existing member's id and no branch.
            startStaffDetails("", branch.getObjectId());
        }
    }

    @Override
    public void onStaffAddClick(Staff staffNew) {
        startStaffDetails(staffNew.getObjectId(), "");
    }

    private void startStaffDetails(String staffObjectId, String branchId) {
        Intent intent = new Intent(this, StaffDetailsActivity.class);
        intent.putExtra("staffObjectId", staffObjectId);
        intent.putExtra("branchId", branchId);
        // Always "edit", so the staff form opens editable, not read-only.
        intent.putExtra("control", "edit");
        startActivityForResult(intent, REQUEST_STAFF);
    }

    /**
     * An open visit (a check-in newer than the latest check-out) is checked out, otherwise the
     * user checks in, as the page's button label says.
     */
    @Override
    public void onCheckInClick(Branch branch, ScheduleTarget scheduleTarget, Checkin checkin, Checkout checkout) {
        if (branch == null) {
            return;
        }
        mBranch = branch;
        mScheduleTarget = scheduleTarget;
        // Example: a check-in at 10:00 with a check-out at 09:00 gives check-out; a check-out at
        // 11:00 gives check-in. Equal times also give check-in, and no check-in at all always
        // gives check-in.
        mCheckOut = checkin != null && (checkout == null
                || checkin.getCreatedAt().getTime() > checkout.getCreatedAt().getTime());

        String checkOutLabel = getString(R.string.check_out);
        String checkInLabel = getString(R.string.check_in);
        String label = mCheckOut ? checkOutLabel : checkInLabel;

        CheckInDialog dialog = new CheckInDialog();
        dialog.setTitleText(label);
        dialog.setControls(label, checkOutLabel, checkInLabel);
        dialog.setLocation(mLocation);
        dialog.setBranch(branch);
        dialog.show(getFragmentManager(), "checkInDialog");
    }

    @Override
    public void onPositiveButtonClick(final DialogInterface dialog, String option) {
        ParseUser user = ParseUser.getCurrentUser();
        ParseGeoPoint geoPoint = mLocation == null ? null
                : new ParseGeoPoint(mLocation.getLatitude(), mLocation.getLongitude());
        // The fields set by onCheckInClick are read here, so this call relies on that one having
        // run for the same dialog.
        final ScheduleTarget scheduleTarget = mScheduleTarget;
        final ParseObject visit;
        if (mCheckOut) {
            Checkout checkout = new Checkout();
            checkout.setBranch(mBranch);
            checkout.setCreatedBy(user);
            if (geoPoint != null) {
                checkout.setGeoLocation(geoPoint);
            }
            if (scheduleTarget != null) {
                // The new check-out is only attached to the target here; it is saved through the
                // target below.
                scheduleTarget.setCheckout(checkout);
            }
            visit = checkout;
        } else {
            Checkin checkin = new Checkin();
            checkin.setBranch(mBranch);
            checkin.setCreatedBy(user);
            if (geoPoint != null) {
                checkin.setGeoLocation(geoPoint);
            }
            // An empty option leaves the check-in type unset and the target's checking code
            // unchanged.
            if (!option.isEmpty()) {
                checkin.setCheckinType(option);
            }
            if (scheduleTarget != null) {
                scheduleTarget.setCheckin(checkin);
                if (!option.isEmpty()) {
                    scheduleTarget.setCheckingCode(option);
                }
            }
            visit = checkin;
        }
        // Saving the schedule target saves the new visit it points at as well.
        ParseObject toSave = scheduleTarget != null ? scheduleTarget : visit;
        toSave.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // The dialog stays open on failure so the user can try again. On success the
                    // page reloads to show the new check-in state.
                    dialog.dismiss();
                    getStoreTabPageFragment().refreshPage();
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog(e.getLocalizedMessage(), StoreTabPageActivity.this);
                }
            }
        });
    }

    @Override
    public void onNegativeButtonClick(DialogInterface dialog) {
        // Cancelling just closes the dialog; the stored branch and direction stay until the next
        // onCheckInClick.
        dialog.dismiss();
    }
}
