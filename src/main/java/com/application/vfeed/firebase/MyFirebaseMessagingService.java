/*
 * Receives push data messages and routes them by their "type" field to a new NotificationHelper
 * that carries the type and an icon. "msg" pushes are shown only when no activity of the app is
 * counted as running and the sender's dialog is not the one open. "like" pushes look up the sender
 * from "from_id". "reply" and "comment" go through reply(), which parses the post place. Pushes
 * without data, without a type or with any other type produce nothing.
 */
package com.application.vfeed.firebase;

import android.util.Log;

import com.application.vfeed.R;
import com.application.vfeed.VKinit;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.application.vfeed.section.messenger.messenger.MessengerDialogOpenId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * These values are only handed to getUserData, which may switch to the group or chat method
     * depending on the id.
     */
    private String methodName = "users.get", userParam = "user_ids", type, userId;
    /**
     * icon keeps its value across messages on this service instance, so "reply" and "comment" pass
     * whatever was set last, but reply() replaces it with its own drawable.
     */
    private int icon;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            type = remoteMessage.getData().get("type");

            if (type != null) {
                switch (type) {
                    case "msg":
                        if (!isAppRunning()) {
                            userId = remoteMessage.getData().get("uid");
                            icon = R.drawable.message_push;
                            // Skips the notification when the dialog with the same id is open, for
                            // example an open id "42" and a uid "42".
                            if (MessengerDialogOpenId.getId() != null && MessengerDialogOpenId.getId().equals(userId)) {
                            } else {
                                new NotificationHelper(this, type, icon)
                                        .getUserData(methodName, userParam, userId,
                                                remoteMessage.getData().get("text"), MessengerActivity.class);
                            }
                        }
                        break;
                    case "reply":
                        new NotificationHelper(this, type, icon)
                                .reply(remoteMessage);
                        break;
                    case "comment":
                        new NotificationHelper(this, type, icon)
                                .reply(remoteMessage);
                        break;
                    case "like":
                        icon = R.drawable.like_push;
                        new NotificationHelper(this, type, icon)
                                .getUserData(methodName, userParam, remoteMessage.getData().get("from_id"), " оценил(а) вашу запись", MainActivity.class);
                        break;
                }
            }
        }
    }

    /**
     * The activity count comes from VKinit, and any count above zero means some activity of the
     * app is alive.
     */
    private boolean isAppRunning() {
        return VKinit.getCountActivity() > 0;
    }
}
