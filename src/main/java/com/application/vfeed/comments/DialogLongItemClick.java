/*
 * Shows a long-press menu for one comment as soon as the object is constructed. Reply, copy text
 * and copy link are always offered. A likes row appears only when the comment has likes, and it
 * opens ActivityLikeList. A delete row appears for the user's own comment, or whenever group
 * deletion is allowed. Reply and delete cancel the dialog and report through DialogResultListener,
 * while the two copy actions write to the clipboard themselves.
 */
package com.application.vfeed.comments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.model.Comment;
import com.application.vfeed.section.likelist.ActivityLikeList;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.EndOfWords;
import com.application.vfeed.utils.SharedHelper;

public class DialogLongItemClick {
    private Comment comment;
    private String ownerId;
    private String postId, type;
    private int position;
    private boolean canDeleteGroupComment;
    private DialogResultListener dialogResultListener;

    public DialogLongItemClick(Activity activity, Comment comment, int position, String ownerId,
                               String postId, String type, boolean canDeleteGroupComment, DialogResultListener dialogResultListener) {
        this.ownerId = ownerId;
        this.postId = postId;
        this.position = position;
        this.type = type;
        this.comment = comment;
        this.canDeleteGroupComment = canDeleteGroupComment;
        this.dialogResultListener = dialogResultListener;
        // All fields are assigned before this call because the click lambdas created in
        // createDialog read them.
        createDialog(activity);
    }

    private void createDialog(Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.alert_dialog_item_comment, null);
        dialogBuilder.setView(dialogView);
        TextView response = dialogView.findViewById(R.id.response);
        TextView copyText = dialogView.findViewById(R.id.copy_text);
        TextView copyLink = dialogView.findViewById(R.id.copy_link);
        TextView delete = dialogView.findViewById(R.id.delete);
        TextView likesListView = dialogView.findViewById(R.id.likes_list);


        response.setText("Ответить");
        copyText.setText("Скопировать текст");
        copyLink.setText("Копировать ссылку");

        if (comment.getLikesCount() > 0) {
            likesListView.setVisibility(View.VISIBLE);
            String firstPart = new EndOfWords("Оценил ", "Оценили ", "Оцинили ", "Оценили ")
                    .setEndOfWordsWithoutCount(String.valueOf(comment.getLikesCount()));
            // Only the first character is checked, so a single leading space is dropped. A null or
            // empty result is left as it is.
            if (firstPart != null && firstPart.length() > 0 && firstPart.substring(0, 1).equals(" "))
                firstPart = firstPart.substring(1);
            // The row text is the first part followed by the user-word text that EndOfWords builds
            // from the like count.
            likesListView.setText(firstPart + new EndOfWords("пользователь", "пользователя", "пользователей", "пользователей")
                    .setEndOfWords(comment.getLikesCount()));
            likesListView.setOnClickListener(view -> {
                Intent intent = new Intent(activity, ActivityLikeList.class);
                // The like list is keyed by the comment's own owner and id, with type "comment".
                intent.putExtra("ownerId", comment.getOwnerId());
                intent.putExtra("itemId", comment.getId());
                intent.putExtra("type", "comment");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            });
        }

        // && binds tighter than ||. So delete shows when the author id equals the stored ownerId,
        // or whenever canDeleteGroupComment is true; a null fromId only rules out the first case.
        if (comment.getFromId() != null && comment.getFromId()
                .equals(SharedHelper.getString("ownerId", "")) || canDeleteGroupComment) {
            delete.setText("Удалить");
            delete.setVisibility(View.VISIBLE);
        }

        if (DisplayMetrics.isNightMode()) {
            // If the root view is missing in night mode, setup ends here: no click handlers are
            // attached and the dialog is never shown.
            if (dialogView == null || dialogView.findViewById(R.id.main) == null) return;
            dialogView.findViewById(R.id.main).setBackgroundColor(activity.getResources().getColor(R.color.night_mode_toolbar_background));
            response.setTextColor(activity.getResources().getColor(R.color.night_mode_white_text));
            copyText.setTextColor(activity.getResources().getColor(R.color.night_mode_white_text));
            copyLink.setTextColor(activity.getResources().getColor(R.color.night_mode_white_text));
            delete.setTextColor(activity.getResources().getColor(R.color.night_mode_white_text));
        }

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(true);

        response.setOnClickListener(view -> {
            // Each action cancels the dialog first, so the listener runs with the menu already
            // closed.
            alertDialog.cancel();
            dialogResultListener.onResponse();
        });
        copyText.setOnClickListener(view -> {
            alertDialog.cancel();
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", comment.getTextComment());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activity, "Скопироавно в буфер обмена", Toast.LENGTH_SHORT).show();
        });
        copyLink.setOnClickListener(view -> {
            alertDialog.cancel();
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // A null type falls back to "wall", and the fallback is written back into the field.
            if (type == null) type = "wall";
            // The path joins type, ownerId, "_" and postId, then adds a reply query with the
            // comment id. For example, wall, -1, 5 and 9 give wall-1_5?reply=9 after the site
            // root.
            ClipData clip = ClipData.newPlainText("", "https://vk.com/" + type + ownerId + "_" + postId + "?reply=" + comment.getId());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activity, "Скопироавно в буфер обмена", Toast.LENGTH_SHORT).show();
        });
        delete.setOnClickListener(view -> {
            alertDialog.cancel();
            dialogResultListener.onDelete();
        });

        alertDialog.show();
    }

    /**
     * Actions the caller must carry out itself; each runs after the dialog has been cancelled.
     */
    public interface DialogResultListener {
        void onResponse();
        void onResponseFromGroup();
        void onDelete();
    }
}
