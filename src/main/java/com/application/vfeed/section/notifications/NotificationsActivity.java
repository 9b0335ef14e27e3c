/*
 * Lists VK notifications as rows for the shared section-list screen. request() builds a
 * notifications.get call whose filter depends on the "filters" extra, owners() indexes the
 * response's profiles and groups by id, and row() turns each item into a row whose names come from
 * that index. Group ids are stored with a leading minus so they match the signed ids in from_id,
 * and row() only finds names once owners() has been fed the same response. Each row's click opens
 * the post through ClickPost.
 */
package com.application.vfeed.section.notifications;

import com.application.vfeed.section.SectionListActivity;
import com.application.vfeed.section.SectionListAdapter;
import com.application.vfeed.utils.ClickPost;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The answers to the user's posts (notifications.get: wall posts and comments, the "fragment_reply"
 * section) or, with the "filters" extra "likes", who liked them (the "Like" section that a like
 * push opens). A tap opens the post.
 */
public class NotificationsActivity extends SectionListActivity {
    /**
     * Keyed by signed owner id: a user as "5", a group as "-5". Entries from later responses are
     * added and never cleared, and a repeated id overwrites the earlier object.
     */
    private HashMap<String, JSONObject> owners = new HashMap<>();

    private boolean likes() {
        return "likes".equals(getIntent().getStringExtra("filters"));
    }

    @Override
    protected String title() {
        return likes() ? "Понравилось" : "Ответы";
    }

    @Override
    protected VKRequest request() {
        return new VKRequest("notifications.get", VKParameters.from("filters",
                likes() ? "likes" : "wall,mentions,comments", "count", 100));
    }

    @Override
    protected void owners(JSONObject response) throws JSONException {
        JSONArray profiles = response.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++)
            owners.put(profiles.getJSONObject(i).getString("id"), profiles.getJSONObject(i));
        JSONArray groups = response.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++)
            owners.put("-" + groups.getJSONObject(i).getString("id"), groups.getJSONObject(i));
    }

    private String name(String id) {
        JSONObject owner = owners.get(id);
        if (owner == null) return "";
        // Groups carry "name", users carry first_name and last_name. An unknown id yields an empty
        // string, so a missing owner leaves an empty title segment instead of throwing.
        return owner.has("name") ? owner.optString("name") : owner.optString("first_name") + " " + owner.optString("last_name");
    }

    @Override
    protected SectionListAdapter.Row row(JSONObject item) throws JSONException {
        JSONObject feedback = item.getJSONObject("feedback");
        // Without "parent" the feedback itself is the post, so owner_id and id are read from it.
        JSONObject post = item.has("parent") ? item.getJSONObject("parent") : feedback;
        String title, text;
        // Like notifications hold the likers under feedback.items, and their names are joined,
        // e.g. two likers give "A B, C D".
        if (feedback.has("items")) {
            JSONArray from = feedback.getJSONArray("items");
            title = "";
            for (int i = 0; i < from.length(); i++)
                title += (i > 0 ? ", " : "") + name(from.getJSONObject(i).getString("from_id"));
            text = "Понравилась запись: " + post.optString("text");
        } else {
            title = name(feedback.optString("from_id"));
            text = item.getString("type").equals("wall") ? "Запись на стене: " + feedback.optString("text")
                    : feedback.optString("text") + "\nК записи: " + post.optString("text");
        }
        // A merged like row has no single author, so it gets no avatar.
        JSONObject author = feedback.has("items") ? null : owners.get(feedback.optString("from_id"));
        String postOwner = post.getString("owner_id"), postId = post.getString("id");
        return new SectionListAdapter.Row(author == null ? null : author.optString("photo_100", null), title, text,
                v -> new ClickPost(this, postOwner, postId, "post"));
    }
}
