package com.application.vfeed.utils;

import android.content.Context;
import android.content.Intent;

import com.application.vfeed.section.friends.ActivityFriendsAttach;

/**
 * Opens the friends list of a user. A null id opens the signed-in user's friends.
 */
public class ClickFriends {

    public ClickFriends(Context context, String ownerId) {
        Intent intent = new Intent(context, ActivityFriendsAttach.class);
        if (ownerId != null) {
            intent.putExtra("ownerId", ownerId);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
