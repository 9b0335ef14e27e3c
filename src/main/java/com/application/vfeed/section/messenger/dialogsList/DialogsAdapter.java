/*
 * Holds the dialog rows for a RecyclerView and binds each one to a view with its title, last text
 * or typing label, date, online mark, unread badge and photo. setData replaces the rows and
 * addData appends a further page. addLongPoll, setOnlineLongPoll and setWriteLongPoll change rows
 * found by peer id in place. Clicks and long clicks are passed to listeners that are set from
 * outside, with the row's model.
 */
package com.application.vfeed.section.messenger.dialogsList;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.section.messenger.messenger.GlobalMessageModel;
import com.application.vfeed.utils.TimeFormatter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Rows of the dialog list. Long poll updates (new messages, online and typing flags) are applied
 * to the row of the same peer; destroy marks the adapter for a reload when the screen comes back.
 */
public class DialogsAdapter extends RecyclerView.Adapter<DialogsAdapter.ViewHolder> {
    /**
     * List order is display order, and index 0 is the top row.
     */
    private ArrayList<DialogsModel> dialogsModels = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;
    /**
     * Set by destroy() and cleared by every setData or addData; the adapter only stores this flag
     * for its owner to read.
     */
    private boolean isDestroy;
    /** Ids of the long-poll messages already applied, so each moves its dialog once. */
    private final HashSet<Integer> longPollIds = new HashSet<>();

    public interface ItemClickListener {
        void onClick(DialogsModel dialogsModel);
    }

    public interface ItemLongClickListener {
        void onLongClick(DialogsModel dialogsModel);
    }

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Copies the caller's list, so later changes to that list do not reach the adapter.
     */
    public void setData(ArrayList<DialogsModel> models) {
        isDestroy = false;
        dialogsModels = new ArrayList<>(models);
        notifyDataSetChanged();
    }

    public void addData(ArrayList<DialogsModel> models) {
        isDestroy = false;
        dialogsModels.addAll(models);
        notifyDataSetChanged();
    }

    /**
     * A new message moves its dialog to the top with the new text. Chat messages from the long
     * poll carry the chat's peer id as chatId.
     */
    public void addLongPoll(ArrayList<GlobalMessageModel> messageModels) {
        for (GlobalMessageModel message : messageModels) {
            // add returns false for an id already in the set, so a message delivered twice is
            // skipped. The id stays recorded even when no row for its dialog is found.
            if (!longPollIds.add(message.getId())) continue;
            // A chat message with chatId "2000000005" gives peer 2000000005; a message without a
            // chatId uses the sender's user id.
            int peerId = Integer.valueOf(message.getChatId() != null ? message.getChatId() : message.getUserID());
            int position = findPosition(peerId);
            if (position < 0) continue;
            // The row is removed and then re-inserted at index 0, so it moves to the top instead
            // of appearing twice.
            DialogsModel model = dialogsModels.remove(position);
            model.setBody(message.getBody());
            model.setDate(message.getDate());
            model.setOut("1".equals(message.getOut()));
            model.setRead(false);
            // A new message ends any typing label on that row.
            model.setWrite(false);
            model.setMessageId(0);
            // Only incoming messages raise the badge. With 2 unread, an incoming message gives 3
            // and an outgoing one leaves 2.
            if (!model.isOut()) model.setUnreadCount(model.getUnreadCount() + 1);
            dialogsModels.add(0, model);
        }
        // A full refresh is used because rows may have moved between positions.
        notifyDataSetChanged();
    }

    public void setOnlineLongPoll(boolean online, int peerId) {
        int position = findPosition(peerId);
        if (position < 0) return;
        dialogsModels.get(position).setOnline(online);
        notifyItemChanged(position);
    }

    public void setWriteLongPoll(boolean write, int peerId) {
        int position = findPosition(peerId);
        if (position < 0) return;
        dialogsModels.get(position).setWrite(write);
        notifyItemChanged(position);
    }

    /**
     * Matches only rows whose messageId is 0, so search-hit rows are never changed by long poll
     * updates. Returns -1 when no row matches.
     */
    private int findPosition(int peerId) {
        for (int i = 0; i < dialogsModels.size(); i++) {
            if (dialogsModels.get(i).getPeerId() == peerId && dialogsModels.get(i).getMessageId() == 0)
                return i;
        }
        return -1;
    }

    public boolean isDestroy() {
        return isDestroy;
    }

    public void destroy() {
        isDestroy = true;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.messenger_dialogs_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DialogsModel model = dialogsModels.get(position);
        holder.title.setText(model.getTitle());
        if (model.isWrite()) {
            // The typing flag replaces the message text on the row while it is set.
            holder.body.setText("печатает...");
        } else {
            // Outgoing last messages get a prefix, and a null body shows as empty text.
            holder.body.setText((model.isOut() ? "Вы: " : "") + (model.getBody() == null ? "" : model.getBody()));
        }
        // A date of 0 means the row has no last message, so no time is shown.
        holder.date.setText(model.getDate() > 0 ? new TimeFormatter(model.getDate()).getTimeStringDialogsList() : "");
        holder.online.setVisibility(model.isOnline() ? View.VISIBLE : View.GONE);
        if (model.getUnreadCount() > 0 && !model.isOut()) {
            holder.unread.setVisibility(View.VISIBLE);
            holder.unread.setText(String.valueOf(model.getUnreadCount()));
        } else {
            holder.unread.setVisibility(View.GONE);
        }
        // With no photo URL the image is cleared, so a recycled row does not keep a previous
        // dialog's photo.
        if (model.getPhoto() != null && !model.getPhoto().isEmpty())
            Picasso.with(holder.photo.getContext()).load(model.getPhoto()).into(holder.photo);
        else
            holder.photo.setImageDrawable(null);
        // The listener field is read at click time, so a listener set after binding still receives
        // clicks; when it is null, clicks do nothing.
        holder.itemView.setOnClickListener(v -> {
            if (itemClickListener != null) itemClickListener.onClick(model);
        });
        holder.itemView.setOnLongClickListener(v -> {
            if (itemLongClickListener != null) itemLongClickListener.onLongClick(model);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return dialogsModels.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView photo;
        private TextView online, title, date, body, unread;

        ViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.dialogs_item_photo);
            online = itemView.findViewById(R.id.dialogs_item_online);
            title = itemView.findViewById(R.id.dialogs_item_title);
            date = itemView.findViewById(R.id.dialogs_item_date);
            body = itemView.findViewById(R.id.dialogs_item_body);
            unread = itemView.findViewById(R.id.dialogs_item_unread);
        }
    }
}
