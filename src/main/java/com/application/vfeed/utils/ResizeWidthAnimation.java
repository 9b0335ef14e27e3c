/*
 * On each frame, interpolates width and height linearly and writes them into the view's existing
 * layout params, then requests a layout. The view must already have layout params.
 */
package com.application.vfeed.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout width and height between two sizes in pixels.
 */
public class ResizeWidthAnimation extends Animation {

    private final View view;
    private final int fromWidth, toWidth, fromHeight, toHeight;

    public ResizeWidthAnimation(View view, int fromWidth, int toWidth, int fromHeight, int toHeight) {
        this.view = view;
        this.fromWidth = fromWidth;
        this.toWidth = toWidth;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Truncates toward zero: from 100 to 301 at time 0.5 gives 200.
        view.getLayoutParams().width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation framework that the view's bounds change.
        return true;
    }
}
