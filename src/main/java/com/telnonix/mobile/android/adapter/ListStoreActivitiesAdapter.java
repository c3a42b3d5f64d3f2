/*
 * Binds StoreOverViewActivityClass items to rows of the list_overview_activity layout for a
 * ListView. getView inflates a row only when no recycled view is passed in and caches its child
 * views in a ViewHolder stored as the row's tag. It then fills in the title, a creation time shown
 * relative to now, and an icon chosen from the item's mType. The description view is hidden on
 * every bind.
 */
package com.telnonix.mobile.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.StoreOverViewActivityClass;

import java.util.List;

public class ListStoreActivitiesAdapter extends ArrayAdapter<StoreOverViewActivityClass> {

    /**
     * This is the same list object handed to the ArrayAdapter super constructor, so getView reads
     * exactly the items the adapter holds.
     */
    public List<StoreOverViewActivityClass> mStoreOverViewClass;
    public Context mContext;
    private LayoutInflater inflater;

    /**
     * Reassigned on every getView call to the holder of the row being bound, so it carries no
     * state from one call to the next.
     */
    private ListStoreActivitiesAdapter.ViewHolder holder;

    public ListStoreActivitiesAdapter(Context context, List<StoreOverViewActivityClass> StoreOverViewClass) {
        super(context, 0, StoreOverViewClass);
        mContext = context;
        mStoreOverViewClass = StoreOverViewClass;
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }


    public View getView(int position, View convertView, ViewGroup parent) {

        // A null convertView means no row can be reused, so a new one is inflated and its child
        // views are looked up once. A recycled row takes the cached holder from its tag and skips
        // findViewById.
        if (convertView == null)

        {
            // attachToRoot is false because the ListView adds the returned row itself; parent is
            // passed only so the root's layout params are applied.
            convertView = inflater.inflate(R.layout.list_overview_activity, parent, false);
            holder = new ListStoreActivitiesAdapter.ViewHolder();
            holder.txtDescription = (TextView)
                    convertView.findViewById(R.id.description);
            holder.txtTtile = (TextView) convertView
                    .findViewById(R.id.title);
            holder.txtDate = (TextView) convertView
                    .findViewById(R.id.date);
            holder.imgOptions = (ImageView) convertView
                    .findViewById(R.id.imgOptions);
            convertView.setTag(holder);
        } else {
            holder = (ListStoreActivitiesAdapter.ViewHolder) convertView
                    .getTag();
        }


        // Hidden on each bind, including recycled rows, so this list never shows the description.
        holder.txtDescription.setVisibility(View.GONE);

        StoreOverViewActivityClass storeViewClass = mStoreOverViewClass.get(position);
        holder.txtTtile.setText(storeViewClass.mTitle);
        // mTimeStamp is read as epoch milliseconds and rendered relative to now with at least
        // second resolution and with units and month names abbreviated.
        long createdAtTimeMillis = storeViewClass.mTimeStamp.getTime();
        holder.txtDate.setText(DateUtils.getRelativeTimeSpanString(createdAtTimeMillis, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));


        Drawable resDrawble = null;
        // The icon is picked by an exact, case-sensitive match on mType. For example, "Note" gives
        // R.drawable.notes, while "note" matches no case and leaves resDrawble null.
        switch (storeViewClass.mType)
        {
            case "Checkin":
                resDrawble   =  ContextCompat.getDrawable(getContext(), R.drawable.checkin_list);
                break;
            case "Checkout":
                resDrawble =  ContextCompat.getDrawable(getContext(), R.drawable.checkout_list);
                break;
            case "Note":
                resDrawble =  ContextCompat.getDrawable(getContext(), R.drawable.notes);
                break;
            case "Document":
                resDrawble =  ContextCompat.getDrawable(getContext(), R.drawable.documents);
                break;
            case "Staff":
                resDrawble =  ContextCompat.getDrawable(getContext(), R.drawable.staff);
                break;
            case "Communication":
                resDrawble =  ContextCompat.getDrawable(getContext(), R.drawable.ic_action_navigation_promotions);
        }

        // With no matching type the icon is cleared, so a recycled row does not keep the icon from
        // the item it showed before.
        if (resDrawble != null)
        {
            holder.imgOptions.setImageDrawable(resDrawble);
        }
        else
        {
            holder.imgOptions.setImageDrawable(null);
        }

        return convertView;
    }

    private static class ViewHolder {
        TextView txtDescription;
        TextView txtTtile;
        TextView txtDate;
        ImageView imgOptions;
    }

}
