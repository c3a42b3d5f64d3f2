/*
 * Shows, creates, edits and soft-deletes one staff record of a branch. onCreate wires five text
 * fields and three buttons. For a new member it shows an empty form at once; otherwise it loads
 * the record in the background and fills the fields before revealing the content. Edit makes the
 * form editable, and Save copies the fields into the loaded record or into a new one bound to the
 * branch. Delete asks for confirmation, then marks the loaded record. Both Save and Delete end in
 * saveAndFinish, which reports success to the caller with RESULT_OK.
 */
package com.telnonix.mobile.android.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Staff;
import com.telnonix.mobile.android.ui.BaseActivity;
import com.telnonix.mobile.android.util.LogUtils;

/**
 * A store staff member: extras "staffObjectId" (empty for a new member of the branch "branchId")
 * and "control" ("view" opens read-only with an Edit button). Saves, or removes by flagging
 * isDeleted, and finishes with RESULT_OK.
 */
public class StaffDetailsActivity extends BaseActivity {

    private static final String TAG = LogUtils.makeLogTag(StaffDetailsActivity.class);

    private Staff mStaff;
    private String mBranchId;
    /**
     * The order is fixed: indexes 0 to 4 are first name, last name, contact number, email and
     * role. Both the load callback and save() rely on this order.
     */
    private EditText[] mFields;
    private Button mSave;
    private Button mEdit;
    private Button mDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class's onCreate has already begun finishing the activity, no views are set
        // up.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_staff_details);
        setTitle(R.string.title_staff_details);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mFields = new EditText[]{(EditText) findViewById(R.id.staff_first_name),
                (EditText) findViewById(R.id.staff_last_name), (EditText) findViewById(R.id.staff_contact_number),
                (EditText) findViewById(R.id.staff_email), (EditText) findViewById(R.id.staff_role)};
        mSave = (Button) findViewById(R.id.staff_save);
        mEdit = (Button) findViewById(R.id.staff_edit);
        mDelete = (Button) findViewById(R.id.staff_delete);
        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        mEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableControls(true);
            }
        });
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRemove();
            }
        });

        String staffObjectId = getIntent().getStringExtra("staffObjectId");
        mBranchId = getIntent().getStringExtra("branchId");
        final String control = getIntent().getStringExtra("control");
        // A null or empty id means a new member: mStaff stays null, which makes save() build a new
        // record, and the form shows at once.
        if (staffObjectId == null || staffObjectId.isEmpty()) {
            showContent();
            return;
        }
        // The progress view stays until this callback, which reveals the content after a success
        // and after a failure.
        new ParseQuery<>(Staff.class).getInBackground(staffObjectId, new GetCallback<Staff>() {
            @Override
            public void done(Staff staff, ParseException e) {
                if (e == null) {
                    mStaff = staff;
                    mFields[0].setText(staff.getFirstName());
                    mFields[1].setText(staff.getLastName());
                    mFields[2].setText(staff.getContactNumber());
                    mFields[3].setText(staff.getEmail());
                    mFields[4].setText(staff.getRole());
                    // Delete is made visible only after a record has loaded, because confirmRemove
                    // acts on mStaff.
                    mDelete.setVisibility(View.VISIBLE);
                    // With "view" the form opens read-only and Edit can unlock it. Any other
                    // control value leaves it editable.
                    if ("view".equals(control)) {
                        enableControls(false);
                    }
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    // After a failed load the fields are locked and both Save and Edit are hidden,
                    // so nothing can be saved in place of the unknown record.
                    enableControls(false);
                    mEdit.setVisibility(View.GONE);
                    showAlertDialog(e.getLocalizedMessage(), StaffDetailsActivity.this);
                }
                showContent();
            }
        });
    }

    private void showContent() {
        findViewById(R.id.staff_progress).setVisibility(View.GONE);
        findViewById(R.id.staff_container).setVisibility(View.VISIBLE);
    }

    private void enableControls(boolean enable) {
        for (EditText field : mFields) {
            field.setEnabled(enable);
        }
        // Save and Edit take turns: after each call exactly one of them is visible.
        mSave.setVisibility(enable ? View.VISIBLE : View.GONE);
        mEdit.setVisibility(enable ? View.GONE : View.VISIBLE);
    }

    private void save() {
        Staff staff = mStaff;
        // With no loaded record, a new one is built. It points to the branch id from the intent
        // without fetching the branch, and the current user is set as its creator.
        if (staff == null) {
            staff = new Staff();
            staff.setBranch(ParseObject.createWithoutData(Branch.class, mBranchId));
            staff.setCreateBy(ParseUser.getCurrentUser());
        }
        // Text is copied as typed, so an empty field saves an empty string.
        staff.setFirstName(mFields[0].getText().toString());
        staff.setLastName(mFields[1].getText().toString());
        staff.setContactNumber(mFields[2].getText().toString());
        staff.setEmail(mFields[3].getText().toString());
        staff.setRole(mFields[4].getText().toString());
        saveAndFinish(staff);
    }

    private void confirmRemove() {
        new AlertDialog.Builder(this)
                .setTitle("Information")
                .setMessage("Are you sure you would want to remove this record")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removal goes through the same save and result path as an edit; the
                        // record is flagged rather than deleted on the server.
                        mStaff.setDeleted();
                        saveAndFinish(mStaff);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void saveAndFinish(Staff staff) {
        // Save is disabled while the request runs so a second tap cannot send it again, and it is
        // re-enabled when the request ends.
        mSave.setEnabled(false);
        staff.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                mSave.setEnabled(true);
                if (e == null) {
                    // RESULT_OK lets the caller reload its list. A failure keeps the screen open
                    // and shows the error.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog(e.getLocalizedMessage(), StaffDetailsActivity.this);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up is routed to onBackPressed, so it leaves the screen the same way Back does.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
