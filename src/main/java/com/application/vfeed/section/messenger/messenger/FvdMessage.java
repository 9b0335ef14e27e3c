/*
 * Builds a nested view tree inside a bubble's forwarded-messages container, one vertical item per
 * forwarded message, entirely inside the constructor. Each item holds a bold header line of the
 * sender's name and time, then the text if any, then one view per attachment: photos become images
 * wired to the image viewer and every other type becomes one text line. A message that itself
 * carries forwarded messages gets a child container in its item that is filled by a recursive
 * constructor call. The same LongClick is attached to every item at every depth, so a long press
 * anywhere in the tree reports to the row.
 */
package com.application.vfeed.section.messenger.messenger;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.vfeed.utils.PxToDp;
import com.application.vfeed.utils.TimeFormatter;
import com.application.vfeed.viewer.InitImage;

import java.util.ArrayList;

/**
 * Fills the bubble's forwarded-messages container: for each forwarded message the sender and
 * time, the text, its photos (opening the viewer) and a line per other attachment, and nested
 * forwarded messages indented below it. A long press anywhere reports to the row.
 */
public class FvdMessage {

    /**
     * Callback shared by every item at every nesting depth; it takes no argument, so the row
     * cannot tell which forwarded message was pressed.
     */
    public interface LongClick {
        void onLongClick();
    }

    /**
     * All work happens here; the object itself keeps no state. The messages list must not be null
     * because it is iterated directly, and each call sets the target layout to vertical, including
     * nested containers.
     */
    public FvdMessage(LinearLayout layout, ArrayList<GlobalMessageModel> messages, LongClick longClick) {
        Context context = layout.getContext();
        layout.setOrientation(LinearLayout.VERTICAL);
        for (GlobalMessageModel message : messages) {
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(LinearLayout.VERTICAL);
            // Each item is indented 8 dp on the left and 4 dp top and bottom; padding adds up with
            // nesting, so a second-level message starts 16 dp from the container edge.
            item.setPadding(new PxToDp().dpToPx(context, 8), new PxToDp().dpToPx(context, 4), 0, new PxToDp().dpToPx(context, 4));
            // Returning true marks the long press as handled by the item.
            item.setOnLongClickListener(v -> {
                longClick.onLongClick();
                return true;
            });
            layout.addView(item);

            TextView header = new TextView(context);
            header.setTypeface(null, Typeface.BOLD);
            // The name is followed by two spaces; with no name the header shows only the formatted
            // time.
            String name = message.getUserName() == null ? "" : message.getUserName() + "  ";
            header.setText(name + new TimeFormatter(message.getDate()).getTimeStringDialogsList());
            item.addView(header);

            // A null or empty body adds no view, so the item stays as short as possible.
            if (message.getBody() != null && !message.getBody().isEmpty()) {
                TextView body = new TextView(context);
                body.setText(message.getBody());
                item.addView(body);
            }

            if (message.getAttachmentModels() != null) {
                // Five parallel lists, built again for each message, where index i of every list
                // describes the i-th photo of that message.
                ArrayList<String> urls = new ArrayList<>();
                ArrayList<String> desc = new ArrayList<>();
                ArrayList<String> owners = new ArrayList<>();
                ArrayList<String> ids = new ArrayList<>();
                ArrayList<String> albums = new ArrayList<>();
                for (AttachmentModel attachment : message.getAttachmentModels()) {
                    if ("photo".equals(attachment.getType())) {
                        ImageView image = new ImageView(context);
                        image.setAdjustViewBounds(true);
                        image.setLayoutParams(new LinearLayout.LayoutParams(new PxToDp().dpToPx(context, 200), ViewGroup.LayoutParams.WRAP_CONTENT));
                        item.addView(image);
                        urls.add(attachment.getPhotoUrl());
                        desc.add(attachment.getDescription());
                        owners.add(attachment.getOwnerId());
                        ids.add(attachment.getId());
                        albums.add(attachment.getAlbum_id());
                        // The index passed is this photo's position in the lists built so far for
                        // the message, e.g. the third photo gets index 2.
                        new InitImage().initImage(image, urls, urls.size() - 1, desc, owners, ids, albums);
                    } else {
                        TextView attachText = new TextView(context);
                        attachText.setText(attachName(attachment));
                        item.addView(attachText);
                    }
                }
            }

            // Nested forwarded messages go into a fresh child layout inside this item, so they
            // appear below its attachments and inherit one more level of indentation.
            if (message.getFvdMessage() != null) {
                LinearLayout nested = new LinearLayout(context);
                item.addView(nested);
                new FvdMessage(nested, message.getFvdMessage(), longClick);
            }
        }
    }

    /**
     * Maps an attachment type to a Russian label, some adding the title, artist or link. A doc
     * with doc type 5 gets the voice-message label, and any unknown type gets a generic label. The
     * type must not be null, since switching on a null String throws.
     */
    private String attachName(AttachmentModel attachment) {
        switch (attachment.getType()) {
            case "video":
                return "Видеозапись" + (attachment.getTitle() == null ? "" : ": " + attachment.getTitle());
            case "doc":
                return attachment.getDocType() == 5 ? "Голосовое сообщение" : "Документ: " + attachment.getTitle();
            case "audio":
                return "Аудиозапись: " + attachment.getArtist() + " - " + attachment.getTitle();
            case "sticker":
                return "Стикер";
            case "graffiti":
                return "Граффити";
            case "gift":
                return "Подарок";
            case "link":
                return "Ссылка: " + attachment.getDocUrl();
            case "market":
                return "Товар: " + attachment.getTitle();
            case "wall":
                return "Запись со стены";
            case "geo":
                return "Карта";
            default:
                return "Вложение";
        }
    }
}
