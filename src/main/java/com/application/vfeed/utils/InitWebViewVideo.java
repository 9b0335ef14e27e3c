package com.application.vfeed.utils;

import android.annotation.SuppressLint;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

/**
 * Plays a VK video in a WebView through the player URL from video.get. Only one player exists at
 * a time; destroy() stops it (screens other than PostActivity call it on resume).
 */
public class InitWebViewVideo {

    private static WebView currentWebView;

    /**
     * Fetches the video's player URL and loads it into webView. accessKey may be null.
     */
    public static void init(WebView webView, String ownerId, String videoId, String accessKey) {
        destroy();
        currentWebView = webView;
        String videos = ownerId + "_" + videoId + (accessKey != null ? "_" + accessKey : "");
        new VKRequest("video.get", VKParameters.from("videos", videos)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    String player = response.json.getJSONObject("response").getJSONArray("items")
                            .getJSONObject(0).getString("player");
                    if (currentWebView == webView) {
                        load(webView, player);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private static void load(WebView webView, String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }

    public static void destroy() {
        if (currentWebView != null) {
            currentWebView.stopLoading();
            currentWebView.loadUrl("about:blank");
            currentWebView.onPause();
            currentWebView = null;
        }
    }
}
