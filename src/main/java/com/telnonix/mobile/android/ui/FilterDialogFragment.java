/*
 * Shows a titled single-choice list built from a string-array resource and reports the tapped row
 * to the host activity through FilterDialogListener. The caller sets the array resource and the
 * checked row before showing. Both are saved in the instance state, so a recreated dialog shows
 * the same list.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.telnonix.mobile.android.R;

/**
 * Single-choice dialog over a string-array resource, with the current filter checked. The pick
 * goes to the host activity, which dismisses the dialog.
 */
public class FilterDialogFragment extends DialogFragment {

    /**
     * Implemented by the host activity, which gets the picked row.
     */
    public interface FilterDialogListener {
        void onDialogFilterItemClick(int position, DialogInterface dialogInterface);
    }

    private FilterDialogListener mCallback;
    private int position;
    private int resourceId;

    public void setPosition(int position) {
        this.position = position;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here makes a host that lacks the interface fail as soon as the dialog
            // attaches, with a message naming it, rather than at the first tap.
            mCallback = (FilterDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement FilterDialogListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
        outState.putInt("resourceId", resourceId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // After recreation the setters have not run again, so the saved values replace the
            // defaults; without this a rotated dialog would lose its list and checked row.
            position = savedInstanceState.getInt("position", position);
            resourceId = savedInstanceState.getInt("resourceId", resourceId);
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.title_filter)
                .setSingleChoiceItems(resourceId, position, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mCallback.onDialogFilterItemClick(which, dialog);
                    }
                })
                .create();
    }
}
