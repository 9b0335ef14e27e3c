/*
 * Measures the view normally first. If the text wraps onto two or more lines, it finds the widest
 * line, adds the compound padding, and measures again with that width as an AT_MOST limit.
 */
package com.application.vfeed.utils;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that, when its text wraps, shrinks to its longest line instead of keeping the full
 * available width, so message bubbles fit their text.
 */
public class WrapWidthTextView extends TextView {

    public WrapWidthTextView(Context context) {
        super(context);
    }

    public WrapWidthTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapWidthTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Layout layout = getLayout();
        // There is no layout before any text is set, and a single line is already as wide as its
        // text, so only wrapped text needs a second measure.
        if (layout == null || layout.getLineCount() < 2) {
            return;
        }
        float maxLine = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            maxLine = Math.max(maxLine, layout.getLineWidth(i));
        }
        // Rounding up keeps the longest line from wrapping again: a line of 123.4 px gets 124 px
        // plus both paddings.
        int width = (int) Math.ceil(maxLine) + getCompoundPaddingLeft() + getCompoundPaddingRight();
        // The second measure runs only when the result is narrower; the height spec is passed
        // through unchanged.
        if (width < getMeasuredWidth()) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), heightMeasureSpec);
        }
    }
}
