/*
 * Shows a share dialog for the link passed in the "url" extra. It reuses a time-picker layout:
 * three rows are relabelled wall post, message and other apps, and the fourth row is hidden. The
 * wall and other-apps rows start an activity and cancel the dialog, and the cancel listener then
 * finishes this activity. The message row opens a friend picker for a result. onActivityResult
 * then sends the link through the execute.repost_users VK method and finishes on either success or
 * error.
 */
package com.application.vfeed.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.post.NewPostActivity;
import com.application.vfeed.section.friends.ActivityFriendsAttach;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.GetDataFromVK;
import com.vk.sdk.api.VKResponse;

public class BrowserDialogActivity extends AppCompatActivity {

    private String url;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The link is kept in a field because onActivityResult needs it after the dialog is gone.
        url = getIntent().getStringExtra("url");
        showDialog(url);
    }

    private void showDialog(String url) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.chat_setting_dialog_set_time, null);
        dialogBuilder.setView(dialogView);
        // The layout's four rows are reused: the one_hour, one_day and one_week views become the
        // three share choices.
        dialogView.findViewById(R.id.forever).setVisibility(View.GONE);
        TextView wall = dialogView.findViewById(R.id.one_hour);
        TextView message = dialogView.findViewById(R.id.one_day);
        TextView another = dialogView.findViewById(R.id.one_week);
        TextView title = dialogView.findViewById(R.id.title);
        title.setText("Поделиться ссылкой");
        wall.setText("Отправить на стену");
        message.setText("Отправить в сообщении");
        another.setText("Другие приложения…");

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(true);

        wall.setOnClickListener(view -> {
            Intent sharingIntent = new Intent(this, NewPostActivity.class);
            sharingIntent.putExtra("url", url);
            sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sharingIntent);
            alertDialog.cancel();
        });
        // The request code 1223 must match the check in onActivityResult.
        message.setOnClickListener(view -> {
            startActivityForResult(new Intent(this, ActivityFriendsAttach.class), 1223);
            // Removing the cancel listener before cancelling keeps this activity alive to receive
            // the picked friend.
            alertDialog.setOnCancelListener(null);
            alertDialog.cancel();
        });
        another.setOnClickListener(view -> {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, url);
            sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(Intent.createChooser(sharingIntent, "Поделиться"));
            alertDialog.cancel();
        });

        alertDialog.show();

        // Attached after show but before any click can run, so back presses and the wall and
        // other-apps actions all end the activity.
        alertDialog.setOnCancelListener(dialogInterface -> finish());

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the picker returns no data, nothing is sent and finish is not called.
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (requestCode == 1223) {
                String message = url;
                String message_param = "";
                // The "message" parameter name is set only for a non-empty link. Otherwise the
                // pair becomes an empty name with the empty link.
                if (message.length() > 0) message_param = "message";
                // Flat name/value pairs: the picked userId goes to user_ids, chat ids and
                // attachment stay empty, and the link is the message text.
                String[] param = {"user_ids", bundle.getString("userId"), "id_chats", "",
                        message_param, message, "attachment", ""};
                new GetDataFromVK().setReqParam("execute.repost_users", param, new GetDataFromVK.GetResponseInterface() {
                    @Override
                    public void getResponseVK(VKResponse response) {
                        Toast.makeText(DisplayMetrics.getContext(), R.string.sent, Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onErrorResponse(String error) {
                        System.out.println(error);
                        finish();
                    }
                });
            }
        }
    }
}
