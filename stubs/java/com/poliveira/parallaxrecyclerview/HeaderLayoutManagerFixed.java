/*
 * Stand-in for android-parallax-recyclerview's HeaderLayoutManagerFixed
 * (com.poliveira.parallaxrecyclerview.HeaderLayoutManagerFixed), written from the app's calls: a
 * vertical list layout manager that, while the header given to setHeaderIncrementFixer is on
 * screen, moves the header down by half of what it has scrolled up (parallax).
 */
package com.poliveira.parallaxrecyclerview;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HeaderLayoutManagerFixed extends LinearLayoutManager {

    private View mHeader;

    public HeaderLayoutManagerFixed(Context context) {
        super(context);
    }

    public void setHeaderIncrementFixer(View header) {
        mHeader = header;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        if (mHeader != null && mHeader.getParent() instanceof View) {
            View frame = (View) mHeader.getParent();
            mHeader.setTranslationY(frame.getParent() != null ? -frame.getTop() / 2f : 0f);
        }
        return scrolled;
    }
}
