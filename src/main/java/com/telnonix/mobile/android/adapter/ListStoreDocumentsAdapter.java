/*
 * Lists Document records in list_item_store_tab rows and lets the user delete one from the row's
 * icon. getView fills the title with the file name and a relative creation time, shows a delete
 * icon and attaches a click listener that first checks connectivity through AppStatus. When
 * online, a confirmation dialog is shown; on OK the document is removed from the adapter, flagged
 * deleted and saved in the background through Parse. When offline, only an information message is
 * shown.
 */
package com.telnonix.mobile.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Document;

import java.util.List;

public class ListStoreDocumentsAdapter extends ArrayAdapter<Document> {
    /**
     * This is the same list object given to the super constructor, so remove() in the dialog and
     * get() in getView work on the same contents.
     */
    private List<Document> mDocumentList;
    public Context mContext;
    private LayoutInflater inflater;
    private Branch mBranch;

    /**
     * Overwritten on every getView call with the holder of the row being bound.
     */
    private ListStoreDocumentsAdapter.ViewHolder holder;

    public void setBranch(Branch branch)
    {
        this.mBranch = branch;
    }

    public ListStoreDocumentsAdapter(Context context, List<Document> documentList) {
        super(context, 0, documentList);
        mDocumentList = documentList;
        mContext = context;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are inflated only when none is passed in for reuse; recycled rows get their cached
        // views back from the tag.
        if (convertView == null)

        {
            convertView = inflater.inflate(R.layout.list_item_store_tab, parent, false);
            holder = new ViewHolder();
            holder.txtDescription = (TextView)
                    convertView.findViewById(R.id.description);
            holder.txtTtile = (TextView) convertView
                    .findViewById(R.id.title);
            holder.txtDate = (TextView) convertView
                    .findViewById(R.id.date);

            holder.imgOptions = (ImageView) convertView
                    .findViewById(R.id.imgOptions);

            convertView.setTag(holder);

        }

        else
        {
            holder = (ListStoreDocumentsAdapter.ViewHolder) convertView.getTag();
        }

        // The icon and click listener are reset on every bind, so a recycled row never keeps the
        // listener of the item it showed before.
        Drawable resDrawble =  ContextCompat.getDrawable(getContext(), R.drawable.delete);
        holder.imgOptions.setImageDrawable(resDrawble);
        // position is captured at bind time, but the list is read again when the click happens, so
        // the document acted on is whatever sits at that index then.
        holder.imgOptions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (checkIfOnline())
                {
                    showAlertDialog(mDocumentList.get(position));
                }

                else
                {
                    showAlertDialog("Your currently offline so please check your network connection and try again");
                }

            }

        });

        holder.txtDescription.setVisibility(View.GONE);


        Document documents = mDocumentList.get(position);
        // A null entry skips the title and date updates.
        if (documents != null)
        {
            holder.txtTtile.setText(documents.getFileName());
            // getCreatedAt is turned into epoch milliseconds and shown relative to now, with
            // abbreviated units and months.
            long createdAtTimeMillis = documents.getCreatedAt().getTime();
            holder.txtDate.setText(DateUtils.getRelativeTimeSpanString(createdAtTimeMillis,System.currentTimeMillis(),DateUtils.SECOND_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView txtDescription;
        TextView txtTtile;
        TextView txtDate;
        ImageView imgOptions ;
    }

    /**
     * Information dialog with a single OK button; the button's listener only returns, so pressing
     * it just closes the dialog.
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
     * Asks the AppStatus instance for mContext; the result decides whether the delete confirmation
     * or the offline message is shown.
     */
    public boolean checkIfOnline() {

        AppStatus appStatus = AppStatus.getInstance(mContext);
        return appStatus.isOnline();
    }

    /**
     * Asks for confirmation before deleting one document; Cancel only closes the dialog.
     */
    public void showAlertDialog(final  Document document)
    {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
        aBuilder.setTitle("Information");
        aBuilder.setMessage("Are you sure you would want to remove this record");
        aBuilder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (document != null)
                        {
                            // remove() takes the item out of the shared list and, with the default
                            // notify-on-change, refreshes the ListView so rows are rebound at
                            // their shifted positions. Only after that is the deleted flag set and
                            // saved in the background, with an empty save callback.
                            remove(document);
                            document.setDeleted();
                            document.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {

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
}
