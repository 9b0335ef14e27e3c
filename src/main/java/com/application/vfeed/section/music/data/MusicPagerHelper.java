/*
 * Holds one ViewPager in a static field shared across the process. It stays null until
 * setViewPager runs.
 */
package com.application.vfeed.section.music.data;

import android.support.v4.view.ViewPager;

public class MusicPagerHelper {
    private static ViewPager viewPager;

    public static ViewPager getViewPager() {
        return viewPager;
    }

    public static void setViewPager(ViewPager viewPager) {
        MusicPagerHelper.viewPager = viewPager;
    }
}
