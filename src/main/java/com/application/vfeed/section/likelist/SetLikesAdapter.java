/*
 * Attaches a LikesAdapter over the given users to the RecyclerView found in the view, with a
 * vertical linear layout. A tap on any row opens that user's profile page, passing the user's id
 * as "ownerId". No reference to the adapter is kept, so the list cannot be updated afterwards
 * through this class.
 */
package com.application.vfeed.section.likelist;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.application.vfeed.R;
import com.application.vfeed.activity.UserPageActivity;
import com.application.vfeed.model.User;

import java.util.ArrayList;

public class SetLikesAdapter {
    public SetLikesAdapter(final Context context, View v, boolean search, boolean request, ArrayList<User> users) {
        final RecyclerView recyclerView = v.findViewById(R.id.recycler);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        LikesAdapter likesAdapter = new LikesAdapter(users, search, request);
        recyclerView.setAdapter(likesAdapter);
        likesAdapter.setClickListener(user -> {
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtra("ownerId", user.getId());
            // NEW_TASK allows starting the activity from a context that may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        });
    }
}
