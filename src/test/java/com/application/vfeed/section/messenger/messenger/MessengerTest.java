/*
 * Tests of the chat screen, and helpers that the other messenger test classes reuse. Every chat is
 * reached as a user would: open() signs in, finds the dialog-list row by its title, takes the
 * intent that tap started and builds MessengerActivity from it, adding the controller to OPEN.
 * closeChats tears down each chat in OPEN after every test. The static fields main, loadsAtOpen
 * and OPEN are shared by all callers, and settle() compares server history loads with loadsAtOpen,
 * so it refers to the chat opened last. Other users act through api(), which signs them in on the
 * stub server and calls the method URL; queued sends are run with runServices().
 */
package com.application.vfeed.section.messenger.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.section.messenger.messenger.background_send_message.BackgroundSendMessageService;
import com.application.vfeed.section.messenger.messenger.background_send_message.ParcelSharedSentMessage;
import com.application.vfeed.section.messenger.messenger.background_send_message.SentMessageModel;
import com.application.vfeed.section.messenger.messenger.background_send_message.SendAttachesDataHelper;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import stubserver.VkState;

/** The chat screen, opened from the dialog list as the user does. */
@RunWith(RobolectricTestRunner.class)
public class MessengerTest {

    @BeforeClass
    public static void server() throws Exception {
        // The tests all use the server through open(), api() or StubServer.state().
        Host.startServer();
    }

    /** Signs in, opens the dialog list and taps the row titled so; the chat screen that tap starts. */
    static ActivityController<MessengerActivity> open(String title) throws Exception {
        // Signs in anew on each call and keeps the dialog list, replacing the one from any earlier
        // open().
        main = Host.signedIn("fragment_message");
        RecyclerView list = main.findViewById(R.id.recycler);
        // The list fills from the server, so rows may be missing at first.
        assertTrue(Host.idleUntil(() -> list.getChildCount() > 0, 20));
        row(list, title).performClick();
        // The intent the row's tap started; it is taken from the application's queue, not
        // launched.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(title, intent.getStringExtra("title"));
        new android.app.Instrumentation().callActivityOnPause(main); // the list goes to the back, its long poll stops
        // Recorded before the chat is built, so settle() counts only loads this chat caused.
        loadsAtOpen = StubServer.state().historyLoads;
        ActivityController<MessengerActivity> chat = Robolectric.buildActivity(MessengerActivity.class, intent).setup();
        OPEN.add(chat);
        return chat;
    }

    static MainActivity main; // the dialog list the last chat was opened from
    static int loadsAtOpen; // the server's history loads before the last chat opened

    /**
     * Controllers of every chat opened through open() or added by a test, in opening order;
     * closeChats empties it.
     */
    static final ArrayList<ActivityController<MessengerActivity>> OPEN = new ArrayList<>();

    /** Closes the chats a test left open, so their long polls stop. */
    @After
    public void closeChats() {
        for (ActivityController<MessengerActivity> c : OPEN)
            try {
                // A chat the test already destroyed throws here; that is caught, and the list is
                // cleared either way so the next test starts empty.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) { // closed by the test already
            }
        OPEN.clear();
    }

    /** The dialog list's row that shows this title, or null. */
    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(title + "\n")) return list.getChildAt(i);
        return null;
    }

    static String texts(View v) {
        // A TextView, an EditText included, ends the descent: its own text plus a newline.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        // Other groups are walked depth-first in child order; a view that is neither gives an
        // empty string.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    static ArrayList<GlobalMessageModel> shown(MessengerActivity a) {
        // The adapter's message list; index 0 is the newest, as the get(0) checks in these tests
        // assume.
        return ((MessengerAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getMessages();
    }

    static void waitShows(MessengerActivity a, String body) throws Exception {
        // Waits up to 60 seconds; on failure it reports the row count, the newest body and a
        // description of the screen.
        if (!Host.idleUntil(() -> shows(a, body), 60))
            fail(body + " not shown: " + shown(a).size() + " " + (shown(a).isEmpty() ? "" : shown(a).get(0).getBody()) + "\n" + Host.describe(a));
    }

    /** No message is shown in two rows. */
    static boolean eachOnce(MessengerActivity a) {
        // True when the ids are all distinct; for example ids 5, 5, 4 give 2 distinct against 3
        // rows, so false.
        return shown(a).stream().map(GlobalMessageModel::getId).distinct().count() == shown(a).size();
    }

    static boolean shows(MessengerActivity a, String body) {
        for (GlobalMessageModel m : shown(a)) if (body.equals(m.getBody())) return true;
        return false;
    }

    /** Waits until the open chat has loaded from the server (not only its cache), nothing of the app is under way (main looper, the VK SDK's request threads, Rx's computation threads: a load or reload would restart the long poll) and its newest long-poll key polls. Events before that are lost, as on a device. */
    static void settle() throws Exception {
        // Reads two static executors of the VK SDK's HTTP client by name; only the request pool is
        // cast to ThreadPoolExecutor, so only its active count and queue can be read.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) vk("mBackgroundExecutor");
        ExecutorService responses = (ExecutorService) vk("mResponseService");
        // quiet counts idle rounds in a row; a busy round resets it to 0, and after 400 rounds the
        // test fails.
        for (int quiet = 0, tries = 0; quiet < 2; tries++) { // twice in a row
            assertTrue(tries < 400);
            // Sampled before the waits below, so a round counts only if everything was already
            // still at its start and still is at its end.
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && requests.getActiveCount() == 0 && requests.getQueue().isEmpty();
            Host.idleUntil(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty(), 20);
            // Submits an empty task to the response service and blocks until it has run.
            responses.submit(() -> { }).get();
            for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) { // one task on each computation thread, in turn
                // Each latch is awaited before the next task is scheduled, so the tasks run one
                // after another.
                CountDownLatch done = new CountDownLatch(1);
                Schedulers.computation().scheduleDirect(done::countDown);
                done.await();
            }
            Host.idleUntil(() -> true, 0);
            // The round also needs a history load since the chat opened and the server seeing user
            // 100 listen on the long poll.
            idle &= shadowOf(Looper.getMainLooper()).isIdle() && StubServer.state().historyLoads > loadsAtOpen && StubServer.state().listening(100);
            quiet = idle ? quiet + 1 : 0;
        }
    }

    static Object vk(String executor) throws Exception {
        // getDeclaredField with f.get(null) works here only because the named fields are static.
        java.lang.reflect.Field f = com.vk.sdk.api.httpClient.VKHttpClient.class.getDeclaredField(executor);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Runs the send service as Android would for each intent the app started. */
    static boolean runServices() {
        Intent i;
        boolean ran = false;
        // Takes started-service intents until none are left; only those for the send service run,
        // synchronously through handleIntent, and the others are dropped.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
            if (i.getComponent().getClassName().equals(BackgroundSendMessageService.class.getName())) {
                Robolectric.buildIntentService(BackgroundSendMessageService.class, i).create().handleIntent();
                ran = true;
            }
        // True when at least one send ran, so Host.idleUntil(MessengerTest::runServices, ...)
        // waits until the app has started a send.
        return ran;
    }

    /** Another user's client calls the API: name=value pairs. */
    static String api(int user, String method, String... kv) throws Exception {
        // Signs the user in on the stub server and cuts the access_token value out of the string
        // it returns.
        StringBuilder q = new StringBuilder("v=5.92&access_token=" + StubServer.signIn(user).replaceAll(".*access_token=([^&]+).*", "$1"));
        // kv alternates name and value; only values are URL-encoded, so Cyrillic text travels
        // percent-encoded, and an odd count throws at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) q.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        try (InputStream in = new URL("https://api.vk.com/method/" + method + "?" + q).openStream()) {
            // Returns the raw JSON body; callers parse it if they need a field.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void openShowsCacheThenServerHistoryHeaderAndPin() throws Exception {
        api(101, "messages.pin", "peer_id", "2000000001", "message_id", "6");
        api(102, "messages.send", "chat_id", "1", "message", "Кто едет?");
        ActivityController<MessengerActivity> c = open("Выходные");
        MessengerActivity a = c.get();
        waitShows(a, "Кто едет?");
        String screen = Host.describe(a);
        // The header shows the chat title and, indented on the next line, the number of members.
        assertTrue(screen, screen.contains("Выходные\n   3 участника"));
        assertTrue(screen, screen.contains("Куда едем в субботу?")); // the pinned bar
        assertEquals(View.VISIBLE, a.findViewById(R.id.pin_message_layout).getVisibility());
        c.pause().stop().destroy();

        VkState s = StubServer.state();
        // Written straight into server state, so only a fresh history load from the server can
        // show it.
        s.addMessage(102, VkState.CHAT + 1, "Новое с сервера", new ArrayList<>(), null);
        MessengerActivity again;
        synchronized (s) { // the server answers nothing meanwhile
            // Built from the first chat's intent, so the same conversation reopens without going
            // through the list.
            OPEN.add(Robolectric.buildActivity(MessengerActivity.class, c.getIntent()).setup());
            again = OPEN.get(OPEN.size() - 1).get();
            assertTrue(Host.idleUntil(() -> shows(again, "Кто едет?"), 10)); // from the cache
            assertFalse(shows(again, "Новое с сервера"));
        }
        // Once the lock is released the server answers and the load brings in the new message.
        waitShows(again, "Новое с сервера");
    }

    @Test
    public void scrollingUpLoadsOlderAndOpeningAtThePinLoadsNewerAtTheNewest() throws Exception {
        api(101, "messages.pin", "peer_id", "2000000001", "message_id", "6");
        // Sixty new messages push the pinned message past the first page of history.
        for (int i = 1; i <= 60; i++) api(102, "messages.send", "chat_id", "1", "message", "Страница " + i);
        MessengerActivity a = open("Выходные").get();
        waitShows(a, "Страница 60");
        // At least 50 rows must be shown before scrolling starts.
        assertTrue(Host.idleUntil(() -> shown(a).size() >= 50, 10));
        assertFalse(shows(a, "Куда едем в субботу?"));
        RecyclerView r = a.findViewById(R.id.recycler);
        // A one-element array, because the lambda below can only capture effectively final locals
        // yet has to advance the counter.
        int[] at = {0};
        boolean up = (Host.idleUntil(() -> { // the user scrolls to the oldest shown and back
            // Each poll jumps between the last index, the oldest row, and 0, so every other try
            // reaches the oldest shown row.
            r.scrollToPosition(at[0]++ % 2 == 0 ? shown(a).size() - 1 : 0);
            return shows(a, "Куда едем в субботу?");
        }, 20));
        assertTrue(up);

        a.findViewById(R.id.pin_message_layout).performClick(); // opens the history at the pinned message
        // The history is replaced by a two-row page that holds the pinned message.
        assertTrue(Host.idleUntil(() -> shown(a).size() == 2 && shows(a, "Куда едем в субботу?"), 20));
        // A touch down on the list, after which newer pages must load until the oldest of the
        // sixty shows.
        r.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        waitShows(a, "Страница 1");
    }

    @Test
    public void sendingTextAndEmptyField() throws Exception {
        MessengerActivity a = open("Мария Смирнова").get();
        waitShows(a, "Смотри, какое фото");
        EditText input = a.findViewById(R.id.et_set_message);
        View send = a.findViewById(R.id.send);
        input.setText("Черновик");
        // Typed then cleared, so the field is empty when send is tapped; the check at the end
        // shows the draft never went out.
        input.setText("");
        send.performClick();
        runServices();
        input.setText("Как дела?");
        send.performClick();
        // The field empties as soon as send is tapped, before the service runs.
        assertEquals("", input.getText().toString());
        // The row appears at once, marked as sending, before the server has it.
        assertTrue(shown(a).get(0).isSendingMsg());
        runServices();
        // Once the service ran, the newest row has a server id above zero and the typed text.
        assertTrue(Host.idleUntil(() -> shown(a).get(0).getId() > 0 && "Как дела?".equals(shown(a).get(0).getBody()), 20));
        assertEquals("Как дела?", shown(a).get(0).getBody());
        assertFalse(shows(a, "Черновик"));
    }

    @Test
    public void aFailedSendIsMarkedAndIsCopiedDeletedOrResent() throws Exception {
        MessengerActivity a = open("Сергей Волков").get();
        waitShows(a, "Всё подряд");
        com.google.gson.JsonObject gone = StubServer.state().users.remove(106); // the server now refuses to write to 106
        for (String text : new String[]{"Первое", "Второе"}) {
            ((EditText) a.findViewById(R.id.et_set_message)).setText(text);
            a.findViewById(R.id.send).performClick();
            runServices();
        }
        // Both sends fail, and the newest, "Второе", sits at index 0, where errorDialog taps.
        assertTrue(Host.idleUntil(() -> shown(a).get(0).isSendingError() && shown(a).get(1).isSendingError(), 20));
        errorDialog(a).findViewById(R.id.button_repost).performClick(); // copy
        assertEquals("Второе", MessengerActionsTest.clip(a));
        errorDialog(a).findViewById(R.id.button_repost_in_message).performClick(); // delete
        assertTrue(Host.idleUntil(() -> !shows(a, "Второе"), 5));
        StubServer.state().users.put(106, gone);
        // 106 is restored first, so the resend can succeed.
        errorDialog(a).findViewById(R.id.button_repost_in_wall).performClick(); // resend
        // Resending starts the send service again; this polls until runServices finds it and runs
        // it.
        assertTrue(Host.idleUntil(MessengerTest::runServices, 10));
        assertTrue(Host.idleUntil(() -> "Первое".equals(StubServer.state().conversation(100, 106).get(0).text), 20));

        // Two unsent messages stored in a row get ids of their own, and a refused send flags its stored copy
        settle();
        // The server refuses 106 again for the service run below.
        StubServer.state().users.remove(106);
        ParcelSharedSentMessage store = new ParcelSharedSentMessage();
        int[] ids = new int[2];
        for (int k = 0; k < 2; k++) {
            SentMessageModel m = new SentMessageModel();
            m.setRecipient("106");
            m.setGlobalMessageModel(new GlobalMessageModel());
            m.setAttachmentModel(new ArrayList<>());
            // A final copy of k for the callback to capture.
            int at = k;
            store.addMessage(m, new ParcelSharedSentMessage.ResultId() {
                public void onSuccess(int id) { ids[at] = id; }
                public void onError(String error) { }
            });
        }
        // Waits until the second store callback has given an id.
        assertTrue(Host.idleUntil(() -> ids[1] > 0, 10));
        assertNotEquals(ids[0], ids[1]);
        // Runs the service directly with the second stored copy's id as startMessageId, so the
        // refusal is expected to flag only that copy.
        Robolectric.buildIntentService(BackgroundSendMessageService.class, new Intent().putExtra("userId", "106")
                .putExtra("text", "Третье").putExtra("attachments", "").putExtra("startMessageId", ids[1])).create().handleIntent();
        boolean[] flagged = {false};
        assertTrue(Host.idleUntil(() -> { // reads the stored list again until the second copy is flagged
            store.getMessages("", "106", new ParcelSharedSentMessage.ResultList() {
                // Passes only with exactly two stored copies, the first unflagged and the second
                // flagged.
                public void onSuccess(ArrayList<SentMessageModel> list) { flagged[0] = list.size() == 2 && !list.get(0).isStatusError() && list.get(1).isStatusError(); }
                public void onError(String error) { }
            });
            return flagged[0];
        }, 10));
    }

    @Test
    public void elevenPicturesBesideAPlaceGoOutOnceInTwoMessages() throws Exception {
        MessengerActivity a = open("Мария Смирнова").get();
        waitShows(a, "Смотри, какое фото");
        com.application.vfeed.post.AttachmentModel place = new com.application.vfeed.post.AttachmentModel();
        place.setType("location_id");
        place.setLatitude("55.75");
        place.setLongitude("37.61");
        // Result code 1112 hands the activity a place attachment given only by latitude and
        // longitude.
        a.onActivityResult(0, 1112, new Intent().putExtra("model", new ArrayList<>(java.util.Collections.singletonList(place))));
        ArrayList<com.application.vfeed.post.AttachmentModel> pictures = new ArrayList<>();
        for (int i = 0; i < 11; i++) { // picked without a type
            pictures.add(new com.application.vfeed.post.AttachmentModel());
            pictures.get(i).setUrl("file:///sdcard/DCIM/" + i + ".jpg");
            pictures.get(i).setAttachment("photo101_1");
        }
        pictures.get(0).setAttachment(null);
        // Has a bitmap but no attachment string, so it still has to be uploaded.
        pictures.get(0).setImageBitmap(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)); // still to upload
        // Result code 111 hands over the eleven pictures.
        a.onActivityResult(0, 111, new Intent().putExtra("model", pictures));
        ((EditText) a.findViewById(R.id.et_set_message)).setText("Альбом");
        a.findViewById(R.id.send).performClick();
        ArrayList<Intent> sends = new ArrayList<>();
        // Collects only the send-service intents, dropping any other started services.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            if (i.getComponent().getClassName().equals(BackgroundSendMessageService.class.getName())) sends.add(i);
        assertEquals(2, sends.size()); // the place and nine pictures, uploaded first, then two
        // 1 place plus 9 pictures gives 10, handed to the service for the first message, which
        // leaves 11 - 9 = 2 pictures for the second.
        assertEquals(10, SendAttachesDataHelper.getAttachmentModels().size()); // what the service takes for the first
        // The second message carries the two pictures left over, by their attachment strings
        // joined with a comma.
        assertEquals("photo101_1,photo101_1", sends.get(1).getStringExtra("attachments"));
    }

    @Test
    public void aMessageQueuedOfflineIsSentWhenTheChatOpensAgain() throws Exception {
        ActivityController<MessengerActivity> c = open("Мария Смирнова");
        waitShows(c.get(), "Смотри, какое фото");
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the send is queued instead of going out.
        shadowOf(cm).setActiveNetworkInfo(null);
        // The presenter is private, so it is reached through reflection.
        java.lang.reflect.Field presenter = MessengerActivity.class.getDeclaredField("presenter");
        presenter.setAccessible(true);
        ((MessengerPresenter) presenter.get(c.get())).sendNewMessage("Без сети", null, true, -1); // what the send button does
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(new com.application.vfeed.utils.Variables().PREFERENCES(), 0);
        // The queued message is written to the app's shared preferences under pref_sent_messages.
        assertTrue(Host.idleUntil(() -> prefs.getString("pref_sent_messages", "").contains("Без сети"), 10)); // queued
        c.pause().stop().destroy(); // back
        // The network returns only after the chat is closed, so the queued message can go out only
        // when the chat opens again.
        shadowOf(cm).setActiveNetworkInfo(network);
        open("Мария Смирнова");
        // Opening the chat must start the send service for the queued message.
        assertTrue(Host.idleUntil(MessengerTest::runServices, 20));
        assertTrue(Host.idleUntil(() -> "Без сети".equals(StubServer.state().conversation(100, 101).get(0).text), 20));
    }

    /** Taps the error mark of the newest message. */
    static android.app.Dialog errorDialog(MessengerActivity a) throws Exception {
        RecyclerView r = a.findViewById(R.id.recycler);
        // The newest row's view holder may not be bound yet.
        assertTrue(Host.idleUntil(() -> r.findViewHolderForAdapterPosition(0) != null, 5));
        r.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.unread).performClick();
        // The last dialog shown, which the tap on the error mark opened.
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
