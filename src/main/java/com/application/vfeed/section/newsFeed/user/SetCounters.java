/*
 * Binds a feed card's like, repost and comment counters, and its click actions, to its views. like
 * paints the like icon and count for the card's current state. It then attaches a click listener
 * whose likeClick toggles that state locally first and sends the matching VK likes.add or
 * likes.delete request. The card object is the shared state: likeClick reads and rewrites its
 * userLikes, canLike and likes strings, so later binds of the same card show the toggled state.
 */
package com.application.vfeed.section.newsFeed.user;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.model.FeedCard;
import com.application.vfeed.utils.CheckBigNumbers;
import com.application.vfeed.utils.ClickUser;
import com.application.vfeed.utils.DisplayMetrics;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

public class SetCounters {
    public void setTexts(FeedCard innerFeedCard, TextView countLikes, TextView countReposts, TextView countComments) {
        countLikes.setText(new CheckBigNumbers().change(innerFeedCard.getLikes()));
        countReposts.setText(new CheckBigNumbers().change(innerFeedCard.getReposts()));
        // The comment counter is optional; callers pass null to leave it untouched.
        if (countComments != null)
            countComments.setText(new CheckBigNumbers().change(innerFeedCard.getComments()));
    }

    public void share(final FeedCard innerFeedCard, final TextView countShare, ImageView imageShare, View mItemView) {

        // The listener goes on the whole item view, not on imageShare; a click opens the repost's
        // user only when the card holds a repost user id.
        mItemView.setOnClickListener(v ->
                shareClick(countShare.getContext(), innerFeedCard));
    }

    private void shareClick(Context context, final FeedCard innerFeedCard){
        if (innerFeedCard.getUserIdRe() != null) {
            new ClickUser(context, innerFeedCard.getUserIdRe());
        }
    }

    public void like(final FeedCard innerFeedCard, final TextView countLikes, final ImageView imageLike, View mItemView) {

        // userLikes "1" means liked, and any other non-null value is painted as not liked. A null
        // value is set to "0" so that likeClick, which ignores cards with null userLikes, can act
        // on it.
        if (innerFeedCard.getUserLikes() != null) {
            if (innerFeedCard.getUserLikes().equals("1")) {
                countLikes.setTextColor(ContextCompat.getColor(countLikes.getContext(), R.color.like));
                imageLike.setImageDrawable(ContextCompat.getDrawable(DisplayMetrics.getContext(), R.drawable.ic_post_like2));
            } else {
                imageLike.setImageDrawable(ContextCompat.getDrawable(DisplayMetrics.getContext(), R.drawable.ic_post_like_3));
                countLikes.setTextColor(ContextCompat.getColor(countLikes.getContext(), R.color.like_count_text_color));
                imageLike.setColorFilter(null);
            }
        } else
            innerFeedCard.setUserLikes("0");

        mItemView.setOnClickListener(v -> likeClick(innerFeedCard, countLikes, imageLike));
    }

    private void likeClick(FeedCard innerFeedCard, final TextView countLikes, final ImageView imageLike){

        // Liking needs canLike "1" and userLikes "0"; unliking needs only userLikes "1". The view
        // and card change before the request is sent, and nothing in the request listeners reverts
        // them.
        if (innerFeedCard != null && innerFeedCard.getUserLikes() != null) {
            //Если еще не лайкнуто
            if (innerFeedCard.getCanLike() != null && innerFeedCard.getCanLike().equals("1")
                    && innerFeedCard.getUserLikes().equals("0")) {
                //То станвится лайкнуто
                countLikes.setTextColor(ContextCompat.getColor(countLikes.getContext(), R.color.like));
                imageLike.setImageDrawable(ContextCompat.getDrawable(DisplayMetrics.getContext(), R.drawable.ic_post_like2));
                innerFeedCard.setUserLikes("1");
                innerFeedCard.setCanLike("1");

                // An empty likes string stands for zero, so "" becomes "1". Otherwise the string
                // must parse as an integer, e.g. "41" becomes "42".
                if (innerFeedCard.getLikes().equals(""))
                    innerFeedCard.setLikes("1");
                else {
                    innerFeedCard.setLikes(String.valueOf(Integer.valueOf(innerFeedCard.getLikes()) + 1));
                }
                countLikes.setText(format(innerFeedCard.getLikes()));


                // type defaults to "post"; the owner is the card's source id when present, else
                // its owner id.
                String type = "post";
                if (innerFeedCard.getType() != null)
                    type = innerFeedCard.getType();

                String ownerId = innerFeedCard.getSourceId();
                if (ownerId == null)
                    ownerId = innerFeedCard.getOwnerId();


                // Sends the VK API likes.add call for the item given by owner_id and item_id, the
                // card's post id.
                VKRequest vkRequest = new VKRequest("likes.add",
                        VKParameters.from("type", type,
                                "owner_id", ownerId,
                                "item_id", innerFeedCard.getPostId()));
                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                    }
                });
            }
            //Если лайкнуто
            else if (innerFeedCard.getUserLikes().equals("1")) {
                imageLike.setImageDrawable(ContextCompat.getDrawable(DisplayMetrics.getContext(), R.drawable.ic_post_like_3));
                countLikes.setTextColor(ContextCompat.getColor(countLikes.getContext(), R.color.like_count_text_color));
                countLikes.setTextColor(ContextCompat.getColor(countLikes.getContext(), R.color.like_count_text_color));
                imageLike.setColorFilter(null);
                innerFeedCard.setUserLikes("0");
                innerFeedCard.setCanLike("1");

                // Mirrors the add path: "0" becomes empty, a number is decremented (e.g. "1"
                // becomes "0"), and empty stays empty.
                if (innerFeedCard.getLikes().equals("0"))
                    innerFeedCard.setLikes("");
                else if (!innerFeedCard.getLikes().equals("")) {
                    innerFeedCard.setLikes(String.valueOf(Integer.valueOf(innerFeedCard.getLikes()) - 1));
                }

                String likeRes = format(innerFeedCard.getLikes());
                // A formatted "0" is shown as an empty counter, matching how zero is stored.
                if (likeRes.equals("0"))
                    likeRes = "";
                countLikes.setText(likeRes);

                String ownerId = innerFeedCard.getSourceId();
                String type = "post";
                if (innerFeedCard.getType() != null)
                    type = innerFeedCard.getType();

                if (ownerId == null)
                    ownerId = innerFeedCard.getOwnerId();


                // Uses the same parameters as likes.add; the response is ignored.
                VKRequest vkRequest = new VKRequest("likes.delete",
                        VKParameters.from("type", type,
                                "owner_id", ownerId,
                                "item_id", innerFeedCard.getPostId()));
                vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                    }
                });
            }
        }
    }


    private String format(String s) {
        return new CheckBigNumbers().change(s);
    }
}
