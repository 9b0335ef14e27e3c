/*
 * Shows a paged list of one user's followers, taken from the owner id extra. The first page is
 * requested at offset 0 when the list is built. Each later page is asked for by the scroll
 * listener at the adapter's current item count. Every parsed page is added to the same adapter,
 * and tapping a row opens that user through ClickUser.
 */
package com.application.vfeed.section.friends;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.application.vfeed.R;
import com.application.vfeed.activity.SlideMenuActivity;
import com.application.vfeed.model.User;
import com.application.vfeed.utils.ClickUser;
import com.application.vfeed.utils.EndlessRecyclerViewScrollListener;
import com.application.vfeed.utils.ParseData;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

public class ActivitySubscribers extends SlideMenuActivity {
    private FriendsAdapter friendsAdapter;
    private String ownerId;
    /**
     * True from the first onResume until onDestroy; responses that arrive outside that window are
     * dropped, while a page that arrives when the screen is only paused is still added.
     */
    private boolean active;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_view_slide_menu);
        ButterKnife.bind(this);

        initSlideMenu(R.color.transparent, R.color.transparent);
        ownerId = getIntent().getStringExtra("ownerId");
        initAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen, but the call still falls through to the base handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;
    }


    private void initAdapter() {
        RecyclerView recyclerView = findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        friendsAdapter = new FriendsAdapter(false, false);
        recyclerView.setAdapter(friendsAdapter);
        friendsAdapter.setClickListener(user -> new ClickUser(ActivitySubscribers.this, user.getId()));

        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The offset is the adapter's current item count, so with 40 rows shown the next
                // request starts at offset 40.
                getData(friendsAdapter.getItemCount());
            }
        });

        getData(0);
    }

    /**
     * Requests up to 20 followers of ownerId from the given offset, with avatar and online fields,
     * and passes the parsed users to addData. No onError is overridden here, so a failed page adds
     * nothing and the list stays as it was.
     */
    private void getData(int offset) {
        VKRequest request = new VKRequest("users.getFollowers", VKParameters.from("user_id", ownerId,
                "count", 20, "offset", offset, "fields", "photo_100,online"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // A page that arrives after the screen is destroyed is discarded.
                if (active) {
                    ParseData parseData = new ParseData(ActivitySubscribers.this, response);
                    parseData.getFriendsList(new ArrayList<>(),
                            (users, countFact) -> addData(users));
                }
            }
        });
    }

    private void addData(ArrayList<User> users) {
        friendsAdapter.addData(users);
    }
}
