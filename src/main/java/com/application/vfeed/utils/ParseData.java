/*
 * Reads the JSON of the one VKResponse given at construction, and each public method hands its
 * result to a listener instead of returning it. getFriendsList maps each item through parseUser
 * and appends it to the caller's list. getFeed first builds a map from owner id to profile or
 * group. It then fills one FeedCard per post through parsePost, which sends the attachments of the
 * post and of its first repost through parseAttachments and photoUrl.
 */
package com.application.vfeed.utils;

import android.content.Context;

import com.application.vfeed.model.FeedCard;
import com.application.vfeed.model.User;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Turns VK API responses into the app's models: user lists (friends.get, users.search,
 * users.getFollowers, execute.friends_get) and feed cards (newsfeed.get, wall.get with
 * extended=1).
 */
public class ParseData {

    private final VKResponse response;

    public ParseData(Context context, VKResponse response) {
        this.response = response;
    }

    /**
     * Appends the users of response.items (or of a plain response array) to users. countFact is
     * the number of users this response held.
     */
    public void getFriendsList(ArrayList<User> users, GetFriendsListListener listener) {
        // Counts only the users this call adds; users may already hold earlier pages, so its size
        // can differ.
        int countFact = 0;
        try {
            // optJSONObject gives null when "response" is an array, so both the items-wrapped form
            // and a bare array are read; any other shape throws, and the listener is still called
            // below with the list unchanged.
            JSONArray items = response.json.optJSONObject("response") != null
                    ? response.json.getJSONObject("response").getJSONArray("items")
                    : response.json.getJSONArray("response");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries that aren't JSON objects are skipped and not counted.
                if (item == null) {
                    continue;
                }
                users.add(parseUser(item));
                countFact++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        listener.onResult(users, countFact);
    }

    private User parseUser(JSONObject item) {
        User user = new User();
        user.setId(item.optString("id"));
        user.setFirstName(item.optString("first_name"));
        user.setLastName(item.optString("last_name"));
        user.setPhoto50(item.optString("photo_50", null));
        // Unlike the other sizes, a missing photo_100 falls back to a fixed placeholder image, so
        // a row has an avatar to show.
        user.setPhoto100(item.optString("photo_100", "https://vk.com/images/deactivated_100.png"));
        user.setPhoto200(item.optString("photo_200", null));
        // online, online_mobile and sex default to "0" when absent.
        user.setOnline(item.optString("online", "0"));
        user.setOnlineMobile(item.optString("online_mobile", "0"));
        user.setSex(item.optString("sex", "0"));
        user.setScreenName(item.optString("screen_name", null));
        // The city title is set only when a city object is present.
        if (item.optJSONObject("city") != null) {
            user.setCityTitle(item.optJSONObject("city").optString("title"));
        }
        return user;
    }

    /**
     * Parses the posts of a newsfeed.get or wall.get (extended) response. Posts dated at or after
     * endTime (a unix time from the previous page; empty for the first page) are skipped as
     * already shown. The listener gets the date of the last post as the next endTime, and
     * next_from as startFrom (empty when there is no next page).
     */
    public void getFeed(String endTime, GetNewsFeedListener listener) {
        try {
            JSONObject res = response.json.getJSONObject("response");
            // Supplies author names and photos; profiles go in under their id and groups under
            // their id with a leading minus, so they match negative community ids in source_id and
            // from_id.
            HashMap<String, JSONObject> owners = new HashMap<>();
            JSONArray profiles = res.optJSONArray("profiles");
            for (int i = 0; profiles != null && i < profiles.length(); i++) {
                owners.put(profiles.getJSONObject(i).getString("id"), profiles.getJSONObject(i));
            }
            JSONArray groups = res.optJSONArray("groups");
            for (int i = 0; groups != null && i < groups.length(); i++) {
                owners.put("-" + groups.getJSONObject(i).getString("id"), groups.getJSONObject(i));
            }

            // A null or empty endTime turns the filter off; a non-numeric one throws
            // NumberFormatException and ends in onError.
            long bound = endTime == null || endTime.isEmpty() ? 0 : Long.parseLong(endTime);
            ArrayList<FeedCard> feedCards = new ArrayList<>();
            long lastDate = 0;
            JSONArray items = res.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // newsfeed.get mixes in other item types (photo, friend, ...); only posts are kept.
                if (item.has("type") && !item.getString("type").equals("post")) {
                    continue;
                }
                // lastDate is taken before the filter, so a skipped post still moves it: with
                // endTime "1000" and posts dated 1005, 999, 990, the first is dropped, two cards
                // are made and the next endTime is "990".
                lastDate = item.optLong("date");
                if (bound > 0 && lastDate >= bound) {
                    continue;
                }
                feedCards.add(parsePost(item, owners));
            }
            // With no post on the page (empty, or only non-post items) lastDate stays 0, and the
            // incoming endTime is passed back unchanged.
            listener.getFeedCard(feedCards, lastDate > 0 ? String.valueOf(lastDate) : endTime,
                    res.optString("next_from", ""));
        } catch (JSONException | NumberFormatException e) {
            // A required field missing from any post, such as an attachment without its body,
            // drops the whole page: the listener gets onError and no cards.
            e.printStackTrace();
            listener.onError();
        }
    }

    private FeedCard parsePost(JSONObject item, HashMap<String, JSONObject> owners) throws JSONException {
        FeedCard card = new FeedCard();
        card.setType("post");
        // newsfeed.get names the wall source_id and the id post_id; wall.get uses owner_id and id.
        String ownerId = item.has("source_id") ? item.getString("source_id") : item.getString("owner_id");
        // Name and photo come from the author, so a user's post on a community wall shows that
        // user; an author missing from owners gives an empty name and a null photo.
        String authorId = item.has("from_id") ? item.getString("from_id") : ownerId;
        card.setSourceId(ownerId);
        card.setOwnerId(ownerId);
        card.setPostId(item.has("post_id") ? item.getString("post_id") : item.getString("id"));
        card.setDate(item.optLong("date"));
        card.setText(item.optString("text"));
        card.setName(ownerName(owners.get(authorId)));
        card.setPhoto(owners.get(authorId) == null ? null : owners.get(authorId).optString("photo_100", null));

        // Counters that are missing or 0 become empty strings through counter; can_like defaults
        // to "1" and can_post to "0".
        JSONObject likes = item.optJSONObject("likes");
        if (likes != null) {
            card.setLikes(counter(likes));
            card.setUserLikes(likes.optString("user_likes", "0"));
            card.setCanLike(likes.optString("can_like", "1"));
        }
        if (item.optJSONObject("reposts") != null) card.setReposts(counter(item.getJSONObject("reposts")));
        if (item.optJSONObject("comments") != null) {
            card.setComments(counter(item.getJSONObject("comments")));
            card.setCanComment(item.getJSONObject("comments").optString("can_post", "0"));
        }
        if (item.optJSONObject("views") != null) card.setViews(counter(item.getJSONObject("views")));

        // The post's attachments and the repost's attachments go into the same lists on the card,
        // post first, so for video and link the post's own one wins.
        parseAttachments(item.optJSONArray("attachments"), card);

        JSONArray copyHistory = item.optJSONArray("copy_history");
        if (copyHistory != null && copyHistory.length() > 0) {
            // Only the first copy_history entry is read.
            JSONObject repost = copyHistory.getJSONObject(0);
            // The repost author falls back to owner_id, or "" when that is missing too, which
            // matches no owner and gives an empty name.
            String repostAuthor = repost.has("from_id") ? repost.getString("from_id") : repost.optString("owner_id");
            card.setUserIdRe(repostAuthor);
            card.setNameRe(ownerName(owners.get(repostAuthor)));
            card.setPhotoRe(owners.get(repostAuthor) == null ? null : owners.get(repostAuthor).optString("photo_100", null));
            card.setTextRe(repost.optString("text"));
            parseAttachments(repost.optJSONArray("attachments"), card);
        }
        return card;
    }

    private void parseAttachments(JSONArray attachments, FeedCard card) throws JSONException {
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            JSONObject attachment = attachments.getJSONObject(i);
            // Each body sits under a key equal to its type; a missing body throws and fails the
            // page in getFeed. Other types are ignored.
            String type = attachment.getString("type");
            JSONObject body = attachment.getJSONObject(type);
            switch (type) {
                case "photo":
                    card.getPhotos().add(photoUrl(body));
                    break;
                case "doc":
                    JSONObject preview = body.optJSONObject("preview");
                    // Only docs with a video preview are kept; the preview list gets null when no
                    // photo exists, so it stays index-aligned with getGifMp4.
                    if (preview != null && preview.optJSONObject("video") != null) {
                        card.getGifMp4().add(preview.getJSONObject("video").getString("src"));
                        card.getGifPreview().add(preview.optJSONObject("photo") != null
                                ? photoUrl(preview.getJSONObject("photo")) : null);
                    }
                    break;
                case "video":
                    // First video wins, from the post or else from the repost; the thumbnail
                    // prefers photo_320, then photo_130.
                    if (card.getVideoId() == null) {
                        card.setVideoId(body.getString("owner_id") + "_" + body.getString("id"));
                        card.setVideoAccessKey(body.optString("access_key", null));
                        card.setVideoTitle(body.optString("title"));
                        card.setVideoPhoto(body.optString("photo_320", body.optString("photo_130", null)));
                    }
                    break;
                case "link":
                    // Links follow the same first-wins rule as video.
                    if (card.getLinkUrl() == null) {
                        card.setLinkUrl(body.optString("url"));
                        card.setLinkTitle(body.optString("title"));
                    }
                    break;
            }
        }
    }

    /**
     * The largest size of a photo: from "sizes" (API 5.77 and later) or the photo_NNN fields.
     */
    private String photoUrl(JSONObject photo) throws JSONException {
        JSONArray sizes = photo.optJSONArray("sizes");
        if (sizes != null && sizes.length() > 0) {
            // A size replaces the best one only on a strictly greater width, so ties keep the
            // earlier entry: widths 130, 604, 604 pick the first 604. A size with no width counts
            // as 0.
            JSONObject best = sizes.getJSONObject(0);
            for (int i = 1; i < sizes.length(); i++) {
                if (sizes.getJSONObject(i).optInt("width") > best.optInt("width")) {
                    best = sizes.getJSONObject(i);
                }
            }
            // Takes "url" when present, otherwise "src".
            return best.has("url") ? best.getString("url") : best.optString("src");
        }
        // Keys are tried from largest to smallest; a photo with none of them gives null.
        for (String key : new String[]{"photo_1280", "photo_807", "photo_604", "photo_130", "photo_75"}) {
            if (photo.has(key)) {
                return photo.getString(key);
            }
        }
        return null;
    }

    private String ownerName(JSONObject owner) {
        // An unknown owner gives an empty name rather than null.
        if (owner == null) {
            return "";
        }
        // Groups carry "name"; profiles join first and last name with a space, so "A" and "B" give
        // "A B".
        return owner.has("name") ? owner.optString("name")
                : owner.optString("first_name") + " " + owner.optString("last_name");
    }

    /**
     * A counter's "count" as a string, with 0 as empty (how the feed shows counters).
     */
    private String counter(JSONObject object) {
        // A missing count reads as 0; count 12 gives "12".
        int count = object.optInt("count");
        return count == 0 ? "" : String.valueOf(count);
    }

    public interface GetFriendsListListener {
        void onResult(ArrayList<User> users, int countFact);
    }

    public interface GetNewsFeedListener {
        void onError();

        void getFeedCard(ArrayList<FeedCard> feedCards, String endTime, String startFrom);
    }
}
