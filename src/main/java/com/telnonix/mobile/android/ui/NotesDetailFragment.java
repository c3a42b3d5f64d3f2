/*
 * Shows one note for reading or editing, or an empty form for a new note in a branch, choosing the
 * mode from the host activity's intent extras noteObjectId, branchId and control. An empty
 * noteObjectId fetches the branch in the background; otherwise the note is fetched and its
 * description fills the truncated heading, the relative date and the text field. Save and remove
 * taps go to the host activity, which onAttach requires to implement OnSaveClickListener.
 * enableControls switches the form between read-only and editable, and the edit button turns
 * editing on.
 */
package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Notes;
import com.telnonix.mobile.android.util.LogUtils;

import java.text.BreakIterator;

public class NotesDetailFragment extends BaseFragment {
    private static final String TAG = LogUtils.makeLogTag(NotesDetailFragment.class);

    /**
     * Set in onAttach from the host context; the button handlers call it without a null check.
     */
    protected OnSaveClickListener mCallback;
    public EditText mDescription;
    public TextView mDate, mTitle;
    public LinearLayout mHeadingLine, lineProgress, lineContainer;
    public Notes mNotes;
    public Button saveButton, removeButton;
    /**
     * Character limit for the heading; longer descriptions are cut by truncateText and end with
     * "...".
     */
    public static int NOTE_LIMIT = 50;
    public Branch mBranch;
    public Button btnMakeEdit;

    public NotesDetailFragment() {
    }

    @Override
    public int getTitleResourceId() {
        return R.string.title_notes_detail;
    }

    /**
     * Implemented by the host activity, which performs the actual save and delete.
     */
    public interface OnSaveClickListener {
        public void onSaveNote(Branch branch, Notes Notes, String desc);

        public void onRemove(Notes Notes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_notes_detail, container, false);

        mHeadingLine = (LinearLayout) root.findViewById(R.id.lineHeading);
        mTitle = (TextView) root.findViewById(R.id.title);
        mDescription = (EditText) root.findViewById(R.id.txtDescription);
        mDate = (TextView) root.findViewById(R.id.date);
        saveButton = (Button) root.findViewById(R.id.btnSave);
        removeButton = (Button) root.findViewById(R.id.btnDelete);
        btnMakeEdit = (Button) root.findViewById(R.id.btnEdit);
        lineProgress = (LinearLayout) root.findViewById(R.id.progress_status);

        lineContainer = (LinearLayout) root.findViewById(R.id.container);

        return root;
    }


    /**
     * Handlers are attached here, after onCreateView has found the buttons, and loading starts
     * only after that.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // In this file mNotes is set only in the existing-note path and mBranch only in
                // the new-note path, so one of them is null when this is called.
                mCallback.onSaveNote(mBranch, mNotes, mDescription.getText().toString());

            }
        });

        removeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mCallback.onRemove(mNotes);

            }
        });

        btnMakeEdit.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View view) {

                // enableControls loads drawables through getContext, so it is skipped once the
                // fragment is detached.
                if (getContext() != null) {
                    enableControls(true);
                }
            }
        });

        loadData();
    }


    public void loadData() {

        // Each extra must be present, since the code calls equals on noteObjectId and action
        // directly; an empty noteObjectId selects the new-note path.
        String noteObjectId = getActivity().getIntent().getStringExtra("noteObjectId");
        String branchObjectId = getActivity().getIntent().getStringExtra("branchId");
        String action = getActivity().getIntent().getStringExtra("control");

        if (!noteObjectId.equals("")) {
            ParseQuery<Notes> query = new ParseQuery<Notes>(Notes.class);
            query.getInBackground(noteObjectId, new GetCallback<Notes>() {

                @Override
                public void done(Notes note, ParseException e) {
                    if (e == null) {

                        mNotes = note;

                        if (mNotes != null) {
                            // Remove is offered only after an existing note has loaded.
                            removeButton.setVisibility(View.VISIBLE);
                            String description = mNotes.getDescription();
                            // Example: a 120-character description gets a heading of at most 49
                            // characters plus "..."; one of 50 characters or fewer is shown as is.
                            if (description.length() > NOTE_LIMIT) {
                                mTitle.setText(
                                        truncateText(description, NOTE_LIMIT).concat("..."));
                            } else {
                                mTitle.setText(description);
                            }
                            mHeadingLine.setVisibility(View.VISIBLE);
                            // The label shows the last update time.
                            // Example: a note edited 3 minutes ago reads "3 min. ago".
                            long updatedAtTimeMillis = mNotes.getUpdatedAt().getTime();
                            mDate.setText(
                                    DateUtils.getRelativeTimeSpanString(
                                            updatedAtTimeMillis,
                                            System.currentTimeMillis(),
                                            DateUtils.SECOND_IN_MILLIS,
                                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE));

                            mDescription.setText(mNotes.getDescription());
                        }
                        // Only "view" opens the note read-only; any other control value leaves the
                        // form editable after loading.
                        if (action.equals("view") && getContext() != null) {

                            enableControls(false);
                        }
                    } else {
                        // On error the form is locked and the edit button hidden, and the message
                        // is shown in a dialog while a context is still attached.
                        LogUtils.LOGD(TAG, e.getLocalizedMessage());
                        if (getContext() != null) {
                            enableControls(false);
                            btnMakeEdit.setVisibility(View.GONE);
                            showAlertDialog(e.getLocalizedMessage(), getContext());
                        }
                    }
                    // Progress is hidden and content shown on both success and failure; a failed
                    // load shows a read-only form that cannot be saved as a new note.
                    lineProgress.setVisibility(View.GONE);
                    lineContainer.setVisibility(View.VISIBLE);
                }
            });
        } else {
            // For a new note the empty form is shown at once; mBranch stays null until the branch
            // fetch succeeds, and stays null if it fails.
            lineProgress.setVisibility(View.GONE);
            lineContainer.setVisibility(View.VISIBLE);
            ParseQuery<Branch> query = new ParseQuery<Branch>(Branch.class);
            query.getInBackground(branchObjectId, new GetCallback<Branch>() {

                @Override
                public void done(Branch object, ParseException e) {
                    if (e == null) {
                        mBranch = object;
                    }
                }
            });
        }
    }

    /**
     * Cuts text to fewer than maxLength characters, ending at a word boundary when there is
     * one. Example: with a limit of 50 and a boundary at 50-1, the result keeps 49 characters.
     */
    private String truncateText(String text, int maxLength) {
        // Text within the limit, or null, is returned unchanged.
        if (text != null && text.length() > maxLength) {
            BreakIterator bi = BreakIterator.getWordInstance();
            bi.setText(text);
            // Index maxLength - 1 is checked first so the result keeps at most maxLength - 1
            // characters before the "..." added by the caller.
            if (bi.isBoundary(maxLength - 1)) {
                text = text.substring(0, maxLength - 1);
            } else {
                // The nearest boundary before the limit is taken.
                int preceding = bi.preceding(maxLength - 1);
                // no usable word boundary before the limit: cut at the limit instead
                if (preceding > 1) {
                    // Example: with a limit of 50 and the last boundary before index 49 at 44, the
                    // result has 44 characters, before trailing spaces are removed.
                    text = text.substring(0, preceding);
                } else {
                    // preceding returns BreakIterator.DONE (-1) when no boundary comes first,
                    // which also lands here; with a limit of 50 this keeps 48 characters.
                    text = text.substring(0, maxLength - 2);
                }
            }
            // A cut at the start of a word keeps the space before it; it is dropped before the "...".
            text = text.replaceAll("\\s+$", "");
        }

        return text;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the interface; otherwise attaching fails with a
            // message naming the context.
            mCallback = (OnSaveClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSaveClickListener");
        }
    }

    /**
     * false gives a read-only look with only the edit button shown; true enables the text, focuses
     * it and shows save and remove. Callers must check that getContext is non-null first.
     */
    public void enableControls(boolean value) {

        if (!value) {


            Drawable resDrawable =  ContextCompat.getDrawable(getContext(),R.drawable.border_square_read_only);

            mDescription.setBackgroundDrawable(resDrawable);
            btnMakeEdit.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);

            removeButton.setVisibility(View.GONE);
            mDescription.setEnabled(value);
            // Moves the cursor to the end of the text so it is there when editing is turned back
            // on.
            mDescription.setSelection(mDescription.getText().length());
        } else {


            Drawable resDrawable =  ContextCompat.getDrawable(getContext(),R.drawable.border_square);
            mDescription.setBackgroundDrawable(resDrawable);

            mDescription.setEnabled(value);
            mDescription.requestFocus();
            btnMakeEdit.setVisibility(View.GONE);
            saveButton.setVisibility(View.VISIBLE);


            removeButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }
}
