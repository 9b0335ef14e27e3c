package com.application.vfeed.utils;

import android.content.Intent;

import com.application.vfeed.activity.PostActivity;

/**
 * Opens a video in PostActivity (type "video"), which plays it through InitWebViewVideo. The
 * access key of a private video travels as the "accessKey" extra.
 */
public class ClickVideo {

    public void goToActivity(String ownerId, String videoId, String accessKey) {
        Intent intent = new Intent(DisplayMetrics.getContext(), PostActivity.class);
        intent.putExtra("ownerId", ownerId);
        intent.putExtra("postId", videoId);
        intent.putExtra("type", "video");
        intent.putExtra("accessKey", accessKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DisplayMetrics.getContext().startActivity(intent);
    }
}
