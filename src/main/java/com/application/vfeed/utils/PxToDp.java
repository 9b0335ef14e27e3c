/*
 * Converts between dp and pixels with the display density, rounding to the nearest integer: at
 * density 2, 10 dp gives 20 px.
 */
package com.application.vfeed.utils;

import android.content.Context;

public class PxToDp {

    public int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
