package com.telnonix.mobile.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that does not scroll, for use inside cards and scroll views: it adds one row per adapter
 * item, tagged with its position (an Integer), and sends row clicks to the listener.
 */
public class CustomLinearLayout extends LinearLayout {

    private View.OnClickListener mListener;

    public CustomLinearLayout(Context context) {
        super(context);
    }

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(View.OnClickListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the rows with the adapter's; null leaves the list empty.
     */
    public void setAdapter(ListAdapter adapter) {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            child.setTag(Integer.valueOf(i));
            child.setOnClickListener(mListener);
            addView(child);
        }
    }
}
