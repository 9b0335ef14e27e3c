/*
 * Shows attachments as a three-column grid of square tiles and tracks which are checked. An item
 * with a non-null type is a local file, loaded at reduced size, and tapping it goes to the
 * ImageClickListener; a separate check area toggles it. An item with a null type is loaded from
 * its URL, and tapping the image toggles it. After every toggle and after setData, the list is
 * scanned and only the checked items are passed to the ItemClickListener, which must be set before
 * setData or any toggle.
 */
package com.application.vfeed.post.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.application.vfeed.R;
import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.utils.DisplayMetrics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ImageRecyclerAdapter extends RecyclerView.Adapter<ImageRecyclerAdapter.ViewHolder> {

    private ArrayList<AttachmentModel> attachmentModels;
    /**
     * Rebuilt from scratch on each toggle and on setData, never updated item by item.
     */
    private ArrayList<AttachmentModel> resultAttachmentModels;
    private ImageClickListener imageClickListener;
    private ItemClickListener mClickListener;

    public ImageRecyclerAdapter(ArrayList<AttachmentModel> attachmentModels) {
        this.attachmentModels = attachmentModels;
    }

    /**
     * Calls the ItemClickListener through updateButtons, so the listener has to be set before new
     * data arrives.
     */
    public void setData(ArrayList<AttachmentModel> newData) {
        attachmentModels = newData;
        notifyDataSetChanged();
        updateButtons();
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.attach_photo_activity_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Appends to the current list in place, which is the caller's own list object, and does not
     * report the checked items.
     */
    public void addData(ArrayList<AttachmentModel> attachmentModelsNew) {
        this.attachmentModels.addAll(attachmentModelsNew);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Context context = holder.imageView.getContext();

            // Holders are reused, so the check overlay is set from the model on every bind in both
            // directions.
            if (attachmentModels.get(position).isChecked()) {
                holder.checkLayout.setVisibility(View.VISIBLE);
            } else {
                holder.checkLayout.setVisibility(View.GONE);
            }

        // Subtracting 16 leaves room for the 8-pixel margins on each side, so three tiles fill the
        // width: on a 1080-pixel screen each image is 344 plus 16, making 360.
        // AppBarLayout.LayoutParams extends LinearLayout.LayoutParams, so it fits the declared
        // type.
        int size = DisplayMetrics.getWidth()/3 - 16;
        LinearLayout.LayoutParams params = new AppBarLayout.LayoutParams(size, size);
        params.setMargins(8,8,8,8);
        holder.imageView.setLayoutParams(params);

        // A non-null type means the URL holds a local file path.
        if (attachmentModels.get(position).getType() != null) {

            // read only the image bounds to pick a reduced load size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(new File(attachmentModels.get(position).getUrl())
                    .getAbsolutePath(), options);

            // Loads at a fifth of the real size: a 4000 by 3000 photo is resized to 800 by 600. If
            // either side falls to 0 (under 5 pixels), the full bounds are used instead.
            int height = options.outHeight/5;
            int width = options.outWidth/5;

            if (height > 0 && width > 0) {

                Picasso.with(context).load(Uri.fromFile(new File(attachmentModels.get(position).getUrl())))
                        .resize(width, height).into(holder.imageView);

            } else if (options.outHeight > 0 && options.outWidth > 0){

                Picasso.with(context).load(Uri.fromFile(new File(attachmentModels.get(position).getUrl())))
                        .resize(options.outWidth, options.outHeight).into(holder.imageView);

            } else {
                // Non-positive bounds mean the file could not be measured, so it is loaded without
                // a resize.
                Picasso.with(context).load(Uri.fromFile(new File(attachmentModels.get(position).getUrl())))
                        .into(holder.imageView);
            }

        } else {
            // Remote items are loaded at their own size into the fixed square view.
            Picasso.with(context).load(attachmentModels.get(position).getUrl())
                    .into(holder.imageView);
        }

        // Local items only report the tap with the full list and position; remote items toggle
        // their checked state and report the new checked set.
        holder.imageView.setOnClickListener(v -> {
            if (attachmentModels.get(position).getType() != null) {
                if (imageClickListener != null) {
                    imageClickListener.onClick(attachmentModels, position);
                }
                } else {
                if (attachmentModels.get(position).isChecked()) {
                    attachmentModels.get(position).setChecked(false);
                    holder.checkLayout.setVisibility(View.GONE);
                } else {
                    attachmentModels.get(position).setChecked(true);
                    holder.checkLayout.setVisibility(View.VISIBLE);
                }

                // Scans the whole list, not just this row, so checks made on other rows stay in
                // the result.
                resultAttachmentModels = new ArrayList<>();
                for (int i = 0; i < attachmentModels.size(); i++) {
                    if (attachmentModels.get(i).isChecked()) {
                        resultAttachmentModels.add(attachmentModels.get(i));
                    }
                }
                mClickListener.onItemClick(resultAttachmentModels);
                }
        });
        // Only local items get a check-area handler, because for remote items the image tap does
        // the toggling.
        if (attachmentModels.get(position).getType() != null) {
            holder.checkClick.setOnClickListener(view -> {
                if (attachmentModels.get(position).isChecked()) {
                    attachmentModels.get(position).setChecked(false);
                    holder.checkLayout.setVisibility(View.GONE);
                } else {
                    attachmentModels.get(position).setChecked(true);
                    holder.checkLayout.setVisibility(View.VISIBLE);
                }

                resultAttachmentModels = new ArrayList<>();
                for (int i = 0; i < attachmentModels.size(); i++) {
                    if (attachmentModels.get(i).isChecked()) {
                        resultAttachmentModels.add(attachmentModels.get(i));
                    }
                }
                mClickListener.onItemClick(resultAttachmentModels);
            });
        }
    }

    /**
     * Builds the checked set the same way the click handlers do and reports it even if it is
     * empty.
     */
    private void updateButtons() {
        resultAttachmentModels = new ArrayList<>();
        for (int i = 0; i < attachmentModels.size(); i++) {
            if (attachmentModels.get(i).isChecked()) {
                resultAttachmentModels.add(attachmentModels.get(i));
            }
        }
        mClickListener.onItemClick(resultAttachmentModels);
    }

    @Override
    public int getItemCount() {
        return attachmentModels.size();
    }

    /**
     * Holds the check overlay, the image and the check tap area of attach_photo_activity_item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout checkLayout;
        private ImageView imageView;
        private View checkClick;

        public ViewHolder(View v) {
            super(v);
            checkLayout = v.findViewById(R.id.check_layout);
            imageView = v.findViewById(R.id.image_item);
            checkClick = v.findViewById(R.id.check_click);
        }
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        mClickListener = itemClickListener;
    }

    /**
     * Receives only the checked items, in list order.
     */
    public interface ItemClickListener {
        void onItemClick(ArrayList<AttachmentModel> attachmentModels);
    }

}
