/*
 * Keeps one process-wide slot for the gif VideoView currently in use, and decides whether gifs
 * should start playing on their own. The slot is read and written only through the static getter
 * and setter.
 */
package com.application.vfeed.section.newsFeed.gif;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.DisplayMetrics;

import tcking.github.com.giraffeplayer2.VideoView;

public class GifHelper {
    private static VideoView currentPlayerView;

    public static VideoView getCurrentPlayerView() {
        return currentPlayerView;
    }

    public static void setCurrentPlayerView(VideoView currentPlayerView) {
        GifHelper.currentPlayerView = currentPlayerView;
    }

    /**
     * Returns true only when gif autoplay is enabled and, if the Wi-Fi-only option is also
     * enabled, the Wi-Fi network reports connected. With autoplay off, the Wi-Fi state is not
     * consulted, and both settings are re-read on every call.
     */
    public static boolean getAutoPlayGif(){
        boolean autoPlay = false;
        ConnectivityManager connManager = (ConnectivityManager) DisplayMetrics
                .getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (SettingsShared.isGifAutoPlay()) {
            autoPlay = true;
            if (SettingsShared.isGifAutoPlayWiFi()) {
                if (!mWifi.isConnected()) {
                    autoPlay = false;
                }
            }
        }
        return autoPlay;
    }
}
