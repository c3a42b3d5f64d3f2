/*
 * Draws the image clipped to a rounded rectangle. The clip path is rebuilt whenever the view's
 * size changes, and each draw clips to it around the normal ImageView drawing.
 */
package com.telnonix.mobile.android.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image inside rounded corners.
 */
public class BezelImageView extends ImageView {

    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();

    public BezelImageView(Context context) {
        super(context);
    }

    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The 6 dp radius is converted to pixels; at density 2.0 that is 12 px.
        float radius = 6 * getResources().getDisplayMetrics().density;
        mBounds.set(0, 0, w, h);
        mClipPath.reset();
        mClipPath.addRoundRect(mBounds, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        // Restoring to the saved count removes the clip, so drawing done after this view is not
        // clipped.
        canvas.restoreToCount(saveCount);
    }
}
