/*
 * Shows Notes in list_item_store_tab rows, with the text cut to NotesDetailFragment.NOTE_LIMIT
 * characters and a relative creation date. Each row's icon opens a PopupMenu from
 * R.menu.drop_down_items. Edit hands the note to the OnStoreTabClickListener set with setCallback,
 * and Remove checks connectivity through AppStatus before asking for confirmation. A confirmed
 * removal flags the note deleted and saves it in the background, and the note leaves the adapter
 * only once the save reports no error.
 */
package com.telnonix.mobile.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Notes;
import com.telnonix.mobile.android.ui.NotesDetailFragment;
import com.telnonix.mobile.android.ui.StoreTabPageFragment;

import java.text.BreakIterator;
import java.util.List;

public class ListStoreNotesAdapter extends ArrayAdapter<Notes> {

    /**
     * This is the same list object given to the super constructor, so remove() and get() see the
     * same contents.
     */
    private List<Notes> mNotesList;
    public Context mContext;
    private LayoutInflater inflater;
    private Branch mBranch;

    /**
     * Must be set through setCallback before Edit is chosen, because it is called without a null
     * check.
     */
    StoreTabPageFragment.OnStoreTabClickListener mCallback;
    /**
     * Set to the row's position each time that row's options icon is clicked; the menu handlers
     * themselves use the position captured at bind time.
     */
    public int globalPosition = 0;

    /**
     * Overwritten on every getView call with the holder of the row being bound.
     */
    private ListStoreNotesAdapter.ViewHolder holder;


    public void setCallback (StoreTabPageFragment.OnStoreTabClickListener listener) {

        mCallback = listener;
    }

    public void setBranch(Branch branch)
    {
        this.mBranch = branch;
    }

    public ListStoreNotesAdapter(Context context, List<Notes> notesList) {
        super(context, 0, notesList);
        mNotesList = notesList;
        mContext = context;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated only when none is passed in for reuse; recycled rows take their
        // cached views from the tag.
        if (convertView == null)

        {
            convertView = inflater.inflate(R.layout.list_item_store_tab, parent, false);
            holder = new ViewHolder();
            holder.txtDescription = (TextView)
                    convertView.findViewById(R.id.description);
            holder.txtTitle = (TextView) convertView
                    .findViewById(R.id.title);
            holder.txtDate = (TextView) convertView
                    .findViewById(R.id.date);

            holder.imgOptions = (ImageView) convertView
                    .findViewById(R.id.imgOptions);

            convertView.setTag(holder);
        }

        else
        {
            holder = (ListStoreNotesAdapter.ViewHolder) convertView.getTag();
        }

        // A new listener is set on every bind, so a recycled row's icon acts on its current
        // position and not the one it was inflated for.
        holder.imgOptions.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                globalPosition = position;

               PopupMenu popup = new PopupMenu(mContext, v);
               MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.drop_down_items, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // The clicked item is matched by its string form, which must equal "Edit"
                        // or "Remove" exactly; any other item does nothing.
                        switch (item.toString()) {
                            case "Edit":
                                mCallback.onNotesAddClick(mNotesList.get(position));
                                break;
                            case "Remove":
                                // The online check runs before the confirmation, so when offline
                                // only the message appears and the note is not touched.
                                if (checkIfOnline())
                                {
                                    showAlertDialog(mNotesList.get(position));
                                }

                                else
                                {
                                    showAlertDialog("Your currently offline so please check your network connection and try again");
                                }
                            default:
                                break;
                        }
                        // Returns false for every item, so the click is never reported as handled.
                        return false;
                    }
                });

                popup.show();
            }

        });

        // Hidden on every bind; the note text goes into the title view instead.
        holder.txtDescription.setVisibility(View.GONE);

        Notes notes = mNotesList.get(position);

        if (notes != null)
        {
            String description = notes.getDescription();
            // The ellipsis is added after the cut, so a shortened title is at most NOTE_LIMIT
            // characters plus the three dots; text at or under the limit is shown whole.
            if (description.length() > NotesDetailFragment.NOTE_LIMIT) {


                holder.txtTitle.setText(truncateText(description, NotesDetailFragment.NOTE_LIMIT).concat("..."));

            } else {

                holder.txtTitle.setText(description);
            }

            // getCreatedAt is shown relative to now, with abbreviated units and months.
            long createdAtTimeMillis = notes.getCreatedAt().getTime();
            holder.txtDate.setText(DateUtils.getRelativeTimeSpanString(createdAtTimeMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView txtDescription;
        TextView txtTitle;
        TextView txtDate;
        ImageView imgOptions ;
    }

    /**
     * Information dialog with a single OK button whose listener only returns, so pressing it
     * closes the dialog.
     */
    public void showAlertDialog(String message)
    {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
        aBuilder.setTitle("Information");
        aBuilder.setMessage(message);
        aBuilder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        return;

                    }
                });

        aBuilder.show();
    }

    /**
     * Asks the AppStatus instance for mContext whether the device is online; Remove uses the
     * result to choose between the confirmation and the offline message.
     */
    public boolean checkIfOnline() {

        AppStatus appStatus = AppStatus.getInstance(mContext);
        return appStatus.isOnline();
    }

    /**
     * On OK the note's deleted flag is saved first, then it is removed from the adapter; on a
     * save error the note stays and a message is shown.
     */
    public void showAlertDialog(final Notes notes)
    {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
        aBuilder.setTitle("Information");
        aBuilder.setMessage("Are you sure you would want to remove this record");
        aBuilder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // A null note lets the dialog close with nothing saved.
                        if (notes != null)
                        {
                            notes.setDeleted();
                            notes.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {
                                    // Runs when the background save finishes. Removing the note
                                    // only when e is null keeps the list in step with the stored
                                    // record.
                                    if (e == null) {
                                        remove(notes);
                                    } else {
                                        showAlertDialog("The record could not be removed, please try again");
                                    }
                                }
                            });
                        }

                    }
                });

        aBuilder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        return;

                    }
                });

        aBuilder.show();
    }

    // Cuts the text at a word boundary before the limit
    private String truncateText(String text, int limit)
    {
        // Null, or text no longer than limit, comes back unchanged, so a result is never longer
        // than limit characters.
        if (text == null || text.length() <= limit)
            return text;

        // Trace with limit 8 and "hello world again": the word boundaries fall at 0, 5, 6, 11, 12
        // and 17. Index 7 is not a boundary and preceding(7) gives 6, so the cut is "hello " and
        // removing the trailing space leaves "hello".
        BreakIterator bi = BreakIterator.getWordInstance();
        bi.setText(text);
        String res;
        // Example with limit 10: if index 9 is a boundary the result is text[0..9), ending at
        // that boundary.
        if(bi.isBoundary(limit-1))
            res = text.substring(0, limit-1);
        else {
            // preceding returns the last boundary before limit-1; if that boundary is 0,
            // the text is cut at the limit instead.
            int preceding = bi.preceding(limit-1);
            // A result of 0, or BreakIterator.DONE (-1), falls back to cutting at limit; for
            // example, a first word longer than the limit is cut in the middle of the word.
            res = text.substring(0, preceding > 0 ? preceding : limit);
        }
        // A cut at the start of a word keeps the space before it; it is dropped before the "...".
        res = res.replaceAll("\\s+$", "");

        return res;
    }

}
