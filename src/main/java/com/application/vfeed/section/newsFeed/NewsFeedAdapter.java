/*
 * Binds FeedCard items into item_news_feed rows. It keeps the list it is given, grows it with
 * addData and shrinks it with removeAt. Gif playback follows one index, gifPosition: playGifItem
 * moves it and rebinds the old and new rows, and onBindViewHolder shows the gif view only at that
 * index. When a scroll settles, a GifScroll is built from the layout manager, the cards and a
 * VisibilityCalculator that holds this adapter. The isPost and isUserPage flags are fixed at
 * construction and decide which click handlers a row gets.
 */
package com.application.vfeed.section.newsFeed;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.PostActivity;
import com.application.vfeed.model.FeedCard;
import com.application.vfeed.section.newsFeed.gif.GifHelper;
import com.application.vfeed.section.newsFeed.gif.GifScroll;
import com.application.vfeed.section.newsFeed.gif.VisibilityCalculator;
import com.application.vfeed.section.newsFeed.user.SetCounters;
import com.application.vfeed.utils.ClickUser;
import com.application.vfeed.utils.TimeFormatter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import tcking.github.com.giraffeplayer2.VideoView;

/**
 * Feed and wall posts: author, date, text, repost, first picture, counters with a like toggle,
 * and for suggested posts (suggestsCount -1) the publish and delete actions. One gif at a time
 * is active, chosen while scrolling by VisibilityCalculator.
 */
public class NewsFeedAdapter extends RecyclerView.Adapter<NewsFeedAdapter.ViewHolder> {
    /**
     * Held by reference: setData keeps the caller's list, and addData and removeAt then change
     * that same list.
     */
    private ArrayList<FeedCard> feedCards;
    /**
     * The single post of PostActivity: full text and no click to open it again.
     */
    private boolean isPost;
    /**
     * A wall of one owner: the author line does not open that owner's page again.
     */
    private boolean isUserPage;
    private LinearLayoutManager layoutManager;
    private OnSuggestsClickListener onSuggestsClickListener;
    /**
     * -1 means no active gif; an index past the end matches no row.
     */
    private int gifPosition = -1;

    public interface OnSuggestsClickListener {
        /**
         * isAdd is true for publish, false for delete.
         */
        void onClick(FeedCard feedCard, int position, boolean isAdd);
    }

    public NewsFeedAdapter(ArrayList<FeedCard> feedCards, boolean isPost, boolean isUserPage,
                           LinearLayoutManager layoutManager) {
        // A null list becomes an empty one here, but setData keeps whatever it is given.
        this.feedCards = feedCards == null ? new ArrayList<>() : feedCards;
        this.isPost = isPost;
        this.isUserPage = isUserPage;
        this.layoutManager = layoutManager;
    }

    public void setOnSuggestsClickListener(OnSuggestsClickListener onSuggestsClickListener) {
        this.onSuggestsClickListener = onSuggestsClickListener;
    }

    public void setData(ArrayList<FeedCard> feedCards) {
        this.feedCards = feedCards;
        // Positions from the old list mean nothing in the new one, so the active gif is cleared.
        gifPosition = -1;
        notifyDataSetChanged();
    }

    public void addData(ArrayList<FeedCard> feedCards) {
        // The inserted range starts at the old size: with 20 cards and 10 added, rows 20 to 29 are
        // announced.
        int start = this.feedCards.size();
        this.feedCards.addAll(feedCards);
        notifyItemRangeInserted(start, feedCards.size());
    }

    public void removeAt(int position) {
        feedCards.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one shift down, and rebinding them refreshes the positions that
        // gif matching compares against.
        notifyItemRangeChanged(position, feedCards.size());
    }

    /**
     * Makes the gif of the item at position the active one; the previous one stops.
     */
    public void playGifItem(int position) {
        // Both the old and the new row rebind, the old one to hide its gif and the new one to show
        // it. Indexes outside the list, such as -1, are skipped. Moving from 3 to 5 rebinds rows 3
        // and 5.
        int old = gifPosition;
        gifPosition = position;
        if (old >= 0 && old < feedCards.size()) notifyItemChanged(old);
        if (position >= 0 && position < feedCards.size()) notifyItemChanged(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // One calculator per attached RecyclerView; attaching again adds another scroll listener.
        VisibilityCalculator visibilityCalculator = new VisibilityCalculator(this, recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Only a stop, not every scrolled pixel, triggers the gif choice. The GifScroll is
                // built for the work of its constructor and is not kept.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    new GifScroll(layoutManager, feedCards, visibilityCalculator);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_news_feed, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FeedCard card = feedCards.get(position);
        holder.name.setText(card.getName());
        holder.date.setText(new TimeFormatter(card.getDate()).getTimeStringFeed());
        loadImage(holder.photo, card.getPhoto());

        holder.text.setText(card.getText());
        // Null or empty text hides the view, so no blank gap is left.
        holder.text.setVisibility(card.getText() == null || card.getText().isEmpty() ? View.GONE : View.VISIBLE);
        // Only lists cap the text at 8 lines; in the post view the line limit stays as the layout
        // sets it.
        if (!isPost) holder.text.setMaxLines(8);

        // A repost is detected by a non-null getUserIdRe; its author name and text go on two
        // lines.
        if (card.getUserIdRe() != null) {
            holder.repost.setVisibility(View.VISIBLE);
            holder.repost.setText(card.getNameRe() + "\n" + card.getTextRe());
        } else {
            holder.repost.setVisibility(View.GONE);
        }

        String image = null;
        // Image priority: first photo, else first gif preview, else the video cover; with none of
        // these, loadImage hides the view.
        if (card.getPhotos().size() > 0) image = card.getPhotos().get(0);
        else if (card.getGifPreview().size() > 0) image = card.getGifPreview().get(0);
        else if (card.getVideoPhoto() != null) image = card.getVideoPhoto();
        loadImage(holder.image, image);

        // The gif plays only at the active index, and only when the card has an mp4 and autoplay
        // is on. Every other row hides the player, which also resets recycled holders.
        boolean gifActive = position == gifPosition && card.getGifMp4().size() > 0 && GifHelper.getAutoPlayGif();
        holder.gif.setVisibility(gifActive ? View.VISIBLE : View.GONE);
        if (gifActive) {
            // The tag carries the mp4 address, and GifHelper is given this view as the current
            // player.
            holder.gif.setTag(card.getGifMp4().get(0));
            GifHelper.setCurrentPlayerView(holder.gif);
        }

        SetCounters setCounters = new SetCounters();
        setCounters.setTexts(card, holder.countLikes, holder.countReposts, holder.countComments);
        setCounters.like(card, holder.countLikes, holder.imageLike, holder.likeLayout);
        setCounters.share(card, holder.countReposts, null, holder.repostLayout);

        holder.suggestsLayout.setVisibility(card.getSuggestsCount() == -1 ? View.VISIBLE : View.GONE);
        // The listeners read getAdapterPosition at click time, so after earlier rows are removed
        // the index still points at this card.
        holder.publish.setOnClickListener(v -> {
            if (onSuggestsClickListener != null)
                onSuggestsClickListener.onClick(card, holder.getAdapterPosition(), true);
        });
        holder.delete.setOnClickListener(v -> {
            if (onSuggestsClickListener != null)
                onSuggestsClickListener.onClick(card, holder.getAdapterPosition(), false);
        });

        // isUserPage is fixed for the whole adapter, so its holders never get an author listener
        // and none needs clearing.
        if (!isUserPage) {
            View.OnClickListener openAuthor = v -> new ClickUser(v.getContext(), card.getSourceId());
            holder.name.setOnClickListener(openAuthor);
            holder.photo.setOnClickListener(openAuthor);
        }
        // Suggested posts and the post view do not open PostActivity. Their listeners are cleared
        // because a holder may be reused from a row that had them.
        if (!isPost && card.getSuggestsCount() != -1) {
            View.OnClickListener openPost = v -> {
                Intent intent = new Intent(v.getContext(), PostActivity.class);
                // PostActivity receives the owner and post ids along with type "post".
                intent.putExtra("ownerId", card.getOwnerId());
                intent.putExtra("postId", card.getPostId());
                intent.putExtra("type", "post");
                v.getContext().startActivity(intent);
            };
            holder.itemView.setOnClickListener(openPost);
            holder.commentLayout.setOnClickListener(openPost);
        } else {
            holder.itemView.setOnClickListener(null);
            holder.commentLayout.setOnClickListener(null);
        }
    }

    private void loadImage(ImageView imageView, String url) {
        // Visibility is set on both branches because holders are reused across rows.
        if (url != null && !url.isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            Picasso.with(imageView.getContext()).load(url).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return feedCards.size();
    }

    /**
     * Views are looked up once per holder and reused on every bind.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photo, image, imageLike;
        TextView name, date, text, repost, countLikes, countComments, countReposts, publish, delete;
        View likeLayout, commentLayout, repostLayout, suggestsLayout;
        VideoView gif;

        ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.feed_photo);
            name = itemView.findViewById(R.id.feed_name);
            date = itemView.findViewById(R.id.feed_date);
            text = itemView.findViewById(R.id.feed_text);
            repost = itemView.findViewById(R.id.feed_repost);
            image = itemView.findViewById(R.id.feed_image);
            gif = itemView.findViewById(R.id.feed_gif);
            likeLayout = itemView.findViewById(R.id.feed_like_layout);
            imageLike = itemView.findViewById(R.id.feed_like_image);
            countLikes = itemView.findViewById(R.id.feed_like_count);
            commentLayout = itemView.findViewById(R.id.feed_comment_layout);
            countComments = itemView.findViewById(R.id.feed_comment_count);
            repostLayout = itemView.findViewById(R.id.feed_repost_layout);
            countReposts = itemView.findViewById(R.id.feed_repost_count);
            suggestsLayout = itemView.findViewById(R.id.feed_suggests_layout);
            publish = itemView.findViewById(R.id.feed_suggests_publish);
            delete = itemView.findViewById(R.id.feed_suggests_delete);
        }
    }
}
