/*
 * Drives an open chat screen under Robolectric and checks how other clients' API calls reach it
 * through the long poll, and how the read-mode settings decide when an incoming message is marked
 * read. Each test opens a chat through MessengerTest.open and calls settle() before events from
 * outside. It then acts as another user through api() and waits on the screen or the server state
 * with Host.idleUntil. Setting rows are flipped through a real SettingsOnlineActivity, and the
 * @After hook reuses MessengerTest's closeChats so chats a test left open are torn down.
 */
package com.application.vfeed.section.messenger.messenger;

import static com.application.vfeed.section.messenger.messenger.MessengerTest.api;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.settle;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.shows;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.waitShows;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.application.vfeed.R;
import com.application.vfeed.host.Host;
import com.application.vfeed.section.settings.SettingsOnlineActivity;
import com.application.vfeed.section.settings.SettingsShared;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import stubserver.VkState;

/** Read modes, typing notices and the long poll on an open chat. */
@RunWith(RobolectricTestRunner.class)
public class MessengerLiveTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once before the tests, which all reach the server through api() or
        // StubServer.state().
        Host.startServer();
    }

    @After
    public void closeChats() {
        new MessengerTest().closeChats();
    }

    /**
     * True when no message between user 100 and the peer counts as unread for 100; an empty
     * conversation also gives true, since noneMatch on an empty stream is true.
     */
    static boolean read(int peer) {
        return StubServer.state().conversation(100, peer).stream().noneMatch(m -> StubServer.state().unread(m, 100));
    }

    /** Taps these rows of the messenger settings (Настройки), each flipping its switch. */
    static void settings(int... rows) {
        // The settings screen goes through its full lifecycle, so each click runs the activity's
        // own handler; a row listed twice is clicked twice and flips back.
        ActivityController<SettingsOnlineActivity> s = Robolectric.buildActivity(SettingsOnlineActivity.class).setup();
        for (int row : rows) s.get().findViewById(row).performClick();
        s.pause().stop().destroy();
    }

    /** What the other user's long poll receives from now on. */
    static String[] listen(int user) throws Exception {
        // Asks the server, as the given user, for the long-poll server, key and ts, so listen must
        // be called before the action whose event it should catch.
        JSONObject lp = new JSONObject(api(user, "messages.getLongPollServer")).getJSONObject("response");
        // The ts stays fixed in this URL, so every later received() call asks from the same point
        // again.
        return new String[]{"https://" + lp.getString("server") + "?act=a_check&wait=0&key=" + lp.getString("key") + "&ts=" + lp.getInt("ts")};
    }

    static String received(String[] poll) throws Exception {
        // One plain request per call; the raw response body is returned as UTF-8 text.
        try (InputStream in = new URL(poll[0]).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * First shown message whose body equals the text, or null when none matches.
     */
    static GlobalMessageModel msg(MessengerActivity a, String body) {
        for (GlobalMessageModel m : shown(a)) if (body.equals(m.getBody())) return m;
        return null;
    }

    @Test
    public void longPollBringsMessagesReadStateAndTyping() throws Exception {
        MessengerActivity a = MessengerTest.open("Мария Смирнова").get();
        waitShows(a, "Смотри, какое фото");
        // Events sent before the chat's newest long-poll key polls are lost, so each outside event
        // below waits for settle() first.
        settle();
        api(100, "messages.send", "user_id", "101", "message", "С телефона"); // from my other device
        waitShows(a, "С телефона");
        // Sent by user 100 from elsewhere, the message starts unread by the peer, so its read
        // state is "0".
        assertEquals("0", msg(a, "С телефона").getReadState());
        settle();
        api(101, "messages.send", "user_id", "100", "message", "Вижу");
        waitShows(a, "Вижу");
        settle();
        api(101, "messages.markAsRead", "peer_id", "100");
        // After 101 reads the dialog, the same outgoing row must turn to "1" through the long
        // poll.
        assertTrue(Host.idleUntil(() -> "1".equals(msg(a, "С телефона").getReadState()), 20));
        api(101, "account.setOffline");
        assertTrue(Host.idleUntil(() -> Host.describe(a).contains("был в сети "), 20));
        api(101, "messages.setActivity", "user_id", "100", "type", "typing");
        assertTrue(Host.idleUntil(() -> Host.describe(a).contains("набирает текст..."), 20));
    }

    @Test
    public void anIncomingMessageReplacesEveryRowStillSending() throws Exception {
        MessengerActivity a = MessengerTest.open("Мария Смирнова").get();
        waitShows(a, "Смотри, какое фото");
        settle();
        for (String text : new String[]{"Раз", "Два"}) { // both still on their way
            ((EditText) a.findViewById(R.id.et_set_message)).setText(text);
            a.findViewById(R.id.send).performClick();
        }
        api(101, "messages.send", "user_id", "100", "message", "Три");
        waitShows(a, "Три");
        // The two own sends were never run, so a row with an id of 0 or below would still be
        // sending; the incoming message must leave none.
        assertTrue(shown(a).stream().allMatch(m -> m.getId() > 0));
        // The queued sends run only after the check, so they cannot give the rows their ids before
        // the assertion.
        MessengerTest.runServices();
    }

    @Test
    public void readModesAndTypingNotice() throws Exception {
        api(105, "messages.send", "user_id", "100", "message", "Ты тут?");
        SettingsShared.setMarkMessagesAsRead(2); // never: only the read button marks
        org.robolectric.android.controller.ActivityController<MessengerActivity> ca = MessengerTest.open("Анна Попова");
        MessengerActivity a = ca.get();
        waitShows(a, "Ты тут?");
        // With mode 2 opening marks nothing, so the read button must be shown and is the only way
        // to read it.
        assertFalse(read(105));
        assertEquals(View.VISIBLE, a.findViewById(R.id.read_message_layout).getVisibility());
        a.findViewById(R.id.read_message_layout).performClick();
        assertTrue(Host.idleUntil(() -> read(105), 20));

        // Taken before typing, so the typing event falls after this poll's ts.
        String[] poll = listen(105);
        ((EditText) a.findViewById(R.id.et_set_message)).setText("П");
        // A failing request counts as not yet received and the poll is tried again until the
        // timeout.
        assertTrue(Host.idleUntil(() -> { try { return received(poll).contains("[61,100,1]"); } catch (Exception e) { return false; } }, 20));
        ca.pause().stop().destroy(); // back

        settings(R.id.unread_close_button_layout, R.id.read_reply_layout); // both off
        api(105, "messages.send", "user_id", "100", "message", "Ответь");
        SettingsShared.setMarkMessagesAsRead(1); // on close
        org.robolectric.android.controller.ActivityController<MessengerActivity> cb = MessengerTest.open("Анна Попова");
        MessengerActivity b = cb.get();
        waitShows(b, "Ответь");
        assertFalse(read(105));
        assertEquals(View.GONE, b.findViewById(R.id.read_message_layout).getVisibility()); // no close-unread button
        MessengerActionsTest.send(b, "Сейчас");
        assertTrue(Host.idleUntil(() -> "Сейчас".equals(MessengerActionsTest.last(105).text), 20));
        // Waits three seconds and passes only if the messages stay unread all that time.
        assertFalse(Host.idleUntil(() -> read(105), 3)); // a reply leaves it unread
        cb.pause().stop().destroy(); // back
        // Mode 1 marks the dialog read once the chat is closed.
        assertTrue(Host.idleUntil(() -> read(105), 20));

        settings(R.id.read_reply_layout, R.id.read_button_layout); // read-on-reply back on, the read button off
        api(105, "messages.send", "user_id", "100", "message", "Ещё");
        SettingsShared.setMarkMessagesAsRead(2);
        ActivityController<MessengerActivity> cd = MessengerTest.open("Анна Попова");
        waitShows(cd.get(), "Ещё");
        assertEquals(View.GONE, cd.get().findViewById(R.id.read_message_layout).getVisibility());
        MessengerActionsTest.send(cd.get(), "Да");
        assertTrue(Host.idleUntil(() -> read(105), 20)); // a reply marks it read
        cd.pause().stop().destroy(); // back

        api(105, "messages.send", "user_id", "100", "message", "Ау");
        SettingsShared.setMarkMessagesAsRead(0); // on open
        MessengerActivity c = MessengerTest.open("Анна Попова").get();
        // Mode 0 needs no reply or button: opening alone must mark the new message read.
        assertTrue(Host.idleUntil(() -> read(105) && shows(c, "Ау"), 20));
    }
}
