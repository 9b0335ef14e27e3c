/*
 * Robolectric tests for the messages section of MainActivity, run against a local VK-style server
 * that Host.startServer starts once for the class. Tests seed or change the shared VkState, and
 * their finally blocks undo those changes so that later tests see the same data. The helpers work
 * together: section opens an activity and waits for rows, row and has find a shown row by its
 * exact text, and tap clicks that row and returns the MessengerActivity intent it started. as
 * calls the server's API as another user, so the app learns of the change through its own requests
 * or long poll.
 */
package com.application.vfeed.section.messenger.dialogsList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.activity.SplashActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.section.messenger.LongPollHelper;
import com.application.vfeed.section.messenger.messenger.GlobalMessageModel;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.application.vfeed.share_controller.CustomBottomSheetDialogFragment;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubserver.StubServer;
import stubserver.VkState;

/** The messages section from the drawer's "fragment_message": list, search, types, picker, long poll. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Runs once, before any test in the class, because every helper and test talks to this server.
     */
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** Another VK client (another user, or this user on another device) calling the stand-in's API; key, value pairs. */
    public static String as(int user, String method, String... kv) throws Exception {
        // signIn answers with a string holding access_token=…; the regex keeps only the token, the
        // characters up to the next & or the end, for example "x#access_token=abc&expires_in=0"
        // gives "abc".
        String token = StubServer.signIn(user).replaceAll(".*access_token=([^&]+).*", "$1");
        StringBuilder q = new StringBuilder("https://api.vk.com/method/" + method + "?v=5.92&access_token=" + token);
        // kv is read in pairs, so it must have an even length; an odd length makes kv[i + 1] index
        // past the end. Values are URL-encoded as UTF-8 so Cyrillic text and quotes survive the
        // query string.
        for (int i = 0; i < kv.length; i += 2)
            q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        try (InputStream in = new URL(q.toString()).openStream()) {
            // The \A delimiter makes next() return the whole response body as one token; an empty
            // body makes Scanner.next throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * setup() takes the activity through create, start and resume; the assert fails unless at
     * least one row is laid out within the wait, so callers always get a filled list.
     */
    static MainActivity section(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> list.getChildCount() > 0, 20));
        return main;
    }

    /** The shown row holding the text, or null. */
    static View row(MainActivity main, String text) {
        RecyclerView list = main.findViewById(R.id.recycler);
        // The loop runs only while Host.describe of the activity contains the text, so when it
        // doesn't the method returns null at once. Only laid-out children are checked, so a row
        // scrolled off screen also gives null.
        for (int i = 0; i < list.getChildCount() && Host.describe(main).contains(text); i++)
            if (has(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    /**
     * Depth-first search over the view tree; a TextView matches only on its full text, so "Выход"
     * does not match a row showing "Выходные".
     */
    static boolean has(View v, String text) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().equals(text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    static Intent tap(MainActivity main, String text) {
        // row must find the text; a null row makes performClick throw NullPointerException.
        row(main, text).performClick();
        // getNextStartedActivity takes the oldest started intent that no one has read yet, so
        // intents left over from earlier steps would come out first.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MessengerActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void listPagesRefreshesOpensDialogsAndSearches() throws Exception {
        // 20 more conversations, newest: the first page holds them, scrolling to its end asks the next from offset 20
        VkState s = StubServer.state();
        // Writes to the state are synchronized on it, as the server reads it from its own threads.
        // Users 300 to 319 each get one message to user 100, marked read, so they become the 20
        // newest conversations.
        synchronized (s) {
            for (int id = 300; id < 320; id++) {
                JsonObject u = new JsonObject();
                u.addProperty("id", id);
                u.addProperty("first_name", "Гость");
                u.addProperty("last_name", String.valueOf(id));
                s.users.put(id, u);
                s.addMessage(id, 100, "Здравствуйте", new ArrayList<>(), null).read = true;
            }
        }
        MainActivity main;
        RecyclerView list;
        try {
            main = Host.signedIn("fragment_message");
            list = main.findViewById(R.id.recycler);
            // A first page of exactly 20 rows shows that the new conversations fill the page and
            // the older ones wait for the next request.
            assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 20, 20));
            pick(main, 0); // "Сообщения" again: a fresh first page
            assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 20, 20));
            // A search is started and then cleared before its reply comes back; the idle that
            // follows lets that late reply arrive, and the count check below shows it added no
            // rows.
            android.view.MenuItem find = Host.find(main.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.action_search);
            find.expandActionView();
            ((SearchView) find.getActionView()).setQuery("план", false);
            ((SearchView) find.getActionView()).setQuery("", false); // cleared before the search's reply
            Host.idleUntil(() -> false, 3);
            find.collapseActionView();
            // Scrolling to index 19, the last row of the first page, makes the list request the
            // next page from offset 20.
            list.scrollToPosition(19);
            assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() > 20, 20));
            // Scrolling to the new end brings the oldest conversation, the group chat, into view.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            assertTrue(Host.idleUntil(() -> row(main, "Выходные") != null, 20));
            Host.idleUntil(() -> false, 2);
            // The expected row count is the number of distinct peers with a message visible to
            // user 100, so a page loaded twice or a late search reply would make the counts
            // differ.
            java.util.Set<Integer> peers = new java.util.HashSet<>();
            synchronized (s) {
                for (VkState.Msg m : s.messages)
                    if (s.visible(m, 100)) peers.add(s.peer(m, 100));
            }
            assertEquals(peers.size(), list.getAdapter().getItemCount()); // each page once
        } finally {
            // Runs even if an assertion fails, removing the 20 added users and their messages so
            // other tests keep the original list.
            synchronized (s) {
                s.messages.removeIf(m -> m.from >= 300 && m.from < 320);
                s.users.keySet().removeIf(id -> id >= 300 && id < 320);
            }
        }
        // getRefresh returns the listener that a pull would call, so this reloads the list without
        // the extra users and leaves fewer than 20 rows.
        getRefresh(main).onRefresh();
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() < 20 && row(main, "Мария Смирнова") != null, 20));
        // The type label keeps a trailing space, so the comparison includes it.
        assertEquals("Сообщения ", ((TextView) main.findViewById(R.id.all_photo_button)).getText().toString());
        assertEquals(View.VISIBLE, row(main, "Мария Смирнова").findViewById(R.id.dialogs_item_online).getVisibility());
        // A chat row passes chatID and the member count; a user row passes userID, the online flag
        // and simpleMessage true.
        Intent chat = tap(main, "Выходные");
        assertEquals("1", chat.getStringExtra("chatID"));
        assertEquals("3", chat.getStringExtra("chatUsersCount"));
        Intent user = tap(main, "Мария Смирнова");
        assertEquals("101", user.getStringExtra("userID"));
        assertEquals("1", user.getStringExtra("online"));
        assertTrue(user.getBooleanExtra("simpleMessage", false));

        android.view.MenuItem item = Host.find(main.getWindow().getDecorView(), Toolbar.class).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        search.setQuery("план", false);
        // A search hit has to narrow the list to exactly one child; opening it sends simpleMessage
        // false.
        assertTrue(Host.idleUntil(() -> row(main, "Скинул план поездки") != null && list.getChildCount() == 1, 20));
        Intent found = tap(main, "Скинул план поездки");
        assertEquals("102", found.getStringExtra("userID"));
        assertFalse(found.getBooleanExtra("simpleMessage", true));
        search.setQuery("Выход", false);
        assertTrue(Host.idleUntil(() -> row(main, "Выходные") != null && list.getChildCount() == 1, 20));
        item.collapseActionView(); // the bar's back arrow: the title bar and the whole list return
        assertTrue(Host.idleUntil(() -> row(main, "Мария Смирнова") != null && list.getChildCount() > 1, 20));
        assertTrue(main.findViewById(R.id.all_photo_button).isShown());
    }

    @Test
    public void pickARecipientForForwardedOrSharedContent() throws Exception {
        // null is passed to signedIn in place of a section name, so this test starts from the
        // app's default screen.
        MainActivity main = Host.signedIn(null);
        // The fragment tag is the attachment string; the assert below reads it back from the
        // picker's forwarded AttachmentModel.
        new CustomBottomSheetDialogFragment().show(main.getSupportFragmentManager(), "doc102_1");
        // The result is not asserted, so a missing dialog shows up as a NullPointerException on
        // the next line.
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 5);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_repost_in_message).performClick();
        // The repost-in-message button starts a MainActivity as a recipient picker; section builds
        // it from that intent and waits for rows.
        MainActivity picker = section(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Выберите получателя", picker.getTitle().toString());
        Intent forward = tap(picker, "Алексей Кузнецов");
        assertEquals("doc102_1", ((com.application.vfeed.post.AttachmentModel) forward.getSerializableExtra("attachmentModel")).getAttachment());
        FvdFlag.setIsFvd(false); // what the chat screen does when it opens

        // A plain-text ACTION_SEND into SplashActivity follows the same path as sharing from
        // another app.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://vk.com/wall101_1")).setup();
        // A one-element array lets the lambda store the intent it finds, because locals captured
        // by a lambda must be effectively final.
        Intent[] next = new Intent[1];
        assertTrue(Host.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 10));
        MainActivity shared = section(next[0]);
        assertEquals("Выберите получателя", shared.getTitle().toString());
        assertEquals("https://vk.com/wall101_1", tap(shared, "Мария Смирнова").getStringExtra("actionTextSend"));
    }

    @Test
    public void longPollUpdatesTheOpenList() throws Exception {
        MainActivity main = Host.signedIn("fragment_message");
        RecyclerView list = main.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> row(main, "Алексей Кузнецов") != null, 20));
        // After the list loads, the pause leaves time for its long poll to reach the server before
        // other users act.
        Host.idleUntil(() -> false, 2); // the list's long poll is waiting on the server
        String[] sent = new String[2];
        try {
            // Each event has to move its dialog to index 0 with the new text, which shows that the
            // long poll, not a reload, updated the list.
            as(103, "messages.send", "user_id", "100", "message", "Ты где?");
            assertTrue(Host.idleUntil(() -> has(list.getChildAt(0), "Ольга Иванова") && has(list.getChildAt(0), "Ты где?"), 20));
            // The send answers are kept so the finally block can delete them for everyone.
            sent[0] = as(101, "messages.send", "user_id", "100", "message", "Я дома");
            assertTrue(Host.idleUntil(() -> has(list.getChildAt(0), "Мария Смирнова") && has(list.getChildAt(0), "Я дома"), 20));
            as(101, "account.setOffline");
            assertTrue(Host.idleUntil(() -> row(main, "Мария Смирнова").findViewById(R.id.dialogs_item_online).getVisibility() == View.GONE, 20));
            as(101, "account.setOnline");
            assertTrue(Host.idleUntil(() -> row(main, "Мария Смирнова").findViewById(R.id.dialogs_item_online).getVisibility() == View.VISIBLE, 20));
            // The escaped quotes check that text with a comma and quotes reaches the row
            // unchanged.
            sent[1] = as(102, "messages.send", "chat_id", "1", "message", "Едем в 10, \"на машине\"");
            assertTrue(Host.idleUntil(() -> has(list.getChildAt(0), "Выходные") && has(list.getChildAt(0), "Едем в 10, \"на машине\""), 20));
            // 2000000001 is the peer id of chat 1 under VK's convention of 2000000000 plus the
            // chat id.
            as(102, "messages.setActivity", "peer_id", "2000000001", "type", "typing");
            assertTrue(Host.idleUntil(() -> has(list.getChildAt(0), "печатает..."), 20));
        } finally {
            // unsend skips a null answer, so a test that fails before a send deletes nothing; the
            // conversation with user 103 is removed whole because its send answer isn't kept.
            unsend(101, sent[0]);
            unsend(102, sent[1]);
            as(100, "messages.deleteConversation", "peer_id", "103");
        }
    }

    @Test
    public void longPollGivesEachMessageOnceWithItsOwnAttachments() throws Exception {
        Host.signedIn(null);
        VkState s = StubServer.state();
        java.util.List<GlobalMessageModel> got = new ArrayList<>();
        // The callback keeps every delivered message, including duplicates, so later counts can
        // expose a message given twice; the second argument is ignored.
        LongPollHelper poll = new LongPollHelper((messages, acts) -> {
            if (messages != null) got.addAll(messages);
        });
        // The default of Integer.MAX_VALUE makes the cleanup remove nothing if the first message
        // was never added.
        int[] first = {Integer.MAX_VALUE};
        try {
            Host.idleUntil(() -> false, 2); // its long poll has its key and ts (other screens' polls may have newer keys)
            // listening(100) turns true once a poll request for user 100 is waiting, so the
            // message added next goes out on that poll.
            assertTrue(Host.idleUntil(() -> s.listening(100), 10));
            synchronized (s) {
                // The Tamil text with a comma checks that non-Latin text in the message body
                // arrives intact.
                first[0] = s.addMessage(101, 100, "ஐந்து, 5", new ArrayList<>(), null).id; // Tamil "five"
            }
            assertTrue(Host.idleUntil(() -> delivered(got, first[0]).size() > 0, 10));
            assertEquals("ஐந்து, 5", delivered(got, first[0]).get(0).getBody());
            s.loseHistory(100); // the poll's reply has no updates, only "failed": 1 and the new ts
            Host.idleUntil(() -> false, 2);
            assertTrue(Host.idleUntil(() -> s.listening(100), 10));
            int next;
            synchronized (s) {
                next = s.addMessage(101, 100, "Ты где?", new ArrayList<>(), null).id;
            }
            assertTrue(Host.idleUntil(() -> delivered(got, next).size() > 0, 10));
            Host.idleUntil(() -> false, 2);
            // After a reply that only carried failed and a new ts, the later message arrives
            // exactly once, so only one poll loop is running.
            assertEquals(1, delivered(got, next).size()); // one poll loop

            int photo, text;
            synchronized (s) { // one batch: a photo message, then a text one before the photo's lookup returns
                photo = s.addMessage(101, 100, "Фото", new ArrayList<>(Arrays.asList("photo101_1")), null).id;
                text = s.addMessage(101, 100, "Без фото", new ArrayList<>(), null).id;
            }
            // The photo message has to arrive with exactly one attachment while the text message
            // added in the same batch has none, so attachments are not copied between messages.
            assertTrue(Host.idleUntil(() -> delivered(got, photo).stream().anyMatch(m -> m.getAttachmentModels() != null && m.getAttachmentModels().size() == 1), 10));
            assertTrue(delivered(got, text).stream().allMatch(m -> m.getAttachmentModels() == null || m.getAttachmentModels().isEmpty()));

            s.perSecond = 1; // VK's rate limit, one call a second here: the attachments' lookup fails
            int refused;
            synchronized (s) {
                refused = s.addMessage(101, 100, "Ещё фото", new ArrayList<>(Arrays.asList("photo101_1")), null).id;
            }
            // A 300 ms pause and then a call of the test's own, with the limit at one call a
            // second.
            Thread.sleep(300);
            as(100, "users.get", "user_ids", "100");
            // The message still has to be delivered when its attachment lookup is refused.
            assertTrue(Host.idleUntil(() -> delivered(got, refused).size() > 0, 10));
        } finally {
            // The limit goes back to -1 and the helper's poll is destroyed before other tests run.
            s.perSecond = -1;
            poll.destroy();
            synchronized (s) {
                // Message ids grow as messages are added, so removing every id at or above the
                // first removes all messages this test added.
                s.messages.removeIf(m -> m.id >= first[0]);
            }
        }
    }

    static java.util.List<GlobalMessageModel> delivered(java.util.List<GlobalMessageModel> got, int id) {
        // Keeps every copy with the id, so size() counts repeated deliveries.
        java.util.List<GlobalMessageModel> r = new ArrayList<>();
        for (GlobalMessageModel m : got)
            if (m.getId() == id) r.add(m);
        return r;
    }

    /** The sender deletes a message for everyone (left by a test), given messages.send's answer. */
    public static void unsend(int user, String sendAnswer) throws Exception {
        // Strips every non-digit from the send answer to get the message id, for example
        // {"response":57} gives 57; any other digits in the answer would be joined to it.
        if (sendAnswer != null) as(user, "messages.delete", "message_ids", sendAnswer.replaceAll("\\D", ""), "delete_for_all", "1");
    }

    @Test
    public void dropdownSwitchesTypesAndLongTapMarksReadOrDeletes() throws Exception {
        MainActivity main = Host.signedIn("fragment_message");
        RecyclerView list = main.findViewById(R.id.recycler);
        TextView type = main.findViewById(R.id.all_photo_button);
        assertTrue(Host.idleUntil(() -> row(main, "Алексей Кузнецов") != null, 20));
        // Marking message 4 important means the favourites view holds exactly one dialog.
        as(100, "messages.markAsImportant", "message_ids", "4", "important", "1");
        // A new unread message from user 103 puts that dialog in the list with its unread marker
        // shown.
        as(103, "messages.send", "user_id", "100", "message", "Удали меня");
        try {
            android.widget.PopupMenu popup = pick(main, 1);
            assertTrue(Host.idleUntil(() -> list.getChildCount() == 1 && row(main, "Алексей Кузнецов") != null, 20));
            assertEquals("Избранное ", type.getText().toString());
            // The popup returned by pick is used again to choose item 0, back to all messages.
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
            popup.dismiss(); // as a tap on an item does; a popup left open breaks the next test's first frame
            assertTrue(Host.idleUntil(() -> row(main, "Ольга Иванова") != null, 20));
            assertEquals("Сообщения ", type.getText().toString());

            View unread = row(main, "Ольга Иванова").findViewById(R.id.dialogs_item_unread);
            assertEquals(View.VISIBLE, unread.getVisibility());
            // The long-tap dialog's item 0 marks the dialog read, so its unread marker has to go.
            longTapItem(row(main, "Ольга Иванова"), 0); // Отметить как прочитанное
            assertTrue(Host.idleUntil(() -> row(main, "Ольга Иванова").findViewById(R.id.dialogs_item_unread).getVisibility() == View.GONE, 20));
            // Item 1 deletes the dialog, so its row has to disappear.
            longTapItem(row(main, "Ольга Иванова"), 1); // Удалить диалог
            assertTrue(Host.idleUntil(() -> row(main, "Ольга Иванова") == null, 20));
        } finally {
            // Restores message 4 and removes the conversation with 103 even if an assertion
            // failed.
            as(100, "messages.markAsImportant", "message_ids", "4", "important", "0");
            as(100, "messages.deleteConversation", "peer_id", "103");
        }
    }

    /** Picks a title popup item: 0 Сообщения, 1 Избранное, 2 Неотвеченные. */
    static android.widget.PopupMenu pick(MainActivity main, int item) {
        // Clicking the title view opens the popup; the item's listener is called directly because
        // the shadow popup draws no item views to click.
        main.findViewById(R.id.click_button_view).performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(item));
        popup.dismiss(); // as a tap on an item does; a popup left open breaks the next test's first frame
        return popup;
    }

    static void longTapItem(View row, int item) {
        // The long click opens an AlertDialog list; performItemClick passes item as both position
        // and id. The cast only holds for a support-library AlertDialog.
        row.performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
    }

    static SwipeRefreshLayout.OnRefreshListener getRefresh(MainActivity main) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection, so it depends on that field
        // name in the support library.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener"); // the user's pull
        f.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) f.get(main.findViewById(R.id.swipe_container));
    }
}
