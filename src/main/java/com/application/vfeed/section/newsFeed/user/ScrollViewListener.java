/*
 * Callback receiving a ScrollViewPhoto's current and previous scroll offsets.
 */
package com.application.vfeed.section.newsFeed.user;

public interface ScrollViewListener {
    void onScrollChanged(ScrollViewPhoto scrollView,
                         int x, int y, int oldX, int oldY);
}
