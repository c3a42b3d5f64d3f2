/*
 * Binds the caller's list of activity rows to a RecyclerView. Each row's views are looked up once
 * in ViewHolder and reused, and onBindViewHolder copies the text and time strings of the item at
 * that position into them.
 */
package com.telnonix.mobile.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.ActivityFeed;

import java.util.List;

/**
 * The user's own activity rows: what was done and how long ago. The list is the caller's.
 */
public class ActivityFeedAdapter extends RecyclerView.Adapter<ActivityFeedAdapter.ViewHolder> {

    /**
     * The reference is stored, not a copy, so the caller must call notifyDataSetChanged after
     * changing the list.
     */
    private final List<ActivityFeed> mValues;

    public ActivityFeedAdapter(List<ActivityFeed> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_feed, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Both values are shown as given; a null text or time leaves that view empty.
        holder.text.setText(mValues.get(position).getText());
        holder.time.setText(mValues.get(position).getTime());
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView time;

        ViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.activity_text);
            time = (TextView) view.findViewById(R.id.activity_time);
        }
    }
}
