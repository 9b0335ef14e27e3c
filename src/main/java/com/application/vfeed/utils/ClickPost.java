package com.application.vfeed.utils;

import android.content.Context;
import android.content.Intent;

import com.application.vfeed.activity.PostActivity;

/**
 * Opens one wall post, photo or video with its comments. A null type means "post".
 */
public class ClickPost {

    public ClickPost(Context context, String ownerId, String postId, String type) {
        Intent intent = new Intent(context, PostActivity.class);
        intent.putExtra("ownerId", ownerId);
        intent.putExtra("postId", postId);
        intent.putExtra("type", type == null ? "post" : type);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
