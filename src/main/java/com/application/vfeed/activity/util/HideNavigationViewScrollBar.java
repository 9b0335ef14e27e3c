package com.application.vfeed.activity.util;

import android.support.design.widget.NavigationView;

/**
 * Hides the vertical scroll bar of the drawer's menu list, the NavigationView's first child.
 */
public class HideNavigationViewScrollBar {

    public HideNavigationViewScrollBar(NavigationView navigationView) {
        if (navigationView != null && navigationView.getChildAt(0) != null)
            navigationView.getChildAt(0).setVerticalScrollBarEnabled(false);
    }
}
