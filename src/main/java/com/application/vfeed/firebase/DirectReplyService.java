/*
 * Handles the inline reply typed into a message notification. It reads the text stored under
 * "key_text_reply" from the remote-input results and sends it with the VK "messages.send" method
 * to the id in the "userId" extra. It then clears the app's notifications. The intent comes from
 * the pending intent that NotificationHelper attaches to its reply action.
 */
package com.application.vfeed.firebase;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.RemoteInput;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

public class DirectReplyService extends IntentService {

    /**
     * IntentService needs a name for its worker thread, and the empty string is passed as that
     * name.
     */
    public DirectReplyService() {
        super("");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        String message = "";
        // If the reply text is missing but a user id is present, an empty message is still sent.
        if (remoteInput != null && remoteInput.getCharSequence("key_text_reply") != null) {
            message = remoteInput.getCharSequence("key_text_reply").toString();
        }
        if (intent != null && intent.getStringExtra("userId") != null) {
            sendMessage(intent.getStringExtra("userId"), message);
        }
        cancelNotifications();
    }
    private void sendMessage(String id, String message) {
        // executeSyncWithListener blocks on the worker thread of onHandleIntent, so the send
        // finishes before the notifications are cancelled.
        VKRequest request = new VKRequest("messages.send", VKParameters.from("user_id", id, "message", message));
        request.executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

            }
        });
    }

    private void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll removes every notification this app has posted, not only the one that was
        // replied to.
        notificationManager.cancelAll();
    }
}
