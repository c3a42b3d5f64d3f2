/*
 * Builds a list dialog of a ticket's status history from TicketStatusComment entries handed over
 * in memory. The built strings are kept in the fragment's arguments so the list survives
 * recreation.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.telnonix.mobile.android.model.TicketStatusComment;

import java.util.List;

/**
 * Lists a ticket's status history: each entry's status name and the comment left with it.
 */
public class ListDialogFragment extends DialogFragment {

    private List<TicketStatusComment> mStatusComments;

    public static void showListDialog(Activity activity, List<TicketStatusComment> statusComments) {
        ListDialogFragment dialog = new ListDialogFragment();
        dialog.mStatusComments = statusComments;
        // An empty arguments bundle is attached here so onCreateDialog has one to store the rows
        // in.
        dialog.setArguments(new Bundle());
        dialog.show(activity.getFragmentManager(), "listDialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int count = mStatusComments == null ? 0 : mStatusComments.size();
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            TicketStatusComment statusComment = mStatusComments.get(i);
            String comment = statusComment.getComment();
            // For example, status Open with comment waiting gives "Open: waiting"; a null or empty
            // comment gives just "Open".
            items[i] = statusComment.getStatus().getName() + (comment != null && comment.length() > 0 ? ": " + comment : "");
        }
        Bundle args = getArguments();
        // After recreation mStatusComments is null, since the field is not saved, so the rows come
        // from the array stored on the first build.
        if (mStatusComments == null && args != null && args.getStringArray("items") != null) {
            items = args.getStringArray("items");
        } else if (args != null) {
            args.putStringArray("items", items);
        }
        // There is no item listener: tapping a row, like OK, only closes the dialog.
        return new AlertDialog.Builder(getActivity()).setTitle("Ticket history").setItems(items, null)
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
