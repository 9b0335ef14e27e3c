/*
 * Holds an ordered list of rows and binds each one to an inflated item_section_row view. Screens
 * fill it with setRows, or grow and shrink it with addRow and removeAt, and each change fires the
 * matching RecyclerView notification so only the affected views rebind.
 */
package com.application.vfeed.section;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Plain list of rows (picture, title, subtitle) shared by the section screens: photos, videos,
 * documents, communities, comments and the current playlist.
 */
public class SectionListAdapter extends RecyclerView.Adapter<SectionListAdapter.ViewHolder> {
    /**
     * The list being shown. setRows swaps in the caller's own list, and getRows hands out this
     * same list.
     */
    private ArrayList<Row> rows = new ArrayList<>();

    /**
     * Data for one entry. The fields stay package-private so onBindViewHolder can read them
     * directly.
     */
    public static class Row {
        String image, title, subtitle;
        View.OnClickListener click;
        View.OnLongClickListener longClick;

        public Row(String image, String title, String subtitle, View.OnClickListener click) {
            this.image = image;
            this.title = title;
            this.subtitle = subtitle;
            this.click = click;
        }

        /**
         * Returns the same row so the long-click can be chained onto the constructor call.
         */
        public Row setLongClick(View.OnLongClickListener longClick) {
            this.longClick = longClick;
            return this;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }
    }

    public void setRows(ArrayList<Row> rows) {
        this.rows = rows;
        notifyDataSetChanged();
    }

    public void addRow(Row row) {
        rows.add(row);
        notifyItemInserted(rows.size() - 1);
    }

    /**
     * Removes the row and tells the view which position vanished, then asks it to rebind the rows
     * from that position on so their positions refresh.
     */
    public void removeAt(int position) {
        rows.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, rows.size());
    }

    public ArrayList<Row> getRows() {
        return rows;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_section_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every view is set again on each bind, so a recycled holder never keeps the text, picture
        // or listeners of the row it showed before.
        Row row = rows.get(position);
        holder.title.setText(row.title);
        holder.subtitle.setText(row.subtitle);
        // A null or empty subtitle collapses the line instead of leaving a blank gap.
        holder.subtitle.setVisibility(row.subtitle == null || row.subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        if (row.image != null && !row.image.isEmpty()) {
            holder.image.setVisibility(View.VISIBLE);
            Picasso.with(holder.image.getContext()).load(row.image).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(row.click);
        holder.itemView.setOnLongClickListener(row.longClick);
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView title, subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.section_row_image);
            title = itemView.findViewById(R.id.section_row_title);
            subtitle = itemView.findViewById(R.id.section_row_subtitle);
        }
    }
}
