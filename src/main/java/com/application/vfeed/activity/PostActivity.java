/*
 * Shows a single wall post, photo or video and its comments, taking the API method names from the
 * "type" extra in onCreate. getPost loads the item, setPost shows it and then calls getLikes for
 * the liker strip. getComments loads the comments, parseComments joins them to their authors, and
 * setComments turns them into rows. The comments field and the adapter rows are kept in the same
 * order, so an index from one is valid in the other. replyToComment is set by reply, used by
 * sendComment, and reset once a send succeeds.
 */
package com.application.vfeed.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.application.vfeed.R;
import com.application.vfeed.comments.DialogLongItemClick;
import com.application.vfeed.comments.SetPostLikes;
import com.application.vfeed.model.Comment;
import com.application.vfeed.model.FeedCard;
import com.application.vfeed.section.SectionListActivity;
import com.application.vfeed.section.SectionListAdapter;
import com.application.vfeed.section.likelist.ActivityLikeList;
import com.application.vfeed.section.newsFeed.NewsFeedAdapter;
import com.application.vfeed.utils.ParseData;
import com.application.vfeed.utils.SharedHelper;
import com.application.vfeed.utils.TimeFormatter;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One wall post, photo or video ("ownerId", "postId" and "type" extras: "post"/"wall", "photo" or
 * "video") with the users who liked it and its comments. A long press on a comment opens
 * DialogLongItemClick (reply, copy, delete, likes); the field at the bottom sends a comment.
 */
public class PostActivity extends SlideMenuActivity {
    private String ownerId, postId, type;
    /**
     * API section and item parameter of the type: wall/post_id, photos/photo_id, video/video_id.
     */
    private String method = "wall", itemKey = "post_id", likesType = "post", linkType = "wall";
    /**
     * Holds one card at most, the item shown above the comments.
     */
    private NewsFeedAdapter postAdapter;
    private SectionListAdapter commentsAdapter = new SectionListAdapter();
    /**
     * Replaced on each reload; indexOf on it finds a comment's row position.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    private EditText commentText;
    /**
     * Holds the id of the comment being answered, or null for a top-level comment.
     */
    private String replyToComment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        initSlideMenu(R.color.transparent, R.color.transparent);

        ownerId = getIntent().getStringExtra("ownerId");
        postId = getIntent().getStringExtra("postId");
        type = getIntent().getStringExtra("type");
        // Without both ids nothing can be requested, so the activity closes at once.
        if (ownerId == null || postId == null) {
            finish();
            return;
        }
        // Any other type, null included, keeps the wall defaults.
        if ("photo".equals(type)) {
            method = "photos";
            itemKey = "photo_id";
            likesType = linkType = "photo";
            setTitle("Фотография");
        } else if ("video".equals(type)) {
            method = "video";
            itemKey = "video_id";
            likesType = linkType = "video";
            setTitle("Видеозапись");
        } else {
            setTitle("Запись");
        }

        RecyclerView postRecycler = (RecyclerView) findViewById(R.id.post_recycler);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        postRecycler.setLayoutManager(llm);
        postRecycler.setNestedScrollingEnabled(false);
        postAdapter = new NewsFeedAdapter(null, true, false, llm);
        postRecycler.setAdapter(postAdapter);

        RecyclerView commentsRecycler = (RecyclerView) findViewById(R.id.recycler);
        commentsRecycler.setLayoutManager(new LinearLayoutManager(this));
        commentsRecycler.setNestedScrollingEnabled(false);
        commentsRecycler.setAdapter(commentsAdapter);

        commentText = (EditText) findViewById(R.id.post_comment_text);
        findViewById(R.id.post_comment_send).setOnClickListener(v -> sendComment());
        findViewById(R.id.post_likes).setOnClickListener(v -> {
            Intent intent = new Intent(this, ActivityLikeList.class);
            intent.putExtra("ownerId", ownerId);
            intent.putExtra("itemId", postId);
            intent.putExtra("type", likesType);
            startActivity(intent);
        });

        getPost();
        getComments();
    }

    private void getPost() {
        VKRequest request;
        // Every method addresses the item as "owner_item", for example "-1_42", and asks for
        // extended data.
        if ("photos".equals(method))
            request = new VKRequest("photos.getById", VKParameters.from("photos", ownerId + "_" + postId, "extended", 1));
        else if ("video".equals(method))
            request = new VKRequest("video.get", VKParameters.from("videos", ownerId + "_" + postId, "extended", 1));
        else
            request = new VKRequest("wall.getById", VKParameters.from("posts", ownerId + "_" + postId, "extended", 1));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Wall posts go through the shared feed parser so the card matches the news feed;
                // only the first parsed card is shown.
                if ("wall".equals(method)) {
                    new ParseData(getApplicationContext(), response).getFeed("", new ParseData.GetNewsFeedListener() {
                        @Override
                        public void onError() {
                        }

                        @Override
                        public void getFeedCard(ArrayList<FeedCard> feedCards, String endTime, String startFrom) {
                            if (feedCards.size() > 0) setPost(feedCards.get(0));
                        }
                    });
                } else {
                    try {
                        // photos.getById answers with an array, while video.get answers with an
                        // object holding "items", so both shapes are accepted.
                        Object res = response.json.get("response");
                        JSONObject item = res instanceof JSONArray ? ((JSONArray) res).getJSONObject(0)
                                : ((JSONObject) res).getJSONArray("items").getJSONObject(0);
                        setPost(mediaCard(item));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(VKError error) {
                if (!isFinishing()) {
                    // The failed request is scheduled again after 500 ms, and super.onError still
                    // runs.
                    if (error.toString().contains("code: 6"))
                        new Handler().postDelayed(() -> getPost(), 500);
                    super.onError(error);
                }
            }
        });
    }

    /**
     * A photo or video shown as a card: its picture, text and counters.
     */
    private FeedCard mediaCard(JSONObject item) throws JSONException {
        // The card is built only from the item JSON and the intent ids.
        FeedCard card = new FeedCard();
        card.setType(likesType);
        card.setOwnerId(ownerId);
        card.setSourceId(ownerId);
        card.setPostId(postId);
        card.setDate(item.optLong("date"));
        // Photos use their text and one photo URL. Videos join title and description with a
        // newline, so two empty fields still give "\n".
        if ("photos".equals(method)) {
            card.setText(item.optString("text"));
            card.getPhotos().add(SectionListActivity.photoUrl(item));
        } else {
            card.setText(item.optString("title") + "\n" + item.optString("description"));
            card.setVideoPhoto(item.optString("photo_320", null));
        }
        JSONObject likes = item.optJSONObject("likes");
        if (likes != null) {
            // A zero like count is stored as an empty string, so 0 becomes "" and 7 becomes "7".
            // Missing user_likes and can_like default to "0" and "1".
            card.setLikes(likes.optInt("count") == 0 ? "" : String.valueOf(likes.optInt("count")));
            card.setUserLikes(likes.optString("user_likes", "0"));
            card.setCanLike(likes.optString("can_like", "1"));
        }
        if (item.optJSONObject("comments") != null)
            card.setComments(String.valueOf(item.getJSONObject("comments").optInt("count")));
        return card;
    }

    private void setPost(FeedCard feedCard) {
        // The request can finish after the activity starts closing; in that case nothing is shown.
        if (isFinishing()) return;
        ArrayList<FeedCard> cards = new ArrayList<>();
        cards.add(feedCard);
        postAdapter.setData(cards);
        // Likers are requested only once the card exists, since their results are written into
        // this card.
        getLikes(feedCard);
    }

    /**
     * The first likers for the "liked by" line under the post.
     */
    private void getLikes(FeedCard feedCard) {
        // Only three likers are fetched, but the response's total count is stored for the line's
        // "and N more".
        VKRequest request = new VKRequest("likes.getList", VKParameters.from("type", likesType,
                "owner_id", ownerId, "item_id", postId, "extended", 1, "count", 3));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject res = response.json.getJSONObject("response");
                    JSONArray items = res.getJSONArray("items");
                    feedCard.setLikesListCount(res.getInt("count"));
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject user = items.getJSONObject(i);
                        // Slots without a photo keep only the white circle, so the list stops at
                        // the first liker without one.
                        String photo = user.optString("photo_100");
                        // size() equals i only while every earlier liker had a photo. For example,
                        // photos at 0 and 2 with none at 1 leave one photo.
                        if (!photo.isEmpty() && feedCard.getLikesListPhotos().size() == i)
                            feedCard.getLikesListPhotos().add(photo);
                        // Communities in the list carry "name" instead of "first_name".
                        feedCard.getLikesListFirstNames().add(user.has("first_name")
                                ? user.getString("first_name") : user.optString("name"));
                    }
                    // The likes line is built only when at least one liker came back.
                    if (!isFinishing() && items.length() > 0)
                        new SetPostLikes(feedCard, (RelativeLayout) findViewById(R.id.post_likes));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void getComments() {
        // Only the first 100 comments are loaded, oldest first, with like data and author photos.
        VKRequest request = new VKRequest(method + ".getComments", VKParameters.from("owner_id", ownerId,
                itemKey, postId, "extended", 1, "need_likes", 1, "count", 100, "sort", "asc",
                "fields", "photo_100"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    setComments(parseComments(response.json.getJSONObject("response")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                if (!isFinishing()) {
                    if (error.toString().contains("code: 6"))
                        new Handler().postDelayed(() -> getComments(), 500);
                    super.onError(error);
                }
            }
        });
    }

    private ArrayList<Comment> parseComments(JSONObject res) throws JSONException {
        // Authors are looked up by the comment's from_id. Community ids get a leading minus to
        // match their negative from_id, so community 5 is stored as "-5".
        HashMap<String, JSONObject> authors = new HashMap<>();
        JSONArray profiles = res.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++)
            authors.put(profiles.getJSONObject(i).getString("id"), profiles.getJSONObject(i));
        JSONArray groups = res.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++)
            authors.put("-" + groups.getJSONObject(i).getString("id"), groups.getJSONObject(i));

        ArrayList<Comment> result = new ArrayList<>();
        JSONArray items = res.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            Comment comment = new Comment();
            comment.setId(item.getString("id"));
            comment.setFromId(item.optString("from_id"));
            comment.setOwnerId(ownerId);
            comment.setDate(String.valueOf(item.optLong("date")));
            comment.setTextComment(item.optString("text"));
            // A from_id with no matching profile or group leaves the name and photo unset.
            JSONObject author = authors.get(comment.getFromId());
            if (author != null) {
                // Community authors have "name"; users have first and last names.
                comment.setFirstName(author.has("name") ? author.getString("name") : author.optString("first_name"));
                comment.setLastName(author.optString("last_name"));
                comment.setPhoto100(author.optString("photo_100", null));
            }
            JSONObject likes = item.optJSONObject("likes");
            if (likes != null) {
                comment.setLikesCount(likes.optInt("count"));
                comment.setUserLike(likes.optInt("user_likes"));
                comment.setCanLike(likes.optInt("can_like"));
            }
            JSONArray attachments = item.optJSONArray("attachments");
            for (int j = 0; attachments != null && j < attachments.length(); j++) {
                JSONObject attachment = attachments.getJSONObject(j);
                // Only photo and sticker attachments are kept; other types are skipped.
                if (attachment.getString("type").equals("photo"))
                    comment.setPhoto604(SectionListActivity.photoUrl(attachment.getJSONObject("photo")));
                else if (attachment.getString("type").equals("sticker"))
                    comment.setSticker(attachment.getJSONObject("sticker").optString("sticker_id"));
            }
            result.add(comment);
        }
        return result;
    }

    private void setComments(ArrayList<Comment> comments) {
        if (isFinishing()) return;
        // The field is replaced before the rows are built, so list indices and adapter positions
        // stay equal.
        this.comments = comments;
        ArrayList<SectionListAdapter.Row> rows = new ArrayList<>();
        for (Comment comment : comments) {
            // A missing first name becomes empty, and a space is added only before a non-empty
            // last name.
            String name = (comment.getFirstName() == null ? "" : comment.getFirstName())
                    + (comment.getLastName() == null || comment.getLastName().isEmpty() ? "" : " " + comment.getLastName());
            String subtitle = comment.getTextComment();
            if (comment.getPhoto604().size() > 0) subtitle += (subtitle.isEmpty() ? "" : "\n") + "[фотография]";
            if (comment.getSticker() != null) subtitle += (subtitle.isEmpty() ? "" : "\n") + "[стикер]";
            // The date was stored from optLong, so it always parses, giving 0 when absent. For
            // example, text "hi" with a photo and 3 likes gives "hi\n[фотография]\n" plus the time
            // and " · ♥ 3".
            subtitle += "\n" + new TimeFormatter(Long.parseLong(comment.getDate())).getTimeStringFeed();
            if (comment.getLikesCount() > 0) subtitle += " · ♥ " + comment.getLikesCount();
            rows.add(new SectionListAdapter.Row(comment.getPhoto100(), name, subtitle, null)
                    .setLongClick(v -> {
                        showCommentDialog(comment);
                        return true;
                    }));
        }
        commentsAdapter.setRows(rows);
    }

    private void showCommentDialog(Comment comment) {
        int position = comments.indexOf(comment);
        // Deletion is offered only when the post's owner is the signed-in user, using the
        // "ownerId" that MainActivity stores; the comment's author is not checked.
        boolean canDelete = ownerId.equals(SharedHelper.getString("ownerId", ""));
        new DialogLongItemClick(this, comment, position, ownerId, postId, linkType, canDelete,
                new DialogLongItemClick.DialogResultListener() {
                    @Override
                    public void onResponse() {
                        reply(comment);
                    }

                    @Override
                    public void onResponseFromGroup() {
                        // Both reply choices lead to the same reply as the signed-in user.
                        reply(comment);
                    }

                    @Override
                    public void onDelete() {
                        deleteComment(comment);
                    }
                });
    }

    private void reply(Comment comment) {
        // The reply target lasts until a send succeeds, even if the field text is edited.
        replyToComment = comment.getId();
        commentText.setText(comment.getFirstName() + ", ");
        // The cursor is placed after the "Name, " prefix so typing continues from it.
        commentText.setSelection(commentText.getText().length());
        commentText.requestFocus();
    }

    private void deleteComment(Comment comment) {
        VKRequest request = new VKRequest(method + ".deleteComment",
                VKParameters.from("owner_id", ownerId, "comment_id", comment.getId()));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // The index is looked up again on completion because a reload may have replaced
                // the list. If the comment is gone, nothing is removed.
                int position = comments.indexOf(comment);
                if (!isFinishing() && position >= 0) {
                    comments.remove(position);
                    commentsAdapter.removeAt(position);
                }
            }

            @Override
            public void onError(VKError error) {
                showToast("Не удалось удалить комментарий");
                super.onError(error);
            }
        });
    }

    private void sendComment() {
        String message = commentText.getText().toString().trim();
        // Whitespace-only input is trimmed to empty and sends nothing.
        if (message.isEmpty()) return;
        VKParameters parameters = VKParameters.from("owner_id", ownerId, itemKey, postId, "message", message);
        // reply_to_comment is sent only while a reply target is set.
        if (replyToComment != null)
            parameters.put("reply_to_comment", replyToComment);
        VKRequest request = new VKRequest(method + ".createComment", parameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (isFinishing()) return;
                commentText.setText("");
                replyToComment = null;
                // After a successful send the whole list is reloaded, which brings in the new
                // comment.
                getComments();
            }

            @Override
            public void onError(VKError error) {
                showToast("Не удалось отправить комментарий");
                super.onError(error);
            }
        });
    }
}
