/*
 * Lists Staff records in list_item_store_tab rows, titled with first and last name and dated
 * relative to creation. Each row's icon opens a PopupMenu from R.menu.drop_down_items. Its Edit
 * entry passes the staff member to the OnStoreTabClickListener, and its Remove entry checks
 * connectivity and then asks for confirmation. A confirmed removal takes the record out of the
 * adapter, flags it deleted and saves it in the background. A second path builds a PopupWindow
 * holding a ListView of the same two options; its item listener acts on the staff member at
 * globalPosition and needs buildPopUpMenu to have run first.
 */
package com.telnonix.mobile.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.telnonix.mobile.android.AppStatus;
import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.Branch;
import com.telnonix.mobile.android.model.Staff;
import com.telnonix.mobile.android.ui.StoreTabPageFragment;

import java.util.ArrayList;
import java.util.List;

public class ListStoreStaffAdapter extends ArrayAdapter<Staff> {

    /**
     * This is the same list object given to the super constructor, so remove() in the dialog and
     * get() in getView and the listeners share it.
     */
    private List<Staff> mStaff;
    public Context mContext;
    private LayoutInflater inflater;
    private Branch mBranch;
    /**
     * Created by buildPopUpMenu. DropdownOnItemClickListener dismisses it, so it must exist before
     * one of its options is clicked.
     */
    public PopupWindow popupWindowStaff;
    /**
     * Holds the labels Edit and Remove; an option's index in this array is the position
     * DropdownOnItemClickListener switches on.
     */
    public String[] popUpContents ;
    /**
     * Index of the staff entry the PopupWindow options act on; it starts at 0.
     */
    public int globalPosition = 0;

    /**
     * Must be set through setCallback before Edit is chosen from either menu, because it is called
     * without a null check.
     */
    public StoreTabPageFragment.OnStoreTabClickListener mCallback;

    /**
     * Overwritten on every getView call with the holder of the row being bound.
     */
    private ListStoreStaffAdapter.ViewHolder holder;

    public void setCallback (StoreTabPageFragment.OnStoreTabClickListener listener) {

        mCallback = listener;
    }

    public void setBranch(Branch branch)
    {
        this.mBranch = branch;
    }

    public ListStoreStaffAdapter(Context context, List<Staff> staff) {
        super(context, 0, staff);
        mStaff = staff;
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
            holder = (ListStoreStaffAdapter.ViewHolder) convertView.getTag();
        }


        // A new listener is set on every bind, so a recycled row's icon acts on its current
        // position and not the one it was inflated for.
        holder.imgOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                PopupMenu popup = new PopupMenu(mContext, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.drop_down_items, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {

                        // The clicked item is matched by its string form, which must equal "Edit"
                        // or "Remove" exactly; any other item does nothing.
                        switch (item.toString()) {
                            case "Edit":
                                mCallback.onStaffAddClick(mStaff.get(position));
                                break;
                            case "Remove":
                                // Connectivity is checked before the confirmation, so when offline
                                // only the message is shown and nothing is changed.
                                if (checkIfOnline())
                                {
                                    showAlertDialog(mStaff.get(position));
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

        // Hidden on every bind; the name goes into the title view instead.
        holder.txtDescription.setVisibility(View.GONE);


        Staff staff = mStaff.get(position);
        if (staff != null)
        {
            holder.txtTtile.setText(staff.getFirstName() + " " + staff.getLastName());
            // getCreatedAt is shown relative to now, with abbreviated units and months.
            long createdAtTimeMillis = staff.getCreatedAt().getTime();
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
     * Asks for confirmation before deleting one staff member; Cancel only closes the dialog.
     */
    public void showAlertDialog(final Staff staff)
    {
        AlertDialog.Builder aBuilder = new AlertDialog.Builder(mContext);
        aBuilder.setTitle("Information");
        aBuilder.setMessage("Are you sure you would want to remove this record");
        aBuilder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (staff != null)
                        {
                            // remove() takes the record out of the shared list and refreshes the
                            // ListView through the default notify-on-change. Only after that is
                            // the deleted flag set and saved in the background, with an empty save
                            // callback.
                            remove(staff);
                            staff.setDeleted();
                            staff.saveInBackground(new SaveCallback() {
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

    /**
     * Must run before the PopupWindow is shown or its listener fires. popUpContents is filled
     * first because popupWindowStaff builds its list adapter from that array.
     */
    public void buildPopUpMenu()
    {
        List<String> optionsList = new ArrayList<String>();
        optionsList.add("Edit");
        optionsList.add("Remove");

        // toArray fills the pre-sized array in place, giving "Edit" at index 0 and "Remove" at
        // index 1.
        popUpContents = new String [optionsList.size()];
        optionsList.toArray(popUpContents);


        popupWindowStaff = popupWindowStaff();

    }

    /**
     * Returns a new focusable window on each call, and buildPopUpMenu keeps the result in
     * popupWindowStaff. The window is only built here; it is not shown.
     */
    public PopupWindow popupWindowStaff()
    {

        // initialize a pop up window type
        PopupWindow popupWindow = new PopupWindow(mContext);

        // the drop down list is a list view
        ListView listOptions = new ListView(mContext);


        // set our adapter and pass our pop up window contents
        listOptions.setAdapter(Adapter(popUpContents));

        // set the item click listener
        listOptions.setOnItemClickListener(new ListStoreStaffAdapter.DropdownOnItemClickListener());

        // some other visual settings
        popupWindow.setFocusable(true);
        // The width of 250 is in pixels; the height wraps the list's content.
        popupWindow.setWidth(250);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

        // set the list view as pop up window content
        popupWindow.setContentView(listOptions);

        return popupWindow;
    }

    /**
     * Each getView call builds a fresh TextView and does not reuse convertView; the tag holds the
     * option's index in the array.
     */
    private ArrayAdapter<String> Adapter(String[] aArr) {

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                mContext, android.R.layout.simple_list_item_1, aArr) {


            public View getView(int position, View convertView, ViewGroup parent) {

                // setting the text and position tag for every item in the list
                String item = getItem(position);

                // visual settings for the list item
                TextView listItem = new TextView(mContext);

                listItem.setText(item);
                listItem.setTag(position);
                // The text size of 22 is in scaled pixels, and the padding is 10 pixels on every
                // side.
                listItem.setTextSize(22);
                listItem.setPadding(10, 10, 10, 10);
                listItem.setTextColor(Color.BLACK);
                listItem.setBackgroundColor(Color.WHITE);

                return listItem;
            }
        };


        return adapter;
    }

    /**
     * Dismisses the window and then maps the clicked option by index: 1 (Remove) opens the
     * confirmation dialog and 0 (Edit) calls onStaffAddClick, both for the staff member at
     * globalPosition. Any other index does nothing after the dismiss.
     */
    public class DropdownOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

            popupWindowStaff.dismiss();
            if ( position == 1)
            {
                showAlertDialog(mStaff.get(globalPosition));
            }

            else if (position == 0)
            {


                mCallback.onStaffAddClick(mStaff.get(globalPosition));

            }

        }
    }


}
