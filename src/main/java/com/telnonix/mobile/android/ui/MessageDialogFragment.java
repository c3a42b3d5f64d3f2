/*
 * Shows a dialog with an optional text field and an optional single-choice list of ParseObjects,
 * and reports the entered text and chosen item to its host activity. showCorrespondenceMessage
 * sets the options, marks the fragment retained and shows it; onCreateDialog builds the views from
 * those options. onStart replaces the OK button's click handling so the dialog can stay open. When
 * a non-empty list is given, OK only reports and closes after an item has been tapped; cancel
 * hides the keyboard and hands the dialog to the host. The host activity must implement
 * OnMessageDialogClickListener, which onAttach checks.
 */
package com.telnonix.mobile.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseObject;
import com.telnonix.mobile.android.R;

import java.util.List;

public class MessageDialogFragment extends DialogFragment {
    //Callback to the host activity
    OnMessageDialogClickListener mCallback;
    /**
     * Read on OK even when hidden by showMessage being false.
     */
    protected EditText mMessageText;

    /**
     * Items offered for selection; null or empty means OK needs no selection.
     */
    private List<? extends ParseObject> items;

    public List<? extends ParseObject> getItems() {
        return items;
    }

    public void setItems(List<? extends ParseObject> items) {
        this.items = items;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    /**
     * Defaults to showing the text field unless showCorrespondenceMessage turns it off.
     */
    private boolean showMessage = true;
    private String title;
    /**
     * Last tapped list item; it stays null until a tap, which keeps OK from closing while items
     * are shown.
     */
    private ParseObject selectedItem;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface OnMessageDialogClickListener {
        void onPositiveButtonClick(String message, ParseObject item);

        public void onNegativeButtonClick(DialogInterface dialog);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The cast fails here rather than at the first button click if the activity lacks the
            // interface.
            mCallback = (OnMessageDialogClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnMessageDialogClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        // A retained dialog would otherwise be dismissed when its view is destroyed on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog hosts the view.
        View rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_message, null);
        mMessageText = (EditText) rootView.findViewById(R.id.message);
        mMessageText.setVisibility(showMessage ? View.VISIBLE : View.GONE);

        final ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        listView.setVisibility((getItems() != null && getItems().size() > 0) ? View.VISIBLE : View.GONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only records the choice; nothing is reported until OK.
                selectedItem = (ParseObject) listView.getItemAtPosition(i);
            }
        });
        // Any non-null list makes the view visible, overriding the line above, so a non-null empty
        // list is visible too.
        if (getItems() != null) {
            listView.setVisibility(View.VISIBLE);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            // The ArrayAdapter shows each item through its toString result.
            ArrayAdapter<? extends ParseObject> mArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, items);
            listView.setAdapter(mArrayAdapter);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(rootView)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // Registering the button here makes the dialog create it; onStart then
                            // gives it its real click handling.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Do nothing here. We have overridden the button
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                hideKeyboard();
                                mCallback.onNegativeButtonClick(dialog);
                            }
                        }
                )
                .create();
    }

    // Override dialog to provide more control of the click event.
    @Override
    public void onStart() {
        super.onStart();

        // getDialog can be null, in which case no button handling is set up.
        AlertDialog d = (AlertDialog) getDialog();

        if (d != null) {
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            // A listener set directly on the button replaces the default one that would dismiss
            // the dialog on every click.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideKeyboard();
                    Boolean closeDialog = true;
                    String message = mMessageText.getText().toString();
                    // Falls back to an empty string so the callback never receives null text.
                    if (message == null) {
                        message = "";
                    }
                    // Non-empty items with a selection report and close; with no selection nothing
                    // is reported and the dialog stays open; without items the message is reported
                    // with a null item and the dialog closes.
                    if (items != null && items.size() > 0) {
                        if (selectedItem != null) {
                            mCallback.onPositiveButtonClick(message, selectedItem);
                        } else {
                            closeDialog = false;
                        }
                    } else {
                        mCallback.onPositiveButtonClick(message, null);
                    }

                    if(closeDialog)
                        dismiss();
                }
            });
        }
    }

    /**
     * Builds and shows the dialog under the tag "dialog_message"; retaining the instance keeps the
     * set options across activity recreation, which onDestroyView relies on to keep the dialog
     * open.
     */
    public static void showCorrespondenceMessage(Activity activity, List<? extends ParseObject> items, boolean showMessage, String title) {
        // Create the fragment and show it as a dialog.
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.setShowMessage(showMessage);
        messageDialogFragment.setItems(items);
        messageDialogFragment.setTitle(title);
        messageDialogFragment.setRetainInstance(true);
        messageDialogFragment.show(ft, "dialog_message");
    }

    /**
     * Hides the soft keyboard using the text field's window token; it needs an attached activity
     * for the system service.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mMessageText.getWindowToken(), 0);
    }
}
