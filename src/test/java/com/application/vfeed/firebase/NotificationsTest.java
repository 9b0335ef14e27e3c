/*
 * Covers both ways a message notification is made. In the first test a visible screen starts
 * LongPollNotificationService, and messages sent through the stub server must notify unless they
 * are in the open dialog or from the user himself. In the second, pushes are fed into
 * MyFirebaseMessagingService as if FCM delivered them. These cover a message with a direct reply,
 * a comment, a like, and a chat push under an old SDK with a rate limit. Notifications are found
 * by title, and where they lead is read from the PendingIntent saved in each one. Every sent
 * message is unsent afterwards.
 */
package com.application.vfeed.firebase;

import static com.application.vfeed.section.messenger.dialogsList.DialogsTest.as;
import static com.application.vfeed.section.messenger.dialogsList.DialogsTest.unsend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.application.vfeed.LongPollNotificationService;
import com.application.vfeed.VKinit;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.activity.PostActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.application.vfeed.section.messenger.messenger.MessengerDialogOpenId;
import com.application.vfeed.section.settings.SettingsShared;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import stubserver.VkState;

/** Message notifications from the long poll while a screen is visible, and pushes in the background. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /**
     * Waits up to 15 seconds by default.
     */
    static Notification shown(String title) throws Exception {
        return shown(title, 15);
    }

    /**
     * Returns null if no notification with that title shows up in time. With 0 seconds it is used
     * to check that one was not posted.
     */
    static Notification shown(String title, int seconds) throws Exception {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] found = new Notification[1];
        Host.idleUntil(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications())
                if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) found[0] = n;
            return found[0] != null;
        }, seconds);
        return found[0];
    }

    static Intent opens(Notification n) {
        // The intent the notification's tap would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void longPollNotifiesMessagesOfOtherDialogsOnly() throws Exception {
        MainActivity main = Host.signedIn("fragment_message"); // a visible screen: VKinit starts the service
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LongPollNotificationService.class.getName(), service.getComponent().getClassName());
        // The service is built and created here from the started intent, so its long poll runs
        // inside the test.
        Robolectric.buildService(LongPollNotificationService.class, service).create();
        Host.idleUntil(() -> false, 3); // its long poll, and MainActivity's users.get (own id), are done
        // Any message in chat 1 now counts as belonging to the open screen.
        MessengerDialogOpenId.setId("1"); // the chat screen of chat 1 (peer 2000000001) is open
        // Ids are collected as they are sent, so the finally block can unsend whatever was sent
        // even if an assertion fails midway.
        String[] sent = new String[5];
        try {
            // Sent into the open chat, so it must not notify.
            sent[0] = as(102, "messages.send", "chat_id", "1", "message", "В субботу в 10");
            // User 100 writing to himself must not notify either.
            sent[1] = as(100, "messages.send", "user_id", "100", "message", "Заметка себе");
            sent[2] = as(101, "messages.send", "user_id", "100", "message", "Ты здесь?");
            sent[3] = as(102, "messages.send", "user_id", "100", "message", "Жду ответа");
            Notification user = shown("Алексей Кузнецов");
            assertEquals("Жду ответа", user.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The sender's photo becomes the large icon.
            assertNotNull(user.getLargeIcon());
            assertEquals(MessengerActivity.class.getName(), opens(user).getComponent().getClassName());
            assertEquals("102", opens(user).getStringExtra("userID"));
            assertNotNull(shown("Мария Смирнова"));
            // 0 seconds: the chat and the user's own notification must not be there at all.
            assertNull(shown("Выходные", 0));
            assertNull(shown("Иван Петров", 0));

            // With dialog 101 open, chat 1 is no longer on screen, so its next message notifies.
            MessengerDialogOpenId.setId("101");
            sent[4] = as(101, "messages.send", "chat_id", "1", "message", "Я за");
            Notification chat = shown("Выходные");
            assertEquals("1", opens(chat).getStringExtra("chatID"));
            // The chat's notification leads to the chat by id, with a member count of 3.
            assertEquals("3", opens(chat).getStringExtra("chatUsersCount"));
        } finally {
            MessengerDialogOpenId.setId(null);
            // Sender ids are in the same order as sent[], since unsend needs the author of each
            // message.
            int[] from = {102, 100, 101, 102, 101};
            for (int i = 0; i < sent.length; i++)
                unsend(from[i], sent[i]);
        }
    }

    @Test
    public void pushesNotifyAndDirectReplySends() throws Exception {
        Host.signedIn(null);
        VkState s = StubServer.state();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Registration with the server happens at sign-in, so this waits until the device list
        // holds this token.
        assertTrue(Host.idleUntil(() -> s.devices.toString().contains(token), 10)); // PushSettings.register at sign-in
        VKinit.setCountActivity(-VKinit.getCountActivity()); // the app goes to the background

        push("type", "msg", "uid", "101", "text", "Ты скоро?");
        Notification msg = shown("Мария Смирнова");
        assertEquals("101", opens(msg).getStringExtra("userID"));
        Intent reply = shadowOf(msg.actions[0].actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        // The key must be the one the reply action's RemoteInput uses, or the service finds no
        // text.
        typed.putCharSequence("key_text_reply", "Скоро буду");
        RemoteInput.addResultsToIntent(msg.actions[0].getRemoteInputs(), reply, typed);
        // Starts the reply service with the intent the action would send, now carrying the typed
        // text.
        Robolectric.buildService(DirectReplyService.class, reply).create().startCommand(0, 1);
        assertTrue(Host.idleUntil(() -> {
            synchronized (s) {
                // The reply must become the newest message, at index 0, of the 100 and 101
                // conversation.
                return s.conversation(100, 101).get(0).text.equals("Скоро буду");
            }
        }, 15));
        unsend(100, String.valueOf(s.conversation(100, 101).get(0).id));

        // A comment push on wall100_1 must open that post, split into owner, post id and type.
        push("type", "comment", "from_id", "102", "place", "wall100_1", "text", "Отличный пост");
        Intent post = opens(shown("Алексей Кузнецов"));
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        assertEquals("100", post.getStringExtra("ownerId"));
        assertEquals("1", post.getStringExtra("postId"));
        assertEquals("wall", post.getStringExtra("type"));

        push("type", "like", "from_id", "101");
        Intent like = opens(shown("Мария Смирнова"));
        assertEquals(MainActivity.class.getName(), like.getComponent().getClassName());
        // A like push opens MainActivity on the "Like" fragment.
        assertEquals("Like", like.getStringExtra("fragment"));

        // a chat push on a phone below Android O, message sound off (vibration is off by default),
        // its lookup refused once by VK's rate limit (one call a second here) and retried
        SettingsShared.setIsSoundPushMessages(false);
        // SDK 25 is below Android O, so sound and vibration come from the notification's own
        // fields.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        // With one call a second, the users.get below uses up this second, so the push's lookup is
        // refused first.
        s.perSecond = 1;
        try {
            as(100, "users.get", "user_ids", "100");
            push("type", "msg", "uid", "2000000001", "text", "Кто едет?");
            Notification chat = shown("Выходные");
            assertEquals("1", opens(chat).getStringExtra("chatID"));
            // Neither the default sound bit nor the default vibration bit may be set.
            assertEquals(0, chat.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
            assertNull(chat.sound);
        } finally {
            // Puts back the -1 limit and SDK 35 even when an assertion fails.
            s.perSecond = -1;
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    /** FCM delivering a data message: the push server's part. */
    static void push(String... kv) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class);
        // Arguments alternate between key and value, so an odd count runs past the end of kv.
        for (int i = 0; i < kv.length; i += 2) intent.putExtra(kv[i], kv[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }
}
