package com.telnonix.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telnonix.mobile.android.R;
import com.telnonix.mobile.android.model.ScorecardCategory;

import java.util.List;

/**
 * Adapter that shows each category's name in a card row. Rows are recycled by the list, so every
 * call must reset the text it shows.
 */
public class ListCategoryAdapter extends ArrayAdapter<ScorecardCategory> {

    protected TextView mCategoryName;

    public ListCategoryAdapter(Context context, List<ScorecardCategory> objects) {

        // Passes 0 as the layout id because getView inflates its own layout and never falls back
        // to the default one.
        super(context, 0, objects);
    }

    /**
     * Provides a view for an AdapterView (ListView, GridView, etc.)
     *
     * @param position    The position in the list of data that should be displayed in the
     *                    list item view.
     * @param convertView The recycled view to populate.
     * @param parent      The parent ViewGroup that is used for inflation.
     * @return The View for the position in the AdapterView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        ScorecardCategory scorecardCategory = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.card_item_select_category, parent, false);
        }

        // The lookup runs on every call, because a recycled view carries another row's text until
        // it is overwritten here.
        mCategoryName = (TextView) convertView.findViewById(R.id.category_name);

        mCategoryName.setText(scorecardCategory.getName());


        return convertView;
    }


}
