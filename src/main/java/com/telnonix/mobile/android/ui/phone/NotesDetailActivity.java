/*
 * Hosts a NotesDetailFragment and saves or removes notes for it through Parse background saves.
 * onSaveNote either updates a given note or builds a new one tied to the branch and the current
 * user, then writes the description and saves. Removal asks for confirmation, marks the note
 * deleted and saves it. A progress dialog covers each save; success ends the activity with
 * RESULT_OK, and a failure logs the message and shows it in an alert.
 */
package com.telnonix.mobile.android.ui.phone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Notes;
import com.telnonix.mobile.android.ui.NotesDetailFragment;
import com.telnonix.mobile.android.ui.SimpleSinglePaneActivity;
import com.telnonix.mobile.android.util.LogUtils;

public class NotesDetailActivity extends SimpleSinglePaneActivity implements NotesDetailFragment.OnSaveClickListener{
    private static final String TAG = LogUtils.makeLogTag(NotesDetailActivity.class);
    /**
     * Holds at most one dialog: showProgressDialog does nothing while one exists, and
     * dismissProgressDialog clears the field so the next save can show a new one.
     */
    private ProgressDialog mProgressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 在onCreate方法内被调用, 让子类返回创建Pane的Fragment.
     *
     * @return 创建Pane的Fragment.
     */
    @Override
    protected Fragment onCreatePane() {
        return new NotesDetailFragment();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts like the back key; any other item takes the superclass's answer.
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onRemove(Notes note) {
        showAlertDialog(note);
    }

    @Override
    public void onSaveNote(Branch branch, Notes note, String description) {
        // Default message for a new note; it is replaced with the update message when a note is
        // given.
        String progMessage = getResources().getString(R.string.title_notes_save);
        Notes mNote = new Notes();
        ParseUser user = ParseUser.getCurrentUser();
        // An existing note takes precedence over the branch. A new note with a branch gets that
        // branch and the current user as creator, and with neither, a bare note holding only the
        // description is saved.
        if(note != null){
            // The note have been created.
            progMessage = getResources().getString(R.string.title_notes_update);
            mNote = note;
        }else if(branch != null) {
            mNote.setBranch(branch);
            mNote.setCreateBy(user);
        }

        showProgressDialog(progMessage);
        mNote.setDescription(description);
        mNote.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // Dismissed before the result is checked, so the spinner clears on success and on
                // failure alike.
                dismissProgressDialog();
                if(e == null ) {
                    // Success save notes.
                    Intent it = new Intent();
                    // The Intent is empty; the caller only learns that a save succeeded.
                    setResult(RESULT_OK, it);
                    finish(); // Go back screen
                }else{
                    LogUtils.LOGD(TAG, e.getLocalizedMessage());
                    showAlertDialog(e.getLocalizedMessage(), NotesDetailActivity.this);
                }
            }
        });
    }

    // internal method.
    private void showProgressDialog(String message) {
        // A message passed while a dialog is already shown is dropped, not applied.
        if (mProgressDialog == null){
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(message);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
        }
    }
    private void dismissProgressDialog(){
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    /**
     * Asks for confirmation before removal; Cancel only closes the dialog and leaves the note
     * unchanged.
     */
    public void showAlertDialog(final Notes note) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Information");
        builder.setMessage("Are you sure you would want to remove this record");
        builder.setPositiveButton("OK",new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(NotesDetailActivity.this.getResources().getString(R.string.title_notes_remove));
                if (note != null) {
                    // The note is flagged through setDeleted and then saved, instead of being
                    // removed with a delete call.
                    note.setDeleted();
                    note.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(com.parse.ParseException e) {
                            dismissProgressDialog();
                            if (e == null) {
                                // success
                                Intent it = new Intent();
                                setResult(RESULT_OK, it);

                                NotesDetailActivity.this.finish();

                            } else {
                                LogUtils.LOGD(TAG, e.getLocalizedMessage());
                                showAlertDialog(e.getLocalizedMessage(), NotesDetailActivity.this);
                            }
                        }
                    });
                }
            }
        });
        builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
}
