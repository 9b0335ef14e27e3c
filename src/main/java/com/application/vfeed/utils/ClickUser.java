package com.application.vfeed.utils;

import android.content.Context;
import android.content.Intent;

import com.application.vfeed.activity.GroupPageActivity;
import com.application.vfeed.activity.UserPageActivity;

/**
 * Opens a profile: a negative id ("-123") is a group page, any other id a user page. The id is
 * passed unchanged as the "ownerId" extra.
 */
public class ClickUser {

    public ClickUser(Context context, String id) {
        if (id == null || id.isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, id.startsWith("-") ? GroupPageActivity.class : UserPageActivity.class);
        intent.putExtra("ownerId", id);
        // The context may be the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
