/*
 * Robolectric tests for what a user does inside an open chat, built on MessengerTest's helpers for
 * opening chats, calling the API as a user, running queued services and reading shown messages.
 * tap finds a message in the shown list by its body, scrolls it into a bound view holder, opens
 * its action dialog and presses one button; menu and menuHas search the options menu by title.
 * Each check looks at the screen, the clipboard, or the server state in StubServer.state(). After
 * each test MessengerTest.closeChats closes the chats that were opened, so the next test starts
 * without them.
 */
package com.application.vfeed.section.messenger.messenger;

import static com.application.vfeed.section.messenger.messenger.MessengerTest.api;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.runServices;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.shows;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.waitShows;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.application.vfeed.R;
import com.application.vfeed.host.Host;
import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.section.messenger.attachments.AttachmentsDialogActivity;
import com.application.vfeed.section.messenger.chat_settings.ChatSettingsActivity;
import com.application.vfeed.section.messenger.dialog_settings.DialogSettingsActivity;
import com.application.vfeed.section.messenger.dialogsList.FvdFlag;
import com.application.vfeed.section.messenger.messenger.background_send_message.BackgroundSendMessageService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.VkState;

/** What the user does on an open chat: message actions and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class MessengerActionsTest {

    /**
     * Starts the server once for the class, before any test.
     */
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /**
     * A new MessengerTest instance is used only to call its closeChats, keeping chats from
     * carrying over into the next test.
     */
    @After
    public void closeChats() {
        new MessengerTest().closeChats();
    }

    /** Taps the shown message with that text and the given button of its dialog. */
    static void tap(MessengerActivity a, String body, int button) throws Exception {
        RecyclerView r = a.findViewById(R.id.recycler);
        int pos = 0;
        while (!body.equals(shown(a).get(pos).getBody())) pos++;
        int at = pos;
        // A position off screen has no view holder, so the list is scrolled there and the test
        // waits up to 5 for one to be bound.
        r.scrollToPosition(at);
        assertTrue(Host.idleUntil(() -> r.findViewHolderForAdapterPosition(at) != null, 5));
        r.findViewHolderForAdapterPosition(at).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    static VkState.Msg last(int peer) {
        // Index 0 of user 100's conversation with peer, which the tests use as the latest message
        // there.
        return StubServer.state().conversation(100, peer).get(0);
    }

    static String clip(MessengerActivity a) {
        android.content.ClipData c = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        // Empty string when the clipboard holds nothing.
        return c == null ? "" : c.getItemAt(0).getText().toString();
    }

    static void send(MessengerActivity a, String text) {
        ((EditText) a.findViewById(R.id.et_set_message)).setText(text);
        a.findViewById(R.id.send).performClick();
        // Sending goes through started services, which run only when runServices runs them.
        runServices();
    }

    static void menu(MessengerActivity a, String title) {
        Menu menu = a.getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                // Calls onOptionsItemSelected directly with the matching item; an AssertionError
                // follows if no title matches.
                a.onOptionsItemSelected(menu.getItem(i));
                return;
            }
        throw new AssertionError("no menu item " + title);
    }

    static boolean menuHas(MessengerActivity a, String title) {
        // The null check runs on every step, so a menu not yet created gives false.
        for (int i = 0; a.getMenu() != null && i < a.getMenu().size(); i++)
            if (a.getMenu().getItem(i).getTitle().toString().equals(title)) return true;
        return false;
    }

    @Test
    public void messageActions() throws Exception {
        // The state's conversation key for chat 1, used with conversation, pinned and last.
        int chat = VkState.CHAT + 1;
        api(100, "messages.send", "chat_id", "1", "message", "Мой черновик"); // from my other device
        MessengerActivity a = MessengerTest.open("Выходные").get();
        waitShows(a, "Мой черновик");
        // settle lets the chat's history finish loading before the message actions start.
        MessengerTest.settle();

        tap(a, "Предлагаю за город", R.id.button_repost); // copy
        assertEquals("Предлагаю за город", clip(a));
        tap(a, "Предлагаю за город", R.id.button_5); // favourite
        // Message 7 is "Предлагаю за город", so favouriting it sets important on that message in
        // the state.
        assertTrue(Host.idleUntil(() -> StubServer.state().message(100, 7).important, 20));

        tap(a, "Предлагаю за город", R.id.button_repost_in_wall); // reply
        send(a, "Согласен");
        assertTrue(Host.idleUntil(() -> "Согласен".equals(last(chat).text), 20));
        // The reply goes out as "Согласен" with message 7 as its first forwarded id.
        assertEquals(7, (int) last(chat).fwd.get(0));

        tap(a, "Мой черновик", R.id.button_6); // edit
        assertEquals("Мой черновик", ((EditText) a.findViewById(R.id.et_set_message)).getText().toString());
        StubServer.state().perSecond = 0; // the server refuses the edit as too many requests, so the app tries again
        ((EditText) a.findViewById(R.id.et_set_message)).setText("Мой текст");
        a.findViewById(R.id.send).performClick();
        // The queued BackgroundSendMessageService intent is run by hand while perSecond is 0, so
        // its first attempt meets the refusal; after the limit is reset, runServices runs what
        // follows.
        Robolectric.buildIntentService(BackgroundSendMessageService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().handleIntent();
        StubServer.state().perSecond = -1;
        runServices();
        assertTrue(Host.idleUntil(() -> StubServer.state().conversation(100, chat).stream().anyMatch(m -> m.text.equals("Мой текст")), 20));
        assertTrue(StubServer.state().conversation(100, chat).stream().noneMatch(m -> m.text.equals("Мой черновик"))); // edited, not sent anew
        waitShows(a, "Мой текст");
        assertFalse(shows(a, "Мой черновик"));

        tap(a, "Мой текст", R.id.button_4); // pin
        int mine = StubServer.state().conversation(100, chat).stream().filter(m -> m.text.equals("Мой текст")).findFirst().get().id;
        // pinned maps the chat key to the id of its pinned message.
        assertTrue(Host.idleUntil(() -> Integer.valueOf(mine).equals(StubServer.state().pinned.get(chat)), 20));
        a.findViewById(R.id.pin_message_remove).performClick(); // unpin, confirmed
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok_alert).performClick();
        assertTrue(Host.idleUntil(() -> !StubServer.state().pinned.containsKey(chat), 20));

        tap(a, "Мой текст", R.id.button_7); // delete, for all (own and new)
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok_alert).performClick();
        assertTrue(Host.idleUntil(() -> !shows(a, "Мой текст"), 20));
        // Read from user 102's side, to show the message was deleted for everyone and not only for
        // user 100.
        assertTrue(StubServer.state().conversation(102, chat).stream().noneMatch(m -> m.text.equals("Мой текст")));

        tap(a, "Предлагаю за город", R.id.button_repost_in_message); // forward
        // Forwarding finishes the chat with result code 991 and sets FvdFlag; the test hands that
        // result to MessengerTest.main and resumes it, which turns the list into a recipient
        // picker.
        assertTrue(a.isFinishing());
        assertEquals(991, shadowOf(a).getResultCode());
        assertTrue(FvdFlag.isFvd());
        shadowOf(MessengerTest.main).receiveResult(a.getIntent(), 991, shadowOf(a).getResultIntent());
        new android.app.Instrumentation().callActivityOnResume(MessengerTest.main); // the list, as a recipient picker
        assertTrue(Host.idleUntil(() -> MessengerTest.main.getTitle().toString().equals("Выберите получателя"), 5));
        RecyclerView list = MessengerTest.main.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> MessengerTest.row(list, "Алексей Кузнецов") != null, 20));
        MessengerTest.row(list, "Алексей Кузнецов").performClick();
        // The picked recipient's intent carries message 7 as the reply ids.
        assertEquals("7", ((AttachmentModel) next().getSerializableExtra("attachmentModel")).getReplyIds());
    }

    @Test
    public void reopeningAShortChatAfterANewMessageShowsEachMessageOnce() throws Exception {
        api(104, "messages.send", "user_id", "100", "message", "Прочитай потом");
        org.robolectric.android.controller.ActivityController<MessengerActivity> c = MessengerTest.open("Дмитрий Соколов");
        waitShows(c.get(), "Прочитай потом");
        MessengerTest.settle();
        // Pausing, stopping and destroying the controller ends the chat as the back button would.
        c.pause().stop().destroy(); // back
        api(104, "messages.send", "user_id", "100", "message", "Второе");
        MessengerActivity a = MessengerTest.open("Дмитрий Соколов").get();
        waitShows(a, "Второе");
        MessengerTest.settle();
        // Newest first: the new message at index 0 and the older one below it, each shown once.
        assertEquals("Второе", shown(a).get(0).getBody());
        assertEquals("Прочитай потом", shown(a).get(1).getBody());
        assertTrue(MessengerTest.eachOnce(a)); // the older message shows once
    }

    @Test
    public void optionsMenu() throws Exception {
        // One photo sent into chat 1 gives the attachments list exactly one entry.
        api(102, "messages.send", "chat_id", "1", "attachment", "photo101_1");
        org.robolectric.android.controller.ActivityController<MessengerActivity> ca = MessengerTest.open("Выходные");
        MessengerActivity a = ca.get();
        // The menu is built after the chat's data loads, so the test waits for the item to appear.
        assertTrue(Host.idleUntil(() -> menuHas(a, "Покинуть беседу"), 20));
        menu(a, "Скопировать ссылку");
        // The copied link has to begin with the VK invite-link prefix.
        assertTrue(Host.idleUntil(() -> clip(a).startsWith("https://vk.me/join/"), 20));
        MessengerTest.settle();
        assertTrue(Host.idleUntil(() -> menuHas(a, "Отключить уведомления"), 20)); // still offered after the history load
        menu(a, "Отключить уведомления");
        // Muting for one day swaps the item to "Включить уведомления", and turning it back on
        // swaps it again.
        ShadowDialog.getLatestDialog().findViewById(R.id.one_day).performClick();
        assertTrue(Host.idleUntil(() -> menuHas(a, "Включить уведомления"), 20));
        menu(a, "Включить уведомления");
        assertTrue(Host.idleUntil(() -> menuHas(a, "Отключить уведомления"), 20));
        menu(a, "Покинуть беседу");
        // After leaving, the menu offers a way back and still offers muting.
        assertTrue(Host.idleUntil(() -> menuHas(a, "Вернуться в беседу") && menuHas(a, "Отключить уведомления"), 20));
        menu(a, "Вернуться в беседу");
        // Returning puts user 100 back into chat 1's member list on the server.
        assertTrue(Host.idleUntil(() -> StubServer.state().chats.get(1).users.contains(100), 20));
        menu(a, "Показать вложения");
        // The attachments screen is built from the intent the menu item started.
        AttachmentsDialogActivity attachments = Robolectric.buildActivity(AttachmentsDialogActivity.class, next()).setup().get();
        ListView photos = attachments.findViewById(R.id.attachments_list);
        assertTrue(Host.idleUntil(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 1, 20)); // the chat's one photo
        menu(a, "Настройки беседы");
        Intent chatSettings = next();
        assertEquals(ChatSettingsActivity.class.getName(), chatSettings.getComponent().getClassName());
        assertEquals("1", chatSettings.getStringExtra("chatId"));
        ca.pause().stop().destroy(); // back

        api(104, "messages.send", "user_id", "100", "message", "Удали меня");
        org.robolectric.android.controller.ActivityController<MessengerActivity> cd = MessengerTest.open("Дмитрий Соколов");
        MessengerActivity d = cd.get();
        waitShows(d, "Удали меня");
        assertTrue(Host.idleUntil(() -> menuHas(d, "Отключить уведомления"), 20));
        menu(d, "Отключить уведомления");
        ShadowDialog.getLatestDialog().findViewById(R.id.one_day).performClick();
        assertTrue(Host.idleUntil(() -> menuHas(d, "Включить уведомления"), 20));
        menu(d, "Включить уведомления");
        assertTrue(Host.idleUntil(() -> menuHas(d, "Отключить уведомления"), 20));
        menu(d, "Настройки диалога"); // this dialog's own read mode: never
        DialogSettingsActivity settings = Robolectric.buildActivity(DialogSettingsActivity.class, next()).setup().get();
        ((Switch) settings.findViewById(R.id.dialog_settings_custom)).setChecked(true);
        ((Switch) settings.findViewById(R.id.dialog_settings_read)).setChecked(false);
        cd.pause().stop().destroy(); // back

        api(104, "messages.send", "user_id", "100", "message", "Не читай");
        MessengerActivity e = MessengerTest.open("Дмитрий Соколов").get();
        waitShows(e, "Не читай");
        // With this dialog's read mode set off, the message stays unread for the 3-unit wait; only
        // the explicit menu item marks it read.
        assertFalse(Host.idleUntil(() -> MessengerLiveTest.read(104), 3));
        menu(e, "Пометить как прочитанное");
        assertTrue(Host.idleUntil(() -> MessengerLiveTest.read(104), 20));
        menu(e, "Очистить историю");
        // Clearing needs the confirm button, after which the state holds no messages between 100
        // and 104.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok_alert).performClick();
        assertTrue(Host.idleUntil(() -> StubServer.state().conversation(100, 104).isEmpty(), 20));
    }

    static Intent next() {
        // Takes the oldest started intent not yet read; null when none is queued.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
