/*
 * Answers whether a network is connected, through ConnectivityManager's active network; the
 * no-argument form uses the context from DisplayMetrics.getContext().
 */
package com.application.vfeed.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device currently has a connected network.
 */
public class OnlineCheck {

    public static boolean isOnline() {
        return isOnline(DisplayMetrics.getContext());
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return netInfo != null && netInfo.isConnected();
    }
}
