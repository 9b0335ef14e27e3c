/*
 * Wires a RecyclerView in the given view to a FriendsAdapter, and routes row taps according to
 * FriendsData's hide-requests flag. In picking mode, the tapped friend is packed into the calling
 * activity's result and that activity finishes. Otherwise the friend's profile page opens.
 * Scrolling down hides the host activity's floating button and scrolling up shows it again. The
 * two public methods let the owner replace the list or append search results after construction.
 */
package com.application.vfeed.section.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.application.vfeed.R;
import com.application.vfeed.activity.PlayerBaseActivity;
import com.application.vfeed.activity.UserPageActivity;
import com.application.vfeed.model.User;
import com.application.vfeed.utils.EndlessRecyclerViewScrollListener;

import java.util.ArrayList;

public class SetFriendsAdapter {
    private FriendsAdapter friendsAdapter;

    /**
     * Result code passed to setResult when a friend is picked, so the activity that started this
     * screen can recognise the reply.
     */
    private final int RESULT_ATTACH_FRIENDS = 1223;

    /**
     * The context is cast to PlayerBaseActivity when scrolling and to Activity when picking, so it
     * has to be an instance of both. The view must contain R.id.recycler.
     */
    public SetFriendsAdapter(final Context context, View v, boolean search, boolean request, boolean swipe, ArrayList<User> users) {
        final RecyclerView recyclerView = v.findViewById(R.id.recycler);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        friendsAdapter = new FriendsAdapter(users, search, request, swipe);
        recyclerView.setAdapter(friendsAdapter);
        // onLoadMore is left empty, so reaching the end of the list fetches no further pages. Only
        // the scroll-direction handling below has an effect.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive dy means the content moves up, i.e. the user scrolls down, so the
                // button is hidden. A dy of zero or less shows it.
                if (dy > 0) {
                    ((PlayerBaseActivity) context).animateCloseFab();
                } else {
                    ((PlayerBaseActivity) context).animateOpenFab();
                }
            }
        });
        friendsAdapter.setClickListener(new FriendsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(User user) {
                Intent intent = new Intent();
                // Picking mode. Each field of the user goes into the result bundle under its own
                // key, together with a ready-made mention string.
                if (FriendsData.isHideRequests()) {
                    Bundle bundle = new Bundle();
                    // For example, id 42 with the name First Last yields "[id42|First Last] ",
                    // including the trailing space.
                    bundle.putSerializable("user", "[id"+user.getId()+"|"+user.getFirstName()+" "+user.getLastName()+"] ");
                    bundle.putSerializable("userId", user.getId());
                    bundle.putSerializable("userFirstName", user.getFirstName());
                    bundle.putSerializable("userLastName", user.getLastName());
                    bundle.putSerializable("userSex", user.getSex());
                    bundle.putSerializable("ownerPhoto", user.getPhoto100());
                    // The result has to be set before finish(), so that it is delivered to the
                    // activity that started this one.
                    intent.putExtras(bundle);
                    ((Activity)context).setResult(RESULT_ATTACH_FRIENDS, intent);
                    ((Activity)context).finish();
                } else {
                    intent = new Intent(context, UserPageActivity.class);
                    intent.putExtra("ownerId", user.getId());
                    // NEW_TASK lets startActivity succeed even when the context is not an
                    // Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

        });
    }

    public void updateAdapter(ArrayList<User> users) {
        // Both helpers do nothing while the adapter is unset. The constructor always assigns it,
        // so they act on any constructed instance.
        if (friendsAdapter != null) {
            friendsAdapter.setData(users);
        }
    }

    public void addAllUserSearchResult(ArrayList<User> users) {
        if (friendsAdapter != null) {
            friendsAdapter.addAllUserSearchResult(users);
        }
    }
}
