/*
 * Passes each scroll change, with its new and old offsets, to one optional listener after
 * ScrollView has handled it. The three constructors only pass their arguments on, so the view can
 * be built in code or from layout XML.
 */
package com.application.vfeed.section.newsFeed.user;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to its ScrollViewListener.
 */
public class ScrollViewPhoto extends ScrollView {
    private ScrollViewListener scrollViewListener;

    public ScrollViewPhoto(Context context) {
        super(context);
    }

    public ScrollViewPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewPhoto(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A later call replaces the listener, and null stops the reports.
     */
    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        // super runs first, so the listener sees the view already scrolled.
        super.onScrollChanged(x, y, oldX, oldY);
        if (scrollViewListener != null)
            scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
    }
}
