/*
 * Scales the button to 90% over 100 ms when a touch goes down. It springs back to full size over
 * 300 ms with an overshoot when the touch lifts or is cancelled. All of this happens only while
 * the button is enabled.
 */
package com.telnonix.mobile.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;

/**
 * A button that shrinks a little while pressed and springs back when released.
 */
public class SpringButton extends Button {

    public SpringButton(Context context) {
        super(context);
    }

    public SpringButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    animate().scaleX(0.9f).scaleY(0.9f).setDuration(100)
                            .setInterpolator(null).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A tension of 4 makes the scale pass beyond 1.0 briefly before it settles.
                    animate().scaleX(1f).scaleY(1f).setDuration(300)
                            .setInterpolator(new OvershootInterpolator(4f)).start();
                    break;
            }
        }
        // The event always reaches Button, so clicks and pressed states work as usual and the
        // animation only adds to them.
        return super.onTouchEvent(event);
    }
}
