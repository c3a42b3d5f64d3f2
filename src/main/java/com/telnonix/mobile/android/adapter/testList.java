/*
 * Array adapter over a string array whose rows all come from the test_layout layout.
 */
package com.telnonix.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telnonix.mobile.android.R;

public class testList extends ArrayAdapter<String> {

    private LayoutInflater inflater;

    public testList(Context context, String[] optionsArray) {
        super(context, 0, optionsArray);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new test_layout row; the convertView and the string at this
        // position are not used.
        return inflater.inflate(R.layout.test_layout, parent, false);
    }
}
