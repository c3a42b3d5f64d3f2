/*
 * Stand-in for android-parallax-recyclerview's ParallaxRecyclerAdapter
 * (com.poliveira.parallaxrecyclerview.ParallaxRecyclerAdapter), written from the app's calls: a
 * RecyclerView adapter over a list, with an optional header view at position 0. Rows are created
 * and bound by the app's *Impl methods; the index given to onBindViewHolderImpl leaves out the
 * header. The header sits in a frame that clips it (setShouldClipView) while
 * HeaderLayoutManagerFixed moves it at half the scroll speed.
 */
package com.poliveira.parallaxrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

public abstract class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;

    private List<T> mData;
    private FrameLayout mHeaderFrame;
    private boolean mShouldClipView = true;

    public ParallaxRecyclerAdapter(List<T> data) {
        mData = data;
    }

    public abstract void onBindViewHolderImpl(RecyclerView.ViewHolder viewHolder, ParallaxRecyclerAdapter<T> adapter, int i);

    public abstract RecyclerView.ViewHolder onCreateViewHolderImpl(ViewGroup viewGroup, ParallaxRecyclerAdapter<T> adapter, int i);

    public abstract int getItemCountImpl(ParallaxRecyclerAdapter<T> adapter);

    public List<T> getData() {
        return mData;
    }

    public void setData(List<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    public void setShouldClipView(boolean shouldClipView) {
        mShouldClipView = shouldClipView;
        if (mHeaderFrame != null) {
            mHeaderFrame.setClipChildren(shouldClipView);
        }
    }

    /**
     * Shows header above the rows of recyclerView.
     */
    public void setParallaxHeader(View header, RecyclerView recyclerView) {
        mHeaderFrame = new FrameLayout(recyclerView.getContext());
        mHeaderFrame.setClipChildren(mShouldClipView);
        mHeaderFrame.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mHeaderFrame.addView(header);
        notifyDataSetChanged();
    }

    public boolean hasHeader() {
        return mHeaderFrame != null;
    }

    @Override
    public int getItemCount() {
        return getItemCountImpl(this) + (hasHeader() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return hasHeader() && position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            if (mHeaderFrame.getParent() != null) {
                ((ViewGroup) mHeaderFrame.getParent()).removeView(mHeaderFrame);
            }
            return new RecyclerView.ViewHolder(mHeaderFrame) {
            };
        }
        return onCreateViewHolderImpl(parent, this, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            onBindViewHolderImpl(holder, this, hasHeader() ? position - 1 : position);
        }
    }
}
