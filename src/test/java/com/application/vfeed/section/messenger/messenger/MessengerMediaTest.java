/*
 * Checks how the chat draws attachments taken from server history, and how the mic button records,
 * previews, plays and sends voice messages. The attachment tests either read a conversation as
 * stored or first put altered copies of media into StubServer.state().media and send them as user
 * 106, then inspect the newest row's views. Voice tests press the send button, write bytes to a
 * 1.3gp file in external storage and release at an x position that selects send, preview or
 * discard. newestVoice then waits until the server's newest message and the shown list agree.
 */
package com.application.vfeed.section.messenger.messenger;

import static com.application.vfeed.section.messenger.messenger.MessengerTest.shows;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.waitShows;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.shown;
import static com.application.vfeed.section.messenger.messenger.MessengerTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.application.vfeed.R;
import com.application.vfeed.host.Host;
import com.application.vfeed.utils.DisplayMetrics;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** Attachments drawn from the parsed history, and voice messages recorded with the mic button. */
@RunWith(RobolectricTestRunner.class)
public class MessengerMediaTest {

    @BeforeClass
    public static void server() throws Exception {
        // The tests all read or change server state through StubServer.state() or the API.
        Host.startServer();
    }

    @After
    public void closeChats() {
        new MessengerTest().closeChats();
    }

    @Test
    public void everyAttachmentKindShows() throws Exception {
        MessengerActivity a = MessengerTest.open("Сергей Волков").get();
        waitShows(a, "Всё подряд");
        RecyclerView r = a.findViewById(R.id.recycler);
        // Adapter position 0 is the newest message; its view holder may not be bound yet right
        // after the message shows.
        assertTrue(Host.idleUntil(() -> r.findViewHolderForAdapterPosition(0) != null, 5));
        View row = r.findViewHolderForAdapterPosition(0).itemView;
        // All TextView texts in the row, each followed by a newline, so each expected string is
        // searched across the whole row.
        String text = texts(row);
        for (String s : new String[]{"Маршрут выходного дня", "Кино", "Рюкзак", "Фото с озера", "Отлично, спасибо!", "00:03"})
            assertTrue(s + " in " + text, text.contains(s));
        for (int id : new int[]{R.id.sticker, R.id.gift_layout, R.id.graffiti, R.id.attach_layout, R.id.fvd_message_layout})
            assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
        assertEquals(68, ((ViewGroup) row.findViewById(R.id.voice_views)).getChildCount());
    }

    @Test
    public void aTallPhotoKeepsItsShapeAndAGraffitiWithoutWidthShows() throws Exception {
        // Deep copies, so the changes below leave the stored photo101_1 and graffiti106_1
        // unchanged for other tests.
        com.google.gson.JsonObject tall = StubServer.state().media.get("photo101_1").deepCopy(), flat = StubServer.state().media.get("graffiti106_1").deepCopy();
        // Every size gets a height of 9000, which makes the photo much taller than it is wide.
        for (com.google.gson.JsonElement size : tall.getAsJsonObject("photo").getAsJsonArray("sizes")) size.getAsJsonObject().addProperty("height", 9000);
        flat.getAsJsonObject("graffiti").remove("width");
        StubServer.state().media.put("photo106_9", tall);
        StubServer.state().media.put("graffiti106_9", flat);
        // Sent by 106 to 100, so the planted pair becomes the newest row of that chat.
        MessengerTest.api(106, "messages.send", "user_id", "100", "message", "Башня", "attachment", "photo106_9,graffiti106_9");
        MessengerActivity a = MessengerTest.open("Сергей Волков").get();
        waitShows(a, "Башня");
        RecyclerView r = a.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> r.findViewHolderForAdapterPosition(0) != null, 5));
        View row = r.findViewHolderForAdapterPosition(0).itemView;
        ViewGroup.LayoutParams photo = ((ViewGroup) row.findViewById(R.id.attach_layout)).getChildAt(0).getLayoutParams();
        // The expected height is worked out from the drawn width with integer division, so any
        // rounding done another way fails the equality.
        assertEquals(9000 * photo.width / 807, photo.height);
        ViewGroup.LayoutParams graffiti = row.findViewById(R.id.graffiti).getLayoutParams();
        assertEquals(graffiti.width, graffiti.height); // square when its width is unknown
    }

    static void touch(View v, int action, float x) {
        // Down time and event time are both now, and y is fixed at 10; only the action and x vary.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    /** Holds the mic, the microphone records a few bytes, and releases it at x. */
    static void record(MessengerActivity a, float x) throws Exception {
        View mic = a.findViewById(R.id.send);
        // Pressed at the right edge of the screen.
        touch(mic, MotionEvent.ACTION_DOWN, DisplayMetrics.getWidth() - 1);
        byte[] sound = new byte[8000];
        // 8000 bytes of a repeating pattern, so the recording is not empty.
        for (int i = 0; i < sound.length; i++) sound[i] = (byte) (i * 7);
        // Written between press and release, so the file is in place when the button is let go.
        Files.write(new File(Environment.getExternalStorageDirectory(), "1.3gp").toPath(), sound);
        touch(mic, MotionEvent.ACTION_UP, x);
    }

    static List<String> lastAttachments() {
        // Index 0 is the newest message between 100 and 101; this throws if that conversation is
        // empty.
        return StubServer.state().conversation(100, 101).get(0).attachments;
    }

    /** Waits until the server holds a voice message other than before, then until the newest row is it and no row is shown twice; its attachment. */
    static String newestVoice(MessengerActivity a, String before) throws Exception {
        // A null before accepts any doc100_ attachment; otherwise a new one must replace the given
        // one at the top.
        assertTrue(Host.idleUntil(() -> !lastAttachments().isEmpty() && lastAttachments().get(0).startsWith("doc100_") && !lastAttachments().get(0).equals(before), 20));
        int id = StubServer.state().conversation(100, 101).get(0).id;
        // The newest row must be that server message, and no id may appear twice, so a sending
        // placeholder left beside it fails.
        assertTrue(Host.idleUntil(() -> shown(a).get(0).getId() == id && MessengerTest.eachOnce(a), 20));
        assertTrue(shown(a).get(0).getAttachmentModels().stream().anyMatch(x -> x.getDocType() == 5));
        return lastAttachments().get(0);
    }

    @Test
    public void voiceMessagesSendPreviewPlayAndDiscard() throws Exception {
        // Without these grants the mic cannot record or write the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MessengerActivity a = MessengerTest.open("Мария Смирнова").get();
        waitShows(a, "Смотри, какое фото");
        int w = DisplayMetrics.getWidth();

        record(a, w - 1); // released on the right: sent at once
        String first = newestVoice(a, null);

        record(a, w / 2f); // in the middle: kept for a preview
        ViewGroup preview = a.findViewById(R.id.voice_views_layout);
        // The preview gets a single child holding the drawn waveform.
        assertTrue(Host.idleUntil(() -> preview.getChildCount() == 1, 20));
        assertEquals(68, ((ViewGroup) preview.findViewById(R.id.voice_views)).getChildCount());
        // The preview was not sent yet, so the server's newest voice is still the first.
        assertEquals(first, lastAttachments().get(0));
        // The preview's file is expected to be the next doc id after the first; for example
        // doc100_41 gives a URL ending in doc100_42.
        String url = "https://api.vk.com/docs/doc100_" + (Integer.parseInt(first.replaceAll(".*_", "")) + 1);
        // Gives the shadow player a length of 1000 ms for that source and no preparation delay, so
        // play can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        a.findViewById(R.id.play_button).performClick();
        assertEquals(R.drawable.ic_messages_textbar_record_pause, // playing
                shadowOf(((android.widget.ImageView) a.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId());
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call comes in
        assertEquals(R.drawable.ic_messages_textbar_record_play, // paused
                shadowOf(((android.widget.ImageView) a.findViewById(R.id.play_button)).getDrawable()).getCreatedFromResId());
        // Sending from the preview must put a new voice message on the server.
        a.findViewById(R.id.send).performClick();
        String second = newestVoice(a, first);

        record(a, 1); // on the left: discarded
        // A predicate that is never true just runs the app for two seconds, giving a discarded
        // recording time to reach the server if it would.
        Host.idleUntil(() -> false, 2);
        assertEquals(second, lastAttachments().get(0));

        com.google.gson.JsonObject gone = StubServer.state().users.remove(101); // the server now refuses to write to 101
        // The count of history loads and shown rows before the refused send, for the checks after
        // it.
        int loads = StubServer.state().historyLoads, rows = shown(a).size();
        record(a, w - 1);
        // The refusal must show a toast with the error code and cause a further history load.
        assertTrue(Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("code: 7")
                && StubServer.state().historyLoads > loads, 20));
        StubServer.state().users.put(101, gone);
        // With 101 restored, the newest voice on the server is still the second, so the refused
        // one was never stored.
        assertEquals(second, newestVoice(a, null));
        // The failed recording leaves no extra row behind.
        assertEquals(rows, shown(a).size());
    }
}
