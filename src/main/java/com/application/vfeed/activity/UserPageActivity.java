/*
 * Shows a VK user's profile header and wall. onCreate reads the owner id, attaches an initially
 * unfilled NewsFeedAdapter to the list, wires the section links, then starts getInfo and getWall.
 * The two requests are independent and may complete in either order. getInfo builds the header
 * through setHeader, and getWall hands the wall page to ParseData, which fills the adapter. Each
 * callback checks isFinishing before touching views, and each request re-sends itself 500 ms after
 * an error whose text contains "code: 6".
 */
package com.application.vfeed.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.model.FeedCard;
import com.application.vfeed.section.friends.ActivitySubscribers;
import com.application.vfeed.section.newsFeed.NewsFeedAdapter;
import com.application.vfeed.section.photo.PhotosActivity;
import com.application.vfeed.section.video.VideoActivity;
import com.application.vfeed.utils.ClickFriends;
import com.application.vfeed.utils.EndOfWords;
import com.application.vfeed.utils.ParseData;
import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile of the user in the "ownerId" extra: photo, name, online state, status, city and
 * counters from users.get, links to the photos, videos, friends and subscribers, and the wall from
 * wall.get.
 */
public class UserPageActivity extends SlideMenuActivity {
    /**
     * Shared by both requests and by every section this page opens, all of which receive it under
     * the same "ownerId" key.
     */
    protected String ownerId;
    protected NewsFeedAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_page);
        initSlideMenu(R.color.transparent, R.color.transparent);
        setTitle("");

        ownerId = getIntent().getStringExtra("ownerId");
        // No request can be built without an owner, so the page closes at once; the return keeps
        // the rest of onCreate from running on a finishing activity.
        if (ownerId == null) {
            finish();
            return;
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(llm);
        // The adapter stays empty until getWall's parser calls setData on it.
        adapter = new NewsFeedAdapter(null, false, true, llm);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.user_page_photos).setOnClickListener(v -> openSection(PhotosActivity.class));
        findViewById(R.id.user_page_videos).setOnClickListener(v -> openSection(VideoActivity.class));
        // Protected hook: this version sets up friends and subscribers, and an override can put a
        // different link in the same view.
        setThirdLink((TextView) findViewById(R.id.user_page_third));

        getInfo();
        getWall();
    }

    protected void setThirdLink(TextView link) {
        link.setText("Друзья");
        // The ClickFriends object is not kept; constructing it with this activity and ownerId is
        // all the click does.
        link.setOnClickListener(v -> new ClickFriends(this, ownerId));
        View subscribers = findViewById(R.id.user_page_subscribers);
        // The subscribers view is made visible only here, so an override that skips this leaves it
        // as the layout defines it.
        subscribers.setVisibility(View.VISIBLE);
        subscribers.setOnClickListener(v -> openSection(ActivitySubscribers.class));
    }

    protected void openSection(Class<?> activity) {
        Intent intent = new Intent(this, activity);
        intent.putExtra("ownerId", ownerId);
        startActivity(intent);
    }

    protected void getInfo() {
        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", ownerId,
                "fields", "photo_200,online,status,city,counters"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // One id was asked for, so only the first element of the response array is
                    // read.
                    JSONObject user = response.json.getJSONArray("response").getJSONObject(0);
                    // info starts empty so the counters line gets no leading newline when there is
                    // no city; with a city and counters it becomes the city title, a newline, then
                    // both counts joined by " · ". Missing counters read as 0 through optInt.
                    String info = "";
                    if (user.optJSONObject("city") != null)
                        info = user.getJSONObject("city").getString("title");
                    JSONObject counters = user.optJSONObject("counters");
                    if (counters != null) {
                        if (!info.isEmpty()) info += "\n";
                        info += new EndOfWords("друг", "друга", "друзей", "друзей")
                                .setEndOfWords(counters.optInt("friends"))
                                + " · " + new EndOfWords("подписчик", "подписчика", "подписчиков", "подписчиков")
                                .setEndOfWords(counters.optInt("followers"));
                    }
                    // photo_200 falls back to null, and a missing status falls back to an empty
                    // string, which hides that view. A missing first or last name throws, and the
                    // header is then left unset.
                    setHeader(user.getString("first_name") + " " + user.getString("last_name"),
                            user.optString("photo_200", null),
                            user.optInt("online") == 1 ? "online" : "",
                            user.optString("status"), info);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                if (!isFinishing()) {
                    // The error is matched on its string form. Each matching failure schedules one
                    // more attempt, and super.onError still runs for every error.
                    if (error.toString().contains("code: 6"))
                        new Handler().postDelayed(() -> getInfo(), 500);
                    super.onError(error);
                }
            }
        });
    }

    protected void setHeader(String name, String photo, String online, String status, String info) {
        // A response can arrive after the page is closing; views are not touched then.
        if (isFinishing()) return;
        setTitle(name);
        ((TextView) findViewById(R.id.user_page_name)).setText(name);
        setText(R.id.user_page_online, online);
        setText(R.id.user_page_status, status);
        setText(R.id.user_page_info, info);
        // Without a photo URL the ImageView keeps whatever the layout gives it.
        if (photo != null && !photo.isEmpty())
            Picasso.with(this).load(photo).into((ImageView) findViewById(R.id.user_page_photo));
    }

    private void setText(int id, String text) {
        TextView textView = (TextView) findViewById(id);
        textView.setText(text);
        // A null or empty text hides its view, so an offline user shows no online line.
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    protected void getWall() {
        // No offset is sent, so only the first page of at most 50 posts is loaded.
        VKRequest request = new VKRequest("wall.get", VKParameters.from("owner_id", ownerId,
                "count", "50", "extended", "1"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // ParseData gets the application context rather than the activity.
                new ParseData(getApplicationContext(), response).getFeed("", new ParseData.GetNewsFeedListener() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void getFeedCard(ArrayList<FeedCard> feedCards, String endTime, String startFrom) {
                        if (!isFinishing())
                            adapter.setData(feedCards);
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                // Same retry rule as in getInfo.
                if (!isFinishing()) {
                    if (error.toString().contains("code: 6"))
                        new Handler().postDelayed(() -> getWall(), 500);
                    super.onError(error);
                }
            }
        });
    }
}
