/*
 * Builds and posts system notifications for pushes. Callers construct one helper per push and call
 * either reply(), which parses the post place, or getUserData(), which asks VK for the sender's
 * name and photo. The response fills shared fields such as title, url and online state.
 * notification() later reads those fields to build the tap intent and its extras, once the photo
 * has been cropped into a circle asynchronously. notification() applies the user's message
 * settings, adds a direct-reply action on newer systems and hands off to startNotification(),
 * which creates the channel on Android O and newer. Because the fields are set inside request
 * callbacks, an instance serves a single push.
 */
package com.application.vfeed.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.support.v4.content.ContextCompat;

import com.application.vfeed.R;
import com.application.vfeed.VKinit;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.activity.PostActivity;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.CropBitmapCircle;
import com.google.firebase.messaging.RemoteMessage;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationHelper {

    private Context context;
    /**
     * methodName and userParam start as the user lookup and are switched by getUserData for group
     * or chat ids. They are fields so the response callback can tell which shape of reply to
     * parse.
     */
    private String methodName = "users.get", userParam = "user_ids";
    private String postId, ownerPostId, userId, type, url, title, chatUsersCount, typePost, onlineMobile, sex;
    private long lastSeen;
    private final String FRAGMENT_LIKE = "Like";
    private final String FRAGMENT = "fragment";
    /**
     * online starts as "0", and only user lookups overwrite it, so group and chat dialogs pass "0"
     * in the messenger extras.
     */
    private String online = "0";
    private int icon;

    public NotificationHelper(Context context, String type, int icon) {

        this.type = type;
        this.context = context;
        this.icon = icon;

    }

    /**
     * The place is expected to be a type prefix, then the owner id, an underscore and the post id.
     * For example, "wall-123_456" gives typePost "wall", ownerPostId "-123" and postId "456".
     */
    public void reply(RemoteMessage remoteMessage) {


        icon = R.drawable.reply_push;
        userId = remoteMessage.getData().get("from_id");

        // A length above 5 keeps both substring(0,4) and substring(0,5) below in range, and the
        // underscore must come after the first character.
        if (remoteMessage.getData().get("place") != null && remoteMessage.getData().get("place").length() > 5 &&
                remoteMessage.getData().get("place").indexOf("_") > 0) {

            String place = remoteMessage.getData().get("place");

            int typeLength = 0;


            if (remoteMessage.getData().get("place").substring(0, 4).equals("wall")) {
                typeLength = 4;
            } else if (remoteMessage.getData().get("place").substring(0, 5).equals("photo")) {
                typeLength = 5;
            } else if (remoteMessage.getData().get("place").substring(0, 5).equals("video")) {
                typeLength = 5;
            }

            // Any other prefix leaves typeLength at 0, so no lookup runs and no notification is
            // shown.
            if (typeLength > 0) {
                typePost = place.substring(0, typeLength);
                ownerPostId = place.substring(typeLength, place.indexOf("_"));
                postId = place.substring(place.indexOf("_") + 1);

                getUserData(methodName, userParam, remoteMessage.getData().get("from_id"), " прокомментировал(а) вашу запись", PostActivity.class);

            }
        }
    }

    /**
     * The id selects the VK method. A leading "-" means a group, so "-15" queries groups.getById
     * with group_ids 15. A number above 2000000000 has that amount subtracted, so 2000000007
     * queries messages.getChat with chat_id 7. Otherwise users.get is called with user_ids. The
     * method and param arguments are only forwarded to the retry.
     */
    public void getUserData(String method, String param, String userId, String msgText, final Class activity) {

        // this.userId keeps the full id, sign and offset included, because notification() uses it
        // as the notification id, the request code and the messenger extras.
        this.userId = userId;

        // An empty id throws here from substring, and a non-numeric id without "-" throws
        // NumberFormatException from Integer.valueOf before any request is made.
        if (userId.substring(0, 1).equals("-")) {
            methodName = "groups.getById";
            userParam = "group_ids";
            userId = userId.substring(1);

        } else if (Integer.valueOf(userId) > 2000000000) {
            userId = String.valueOf(Integer.valueOf(userId) - 2000000000);
            methodName = "messages.getChat";
            userParam = "chat_id";

        }

        VKRequest request = new VKRequest(methodName, VKParameters.from(userParam, userId, "fields", "photo_100, last_seen, online, online,members_count, sex"));

        // The retry gets the unmodified id, so it strips it again and keeps this.userId whole.
        String fullUserId = this.userId;
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {

                try {

                    // users.get and groups.getById replies are read as arrays. A single object, as
                    // messages.getChat returns, goes to the else branch.
                    if (response.json.get("response") instanceof JSONArray) {
                        JSONArray jsonArray = response.json.getJSONArray("response");

                        // methodName is read when the callback runs, so it reflects the switch
                        // made above for this request.
                        if (methodName.equals("groups.getById")) {

                            title = jsonArray.getJSONObject(0).getString("name");
                            url = jsonArray.getJSONObject(0).getString("photo_100");
                            chatUsersCount = jsonArray.getJSONObject(0).getString("members_count");

                        } else {

                            url = jsonArray.getJSONObject(0).getString("photo_100");
                            title = jsonArray.getJSONObject(0).getString("first_name") + " " + jsonArray.getJSONObject(0).getString("last_name");


                            // last_seen, online_mobile and sex are optional, and a missing one
                            // leaves the field at its earlier value (zero or null).
                            if (!jsonArray.getJSONObject(0).isNull("last_seen")) {
                                lastSeen = jsonArray.getJSONObject(0).getJSONObject("last_seen").getLong("time");
                            }

                            // online is read without a null check, so a user object lacking it
                            // raises JSONException, which is only logged, and no notification
                            // appears.
                            online = jsonArray.getJSONObject(0).getString("online");

                            if (!jsonArray.getJSONObject(0).isNull("online_mobile")) {
                                onlineMobile = jsonArray.getJSONObject(0).getString("online_mobile");
                            }

                            if (!jsonArray.getJSONObject(0).isNull("sex")) {
                                sex = jsonArray.getJSONObject(0).getString("sex");
                            }
                        }
                    } else {

                        title = response.json.getJSONObject("response").getString("title");
                        url = response.json.getJSONObject("response").getString("photo_100");
                        chatUsersCount = response.json.getJSONObject("response").getString("members_count");

                    }

                    // Cropping reports back through a callback, and only then is the notification
                    // built with the circular image as its large icon.
                    new CropBitmapCircle().getCroppedBitmap(url, croppedBitmap -> {

                        notification(title, msgText, croppedBitmap, activity);

                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // Only an error whose text contains "code: 6" is retried, after 1000 ms and with
                // the same arguments. Every error, retried or not, is also passed to the default
                // handler.
                if (error.toString().contains("code: 6")) {
                    // Если запросов слишком много попробуем снова получить данные
                    new Handler().postDelayed(() -> {
                        getUserData(method, param, fullUserId, msgText, activity);
                    }, 1000);
                }
                super.onError(error);
            }
        });
    }

    /**
     * The tap intent opens the given activity. Comment and reply pushes carry the post owner, id
     * and type. Likes open MainActivity on the "Like" fragment, and messages get the dialog
     * extras. The pending intent's request code is the numeric userId, so under
     * FLAG_CANCEL_CURRENT different senders keep separate pending intents.
     */
    private void notification(String title, String text, Bitmap bitmap, final Class activity) {

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Intent intent = new Intent(context.getApplicationContext(), activity);

        if (type.equals("comment") || type.equals("reply")) {
            intent.putExtra("ownerId", ownerPostId);
            intent.putExtra("postId", postId);
            intent.putExtra("type", typePost);
        }

        if (activity == MainActivity.class) {
            intent.putExtra(FRAGMENT, FRAGMENT_LIKE);
        } else if (activity == MessengerActivity.class) {
            setMessengerIntent(intent);
        }

        // notId falls back to 0 when userId is not a number.
        int notId = 0;

        try {
            notId = Integer.valueOf(userId);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        try {
            PendingIntent pIntent = PendingIntent.getActivity(context, notId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            boolean isMsgNotification = true, isVibrate = false, isSound = true;

            // Only "msg" pushes consult the settings. Background and foreground use separate
            // sound, vibration and enable flags, and in the background ids above 2000000000 use
            // the chat toggle. Every other type notifies with sound and without vibration.
            if (type.equals("msg")) {
                if (!isAppRunning()) {
                    isSound = SettingsShared.isSoundPushMessages();
                    isVibrate = SettingsShared.isVibratePushMessages();

                    if (Integer.valueOf(userId) > 2000000000) {
                        isMsgNotification = SettingsShared.isPushChatMessagesActive();
                    } else {
                        isMsgNotification = SettingsShared.isPushMessagesActive();
                    }

                } else {
                    isSound = SettingsShared.isSoundAppMessages();
                    isVibrate = SettingsShared.isVibrateAppMessages();

                    isMsgNotification = SettingsShared.isAppMessagesActive();
                }
            }

            if (isMsgNotification) {

                // Non-message pushes all share id 1010, so a new like or comment replaces the
                // previous one, while each message sender gets its own notification keyed by its
                // id.
                int id = 1010;

                if (type.equals("msg")) {
                    id = Integer.valueOf(userId);
                }

                NotificationCompat.Action mainAction = null;

                if (type.equals("msg")) {
                    String replyLabel = "Ответить";
                    RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                            .setLabel(replyLabel)
                            .build();

                    // The reply action with remote input is built only on API levels above 23;
                    // below that the notification has no action.
                    if (Build.VERSION.SDK_INT > 23) {
                        mainAction = new NotificationCompat.Action.Builder(R.drawable.ic_fcm, replyLabel, getMsgPendingIntent(text))
                                .addRemoteInput(remoteInput)
                                .setAllowGeneratedReplies(true)
                                .build();
                    }

                }

                // Dropping the URI makes startNotification skip setSound.
                if (!isSound)
                    soundUri = null;

                startNotification(title, id, icon, commentCut(text),
                        pIntent, soundUri, isVibrate, mainAction, bitmap);

            }

        } catch (NumberFormatException es) {
            es.printStackTrace();
        }

    }


    /**
     * Vibrates once for 500 ms, using VibrationEffect from API 26 on and the millisecond overload
     * before that.
     */
    private void vibrate() {

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(500);
        }
    }

    /**
     * Packs the dialog data gathered by getUserData into extras for MessengerActivity. Chat ids
     * also carry "chatID" with the offset removed, so 2000000007 gives "7".
     */
    private void setMessengerIntent(Intent intent) {

        Bundle bundle = new Bundle();

        if (Integer.valueOf(userId) > 2000000000) {
            bundle.putString("chatID", String.valueOf(Integer.valueOf(userId) - 2000000000));
        }

        bundle.putString("userID", userId);
        bundle.putString("userPhoto", url);
        bundle.putString("title", title);
        bundle.putLong("lastSeen", lastSeen);
        bundle.putString("online", online);
        bundle.putString("sex", sex);
        bundle.putString("onlineMobile", onlineMobile);
        bundle.putString("chatUsersCount", chatUsersCount);
        bundle.putString("startMessageId", "");
        bundle.putBoolean("simpleMessage", true);
        intent.putExtras(bundle);
    }

    /**
     * Replaces everything up to the first "]" with the text between the first "|" and that "]".
     * For example, "[id1|Ann], hi" gives start 4 and end 8 and becomes "Ann, hi". Null text
     * becomes "".
     */
    private String commentCut(String text) {

        String postComment = text == null ? "" : text;

        int start = postComment.indexOf("|");
        int end = postComment.indexOf("]");

        // The text is left unchanged when "|" is at index 0 or absent, when nothing lies between
        // "|" and "]", or when the text ends right at "]".
        if (start > 0 && end > start + 1 && end + 1 < postComment.length())
            postComment = postComment.substring(start + 1, end) + postComment.substring(end + 1, postComment.length());

        return postComment;

    }

    private boolean isAppRunning() {
        return VKinit.getCountActivity() > 0;
    }

    /**
     * The service intent uses the fixed request code 100 with FLAG_CANCEL_CURRENT, so building a
     * new one cancels the pending intent held by an earlier message notification's reply action.
     */
    private PendingIntent getMsgPendingIntent(String text) {

        Intent intent = new Intent(context.getApplicationContext(), DirectReplyService.class);

        intent.putExtra("userId", userId);
        intent.putExtra("text", text);

        return PendingIntent.getService(context.getApplicationContext(), 100, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void startNotification(String title, int notifyId, int smallIcon, String contentText, PendingIntent pendingIntent, Uri soundUri,
                                   boolean isVibrate, NotificationCompat.Action replyAction, Bitmap bitmap) {

        // Without vibration the pattern stays {-1}, and it is passed as is to both the channel and
        // the builder.
        long vibroPattern[] = {-1};

        if (isVibrate) {
            vibroPattern = new long[]{1000, 1000, 1000, 1000, 1000};
        }

        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String name = "my_package_channel";
        String id = "my_package_channel_1";
        String description = "my_package_first_channel"; // The user-visible description of the channel.


        if (notifManager == null) {
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        NotificationCompat.Builder builder;

        // The channel "my_package_channel_1" is created only when it does not exist yet. The
        // platform fixes its importance and vibration at creation, so later isVibrate values reach
        // only the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = notifManager.getNotificationChannel(id);

            if (mChannel == null) {

                mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(description);
                mChannel.enableVibration(isVibrate);
                mChannel.setVibrationPattern(vibroPattern);
                notifManager.createNotificationChannel(mChannel);

            }

            builder = new NotificationCompat.Builder(context, id);

            builder.setContentTitle(title)                             // required
                    .setSmallIcon(smallIcon)                         // required
                    .setContentText(contentText) // required
                    .setLargeIcon(bitmap)
                    .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorAccent))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(title);

            if (replyAction != null)
                builder.addAction(replyAction);

            builder.setVibrate(vibroPattern);

            if (soundUri != null)
                builder.setSound(soundUri);
        } else {
            // Before Android O there are no channels, so the priority set on the builder takes the
            // place of the channel importance, and only the sound and vibration set below apply.
            builder = new NotificationCompat.Builder(context);

            builder.setContentTitle(title)                             // required
                    .setSmallIcon(smallIcon)                         // required
                    .setContentText(contentText) // required
                    .setLargeIcon(bitmap)
                    .setColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorAccent))
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setTicker(title)
                    .setPriority(Notification.PRIORITY_HIGH);

            if (replyAction != null)
                builder.addAction(replyAction);

            builder.setVibrate(vibroPattern);

            if (soundUri != null) {
                builder.setSound(soundUri);
            }
        }


        Notification notification = builder.build();

        // A SecurityException from notify is only logged, and the notification is dropped.
        try {
            notifManager.notify(notifyId, notification);
        } catch (SecurityException e) {
            e.printStackTrace();
        }

    }
}
