package com.telnonix.mobile.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * One row per part name in the service call parts editor.
 */
public class ListPartAdapter extends ArrayAdapter<String> {

    public ListPartAdapter(Context context, ArrayList<String> parts) {
        super(context, android.R.layout.simple_list_item_1, parts);
    }
}
