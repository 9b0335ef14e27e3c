/*
 * Renders the attachments of a post being composed as tiles and lets the user drop them. Binding
 * picks one look per item: a remote thumbnail, a reply counter, a map preview for a location, or a
 * local file whose row shows a progress overlay until its attachment is set. The adapter keeps the
 * caller's list by reference and changes it in place, by removing items and storing decoded
 * bitmaps on them. After each change it hands the whole list to the ItemClickListener, so a
 * listener must be set before any such bind or remove click.
 */
package com.application.vfeed.post.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.post.util.DecodeURI;
import com.application.vfeed.post.util.SizeChange;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.EndOfWords;
import com.application.vfeed.utils.GoogleMapUrl;
import com.application.vfeed.utils.PxToDp;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AdapterNewPost extends RecyclerView.Adapter<AdapterNewPost.ViewHolder> {

    /**
     * Same list object the caller passed in, not a copy, so removals and stored bitmaps are
     * visible to the caller.
     */
    private ArrayList<AttachmentModel> models;
    /**
     * Called without a null check on remove clicks and after a bitmap decode, so it has to be set
     * before either can happen.
     */
    private ItemClickListener mClickListener;

    public AdapterNewPost(ArrayList<AttachmentModel> models) {
        this.models = models;
    }

    /**
     * Swaps in a new list and redraws every row, since no finer-grained change is known.
     */
    public void updateItems(ArrayList<AttachmentModel> models) {
        this.models = models;
        notifyDataSetChanged();
    }

    @Override
    public AdapterNewPost.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_new_post_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public void onBindViewHolder(AdapterNewPost.ViewHolder holder, final int position) {
        final Context context = holder.imageView.getContext();

        // Holders are reused, so every optional view is hidden first and the image and icon are
        // reset. Otherwise a row could keep the overlay, label, link, thumbnail or a still-pending
        // load of the row bound before it.
        Picasso.with(context).cancelRequest(holder.imageView);
        holder.imageView.setImageDrawable(null);
        holder.icDoc.setImageResource(R.drawable.ic_messages_attachment_doc);
        holder.textName.setVisibility(View.GONE);
        holder.foreground.setVisibility(View.GONE);
        holder.pb.setVisibility(View.GONE);
        holder.icDoc.setVisibility(View.GONE);
        holder.countReply.setVisibility(View.GONE);
        holder.replyText.setVisibility(View.GONE);
        holder.linkText.setVisibility(View.GONE);

        // Both ext and duration write textName; if both are set, the duration, written second, is
        // what shows. The ext label is the extension, a space, then SizeChange's text for the
        // size.
        if (models.get(position).getExt() != null) {
            holder.textName.setVisibility(View.VISIBLE);
            holder.textName.setText(models.get(position).getExt() + " " + new SizeChange().get(models.get(position).getSize()));
        }
        if (models.get(position).getDuration() != null) {
            holder.textName.setVisibility(View.VISIBLE);
            holder.textName.setText(models.get(position).getDuration());
        }

        // The scheme prefix is dropped only for display; replace removes every occurrence of each
        // prefix, not just a leading one.
        if (models.get(position).getLink() != null) {
            holder.linkText.setVisibility(View.VISIBLE);
            final String link =  models.get(position).getLink().replace("https://", "")
                    .replace("http://", "");
            holder.linkText.setText(link);
            // Replaces the doc icon set during the reset, so a link row shows the link icon
            // instead.
            holder.icDoc.setImageDrawable(ContextCompat.getDrawable(DisplayMetrics.getContext(),
                            R.drawable.ic_attachment_link));
            holder.icDoc.setVisibility(View.VISIBLE);
        }

            // A null type marks an item without a local file: it shows a remote thumbnail if there
            // is a URL, otherwise a reply counter or, when there is no count, the plain doc icon.
            if (models.get(position).getType() == null) {
                if (models.get(position).getUrl() != null) {
                    // Thumbnails are forced to 100 by 100 pixels whatever their real size.
                    Picasso.with(context).load(models.get(position).getUrl())
                            .resize(100, 100).into(holder.imageView);
                } else {
                    if (models.get(position).getReplyCount() == null) {
                        holder.icDoc.setVisibility(View.VISIBLE);
                    } else {
                        holder.countReply.setText(models.get(position).getReplyCount());
                        // EndOfWords gets four word forms and the count string and returns the
                        // form for that count; the count itself is shown separately in countReply.
                        holder.replyText.setText(new EndOfWords("сообщение",
                                "сообщения", "сообщений", "сообщений")
                                .setEndOfWordsWithoutCount(models.get(position).getReplyCount()));
                        holder.countReply.setVisibility(View.VISIBLE);
                        holder.replyText.setVisibility(View.VISIBLE);

                    }
                }
            } else {
        // A location gets a static map image built from its coordinates, as wide as the screen
        // less dpToPx(96) and as tall as dpToPx(72).
        if (models.get(position).getType().equals("location_id")) {
            final String urlString = GoogleMapUrl.getUrl(String.valueOf(models.get(position).getLatitude()),
                    String.valueOf(models.get(position).getLongitude()),
                    DisplayMetrics.getWidth() - new PxToDp().dpToPx(context, 96),
                    new PxToDp().dpToPx(context, 72));
            Picasso.with(context).load(urlString).into(holder.imageView);

        } else {

            // The URL here is a local path; both Picasso caches are skipped so each bind reads the
            // file as it is now.
            if (models.get(position).getUrl() != null) {
                Picasso.with(context).load(new File(models.get(position).getUrl()))
                        .memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)
                        .into(holder.imageView);
            }

            // attachment not uploaded yet: show progress overlay
            if (models.get(position).getAttachment() == null) {
                holder.foreground.setVisibility(View.VISIBLE);
                holder.pb.setVisibility(View.VISIBLE);

                AttachmentModel attachmentModel = models.get(position);

                // Compares by string content; a null type never reaches this point because that
                // case is handled above.
                switch (attachmentModel.getType()) {
                    case "doc":
                        // Only a dot after index 0 counts, so a path with no dot (-1) or one
                        // starting with a dot shows no label. For a path ending in report.pdf the
                        // label is pdf.
                        int dot = models.get(position).getUrl().lastIndexOf(".");
                        if (dot > 0) {
                            holder.textName.setVisibility(View.VISIBLE);
                            holder.textName.setText(models.get(position).getUrl().substring(dot + 1));
                        }
                        break;
                    default:

                        // Every other type is decoded to a bitmap, which is stored on the model
                        // and reported with the whole list. This repeats on each bind while
                        // getAttachment stays null.
                        final Bitmap bitmap =
                                new DecodeURI().decode(attachmentModel.getUrl());
                        if (bitmap != null) {
                            models.get(models.indexOf(attachmentModel)).setImageBitmap(bitmap);
                            mClickListener.onItemClick(models);
                        }

                        break;
                }
            }

        }
}

        // The position is captured at bind time; removeAt's range notification rebinds the shifted
        // rows, so their handlers get fresh positions.
        holder.imageRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeAt(position);
                mClickListener.onItemClick(models);
            }
        });

    }

    /**
     * Positions outside the list are ignored without an error.
     */
    public void removeAt(int position) {
        if(position >= 0 && position < models.size()) {
            models.remove(position);
            notifyItemRemoved(position);
            // Rebinds the rows from the removed slot onward. With 5 items, removing index 1 leaves
            // 4, and rows 1 to 3 are rebound with new positions.
            notifyItemRangeChanged(position, models.size());
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        mClickListener = itemClickListener;
    }

    /**
     * Looks up the views of add_new_post_item once per holder so binding does not search the view
     * tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private RoundedImageView imageView;
        private ImageView imageRemove;
        private RoundedImageView foreground;
        private ProgressBar pb;
        private TextView textName;
        private ImageView icDoc;
        private TextView countReply;
        private TextView replyText;
        private TextView linkText;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            imageRemove = itemView.findViewById(R.id.image_remove);
            textName = itemView.findViewById(R.id.text_name);
            foreground = itemView.findViewById(R.id.image_foreground);
            pb = itemView.findViewById(R.id.pb);
            icDoc = itemView.findViewById(R.id.ic_doc);
            countReply = itemView.findViewById(R.id.count_reply_text);
            replyText = itemView.findViewById(R.id.reply_text);
            linkText = itemView.findViewById(R.id.link_text);
        }
    }

    /**
     * Receives the full current list after a removal or a bitmap decode, not just the changed
     * item.
     */
    public interface ItemClickListener {
        void onItemClick(ArrayList<AttachmentModel> attachmentModels);
    }

}
