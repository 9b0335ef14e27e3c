/*
 * Drives the chat composer's attachments under Robolectric against StubServer. The tests cover
 * gallery photos and their upload strip, the photo viewer and editor, a location, a voiced text,
 * and a GIF saved and reposted. A test opens a chat with chat, which grants permissions and taps
 * the dialog's row. It fills the device's photo store with gallery and opens the attach sheet with
 * sheet. It waits with uploaded until the strip holds the expected number of finished items. It
 * then calls send, which taps the send button and delivers the queued intents of
 * BackgroundSendMessageService itself. Results are checked in the server's message list and media
 * map, read through lastMessage and photos.
 */
package com.application.vfeed.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.GifActivity;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.post.adapters.AdapterNewPost;
import com.application.vfeed.post.location.LocationAddActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.post.upoad_viewer_editer.editer.EditPhotoActivity;
import com.application.vfeed.post.upoad_viewer_editer.viewer.ViewPagerActivity;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.application.vfeed.section.messenger.messenger.background_send_message.BackgroundSendMessageService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import stubserver.VkState;
import ua.zabelnikov.swipelayout.layout.frame.SwipeableLayout;

@RunWith(RobolectricTestRunner.class)
public class AttachmentsTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class, because every chat is loaded from this server.
        Host.startServer();
    }

    /** Signs in, opens the dialog list and the chat with this title, as a tap on its row does. */
    static MessengerActivity chat(String title) throws Exception {
        // Storage, location and recording permissions are granted up front, so the gallery, map
        // and voice paths run without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
        MainActivity main = Host.signedIn("fragment_message");
        RecyclerView list = main.findViewById(R.id.recycler);
        // Dialog rows arrive asynchronously. The row is looked up again after the wait, since the
        // first lookup may have returned null.
        assertTrue(Host.idleUntil(() -> row(list, title) != null, 20));
        row(list, title).performClick();
        // The row tap starts the chat, and that intent is built into a fully set-up
        // MessengerActivity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MessengerActivity.class, intent).setup().get();
    }

    /** The child of the list that shows this text. */
    static View row(ViewGroup list, String text) {
        // Only direct children are tried, each through has. The first row with the text anywhere
        // below it is returned, or null when no row has it.
        for (int i = 0; i < list.getChildCount(); i++)
            if (has(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    static boolean has(View v, String text) {
        // Depth-first search. A TextView matches on exactly equal text, and a ViewGroup matches
        // when any descendant does.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (has(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Saves photos into the device's photo store (Robolectric's media provider), as a camera app does. */
    static void gallery(Activity a, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + i + ".jpg");
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Each insert adds a new store row. Its DATA column is then read for the file path the
            // store assigned, and the JPEG is written at that path so readers of the store find a
            // real image.
            Uri uri = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            Cursor c = a.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            c.moveToFirst();
            File file = new File(c.getString(0));
            c.close();
            // The assigned path's folder may not exist yet, so it is created before writing.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                // Widths differ by index, 40 + i pixels by 30, so the photos are distinct images.
                // Photo 0 is 40x30, the size the editor test crops.
                Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    static VkState.Msg lastMessage() {
        // The server keeps messages in arrival order, so the last entry is the newest. On an empty
        // list the get call throws.
        return StubServer.state().messages.get(StubServer.state().messages.size() - 1);
    }

    static long photos() {
        // Counts the media keys of owner 100's photos. New uploads take ids that continue from
        // this count, which the tests check.
        return StubServer.state().media.keySet().stream().filter(k -> k.startsWith("photo100_")).count();
    }

    /** Opens the attach sheet and waits for its photo grid. */
    static AttachmentDialogFragment sheet(MessengerActivity a, int photos) throws Exception {
        // The sheet is a fragment tagged botInit and is added asynchronously after the attach tap.
        a.findViewById(R.id.attach).performClick();
        assertTrue(Host.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("botInit") != null, 5));
        AttachmentDialogFragment sheet = (AttachmentDialogFragment) a.getSupportFragmentManager().findFragmentByTag("botInit");
        RecyclerView grid = sheet.getDialog().findViewById(R.id.recycler);
        // Waits until the grid shows exactly as many photos as were put in the gallery.
        assertTrue(Host.idleUntil(() -> grid.getChildCount() == photos, 10));
        return sheet;
    }

    static View gridItem(AttachmentDialogFragment sheet, int i) {
        // Reads the grid's laid-out child at i, so i must be among the items currently shown.
        return ((RecyclerView) sheet.getDialog().findViewById(R.id.recycler)).getChildAt(i);
    }

    /** Waits until the strip holds these items, each uploaded (its progress hidden), scrolling to each. */
    static RecyclerView uploaded(MessengerActivity a, int items) throws Exception {
        RecyclerView strip = a.findViewById(R.id.recycler_new_post);
        for (int i = 0; i < items; i++) {
            int at = i;
            // Positions are checked one at a time and each is scrolled into view first, because an
            // item off screen has no view holder and the wait could never end. The adapter must
            // hold the full count, and the item's pb progress view must not be visible.
            assertTrue(Host.idleUntil(() -> {
                strip.scrollToPosition(at);
                RecyclerView.ViewHolder item = strip.findViewHolderForAdapterPosition(at);
                return strip.getAdapter().getItemCount() == items && item != null
                        && item.itemView.findViewById(R.id.pb).getVisibility() != View.VISIBLE;
            }, 30));
        }
        return strip;
    }

    /**
     * Sends what the composer holds and lets the send service deliver it as Android runs an
     * IntentService: one instance, its intents in order on its own worker thread, while the main
     * looper runs (the VK SDK's upload posts its steps to it).
     */
    static void send(MessengerActivity a, int messages) throws Exception {
        // The expected count is relative to the messages already on the server, so earlier tests
        // do not affect it.
        int before = StubServer.state().messages.size();
        a.findViewById(R.id.send).performClick();
        // One service instance serves every intent of this send, as Android keeps one for an
        // IntentService.
        ServiceController<BackgroundSendMessageService> service = Robolectric.buildService(BackgroundSendMessageService.class).create();
        assertTrue(Host.idleUntil(() -> {
            Intent i;
            // Started services are popped from the application's record. Only intents for this
            // service are delivered, each with start id 1, while the wait also runs the main
            // looper.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
                if (i.getComponent().getClassName().equals(BackgroundSendMessageService.class.getName()))
                    service.withIntent(i).startCommand(0, 1);
            // The wait ends when exactly the given number of new messages has arrived, for example
            // 2 when eleven attachments are split.
            return StubServer.state().messages.size() == before + messages;
        }, 30));
        // The service is destroyed once the messages are in, so its work ends before the next
        // test.
        service.destroy();
    }

    @Test
    public void attachPhotosUploadEachOnceRemoveOneAndSend() throws Exception {
        MessengerActivity a = chat("Алексей Кузнецов");
        gallery(a, 2);
        // Photo count before this test's uploads. For example, with 5 the two uploads become
        // photo100_6 and photo100_7.
        long photos = photos();
        AttachmentDialogFragment sheet = sheet(a, 2);
        gridItem(sheet, 1).findViewById(R.id.check_click).performClick();
        TextView attach = sheet.getDialog().findViewById(R.id.attach_send);
        // Checking grid item 1 makes the button count one selection.
        assertEquals("Прикрепить (1)", attach.getText().toString());
        attach.performClick();
        // Attaching starts the upload at once. The sheet is then opened again to pick the other
        // photo.
        uploaded(a, 1);
        sheet = sheet(a, 2);
        gridItem(sheet, 0).findViewById(R.id.check_click).performClick();
        ((TextView) sheet.getDialog().findViewById(R.id.attach_send)).performClick();
        RecyclerView strip = uploaded(a, 2);
        assertEquals(photos + 2, photos());
        // Removing the strip's first item leaves only the second upload. The sent message
        // therefore carries one attachment, photo100_ followed by photos + 2, which is photo100_7
        // in the example above.
        strip.getChildAt(0).findViewById(R.id.image_remove).performClick();
        assertTrue(Host.idleUntil(() -> strip.getChildCount() == 1, 5));
        send(a, 1);
        assertEquals(1, lastMessage().attachments.size());
        assertEquals("photo100_" + (photos + 2), lastMessage().attachments.get(0));
    }

    @Test
    public void moreThanTenAttachmentsGoInMessagesOfTen() throws Exception {
        MessengerActivity a = chat("Алексей Кузнецов");
        gallery(a, 11);
        AttachmentDialogFragment sheet = sheet(a, 11);
        // All eleven photos are checked. The upload strip then holds eleven items, sent as ten in
        // one message and one in the next.
        for (int i = 0; i < 11; i++)
            gridItem(sheet, i).findViewById(R.id.check_click).performClick();
        ((TextView) sheet.getDialog().findViewById(R.id.attach_send)).performClick();
        uploaded(a, 11);
        send(a, 2);
        List<VkState.Msg> all = StubServer.state().messages;
        assertEquals(10, all.get(all.size() - 2).attachments.size());
        assertEquals(1, all.get(all.size() - 1).attachments.size());
    }

    @Test
    public void viewerChecksSwipesAndReturnsToTheChat() throws Exception {
        MessengerActivity a = chat("Алексей Кузнецов");
        gallery(a, 2);
        // Tapping the image, not its check box, opens the viewer for a result.
        gridItem(sheet(a, 2), 0).findViewById(R.id.image_item).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<ViewPagerActivity> shown = Robolectric.buildActivity(ViewPagerActivity.class, started.intent).setup();
        ViewPagerActivity viewer = shown.get();
        TextView title = viewer.findViewById(R.id.title_text);
        // The title shows position and total. It moves from the first to the second of two after
        // the pager changes page.
        assertTrue(Host.idleUntil(() -> title.getText().toString().equals("1 из 2"), 5));
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        assertTrue(Host.idleUntil(() -> title.getText().toString().equals("2 из 2"), 5));
        shown.pause().resume(); // leaving the app briefly keeps the page
        // The never-true wait idles one second, so a page reset after the resume would have time
        // to show.
        Host.idleUntil(() -> false, 1);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 из 2", title.getText().toString());
        viewer.findViewById(R.id.check_click).performClick();
        // Checking the shown photo in the viewer makes the selection count read 1.
        assertEquals("1", ((TextView) viewer.findViewById(R.id.count_grid)).getText().toString());
        viewer.findViewById(R.id.photo_viewer_done).performClick();
        // Done finishes with result code 222 and a true upload extra. Handed back to the chat, it
        // uploads the one checked photo.
        assertEquals(222, shadowOf(viewer).getResultCode());
        assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("upload", false));
        shadowOf(a).receiveResult(started.intent, 222, shadowOf(viewer).getResultIntent());
        uploaded(a, 1);

        // back: the sheet opens again with the viewer's list
        ViewPagerActivity again = Robolectric.buildActivity(ViewPagerActivity.class, started.intent).setup().get();
        again.onBackPressed();
        assertFalse(shadowOf(again).getResultIntent().hasExtra("upload"));
        shadowOf(a).receiveResult(started.intent, 222, shadowOf(again).getResultIntent());
        assertTrue(Host.idleUntil(() -> a.getSupportFragmentManager().findFragmentByTag("") instanceof AttachmentDialogFragment, 5));

        // swipe down closes it the same way
        ViewPagerActivity third = Robolectric.buildActivity(ViewPagerActivity.class, started.intent).setup().get();
        Host.idleUntil(() -> false, 1);
        SwipeableLayout page = Host.find(third.findViewById(R.id.viewPager), SwipeableLayout.class);
        // A synthetic swipe: down near the top, a move by half the page height 50 ms later, and up
        // at that point at 100 ms. With a 600 px page, for example, the finger goes from y 10 to
        // 310. The viewer must then finish with the same result code as back.
        long t = SystemClock.uptimeMillis();
        page.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        page.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + page.getHeight() / 2f, 0));
        page.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10 + page.getHeight() / 2f, 0));
        assertTrue(third.isFinishing());
        assertEquals(222, shadowOf(third).getResultCode());
    }

    @Test
    public void aStripRowReusedForAReplyShowsNoPhotoOfTheRowBefore() throws Exception {
        MessengerActivity a = chat("Алексей Кузнецов");
        RecyclerView strip = a.findViewById(R.id.recycler_new_post);
        AttachmentModel photo = new AttachmentModel(); // a sent photo, as editing a message lists it
        photo.setUrl(VkState.IMG + "v106_1_130.png");
        photo.setAttachment("photo106_1");
        AttachmentModel reply = new AttachmentModel();
        reply.setReplyCount("1");
        // The adapter is given the photo directly with a horizontal layout, so the strip lays out
        // a single row that is then reused.
        AdapterNewPost adapter = new AdapterNewPost(new ArrayList<>(Arrays.asList(photo)));
        strip.setLayoutManager(new LinearLayoutManager(a, LinearLayoutManager.HORIZONTAL, false));
        strip.setAdapter(adapter);
        assertTrue(Host.idleUntil(() -> strip.getChildCount() == 1, 5));
        adapter.updateItems(new ArrayList<>(Arrays.asList(reply))); // before the photo has come
        Host.idleUntil(() -> false, 2);
        // The reused row must show no image even though a load was started for the photo it held
        // before.
        assertNull(((ImageView) strip.getChildAt(0).findViewById(R.id.image)).getDrawable());
        adapter.updateItems(new ArrayList<>(Arrays.asList(photo)));
        // Once the photo is shown, swapping back to the reply must clear the image again, and the
        // row shows the reply count 1.
        assertTrue(Host.idleUntil(() -> ((ImageView) strip.getChildAt(0).findViewById(R.id.image)).getDrawable() != null, 10));
        adapter.updateItems(new ArrayList<>(Arrays.asList(reply))); // after it was shown
        Host.idleUntil(() -> false, 1);
        assertNull(((ImageView) strip.getChildAt(0).findViewById(R.id.image)).getDrawable());
        assertEquals("1", ((TextView) strip.getChildAt(0).findViewById(R.id.count_reply_text)).getText().toString());
    }

    @Test
    public void editorToolsEditThePhotoThatGetsAttached() throws Exception {
        MessengerActivity a = chat("Алексей Кузнецов");
        gallery(a, 1);
        gridItem(sheet(a, 1), 0).findViewById(R.id.image_item).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        ViewPagerActivity viewer = Robolectric.buildActivity(ViewPagerActivity.class, started.intent).setup().get();
        viewer.findViewById(R.id.photo_viewer_settings).performClick();
        Intent edit = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // The editor receives the photo's file path in the path extra. The same file is read after
        // editing.
        String path = edit.getStringExtra("path");
        EditPhotoActivity editor = Robolectric.buildActivity(EditPhotoActivity.class, edit).setup().get();
        RecyclerView tools = editor.findViewById(R.id.listEdit);
        ImageView photo = editor.findViewById(R.id.ivPhotoView);
        // The editor offers six tools, and the photo must be shown before they are used.
        assertTrue(Host.idleUntil(() -> tools.getAdapter().getItemCount() == 6 && photo.getDrawable() != null, 10));
        for (int i = 0; i < 6; i++) {
            Drawable shown = photo.getDrawable();
            int at = i;
            tools.scrollToPosition(i);
            // Each tool is scrolled into view and tapped. Its seek bar exists only while that tool
            // is open.
            assertTrue(Host.idleUntil(() -> tools.findViewHolderForAdapterPosition(at) != null, 5));
            tools.findViewHolderForAdapterPosition(i).itemView.performClick();
            Host.idleUntil(() -> editor.findViewById(R.id.edit_seek) != null, 5);
            SeekBar seek = editor.findViewById(R.id.edit_seek);
            seek.setProgress(seek.getMax() == 3 ? 1 : seek.getMax()); // crop 1:1, rotate 90°, the others at their most
            editor.findViewById(R.id.edit_apply).performClick();
            // Applying must replace the shown drawable and remove the tool's seek bar before the
            // next tool is opened.
            assertTrue(Host.idleUntil(() -> photo.getDrawable() != shown && editor.findViewById(R.id.edit_seek) == null, 10));
        }
        editor.findViewById(R.id.ivCheck).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the saved file's width and height are read, not its
        // pixels.
        BitmapFactory.decodeFile(path, o);
        assertEquals(30, o.outWidth); // 40x30 cropped to 30x30, then turned
        assertEquals(30, o.outHeight);
    }

    @Test
    public void locationIsShownAsAMapAndSentWithLatLongAndAPhotoAfterIt() throws Exception {
        MessengerActivity a = chat("Алексей Кузнецов");
        gallery(a, 1);
        // A GPS fix at fixed coordinates becomes the last known location that the picker reads.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.93);
        fix.setLongitude(30.31);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        sheet(a, 1).getDialog().findViewById(R.id.attach_location).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The picker is started with request code 1112 and finishes with that same code as its
        // result, which the chat receives.
        assertEquals(1112, started.requestCode);
        LocationAddActivity picker = Robolectric.buildActivity(LocationAddActivity.class, started.intent).setup().get();
        picker.findViewById(R.id.location_attach).performClick();
        assertEquals(1112, shadowOf(picker).getResultCode());
        shadowOf(a).receiveResult(started.intent, 1112, shadowOf(picker).getResultIntent());
        RecyclerView strip = a.findViewById(R.id.recycler_new_post);
        assertTrue(Host.idleUntil(() -> strip.getChildCount() == 1
                && ((ImageView) strip.getChildAt(0).findViewById(R.id.image)).getDrawable() != null, 10)); // the map image
        AttachmentDialogFragment sheet = sheet(a, 1); // then a photo
        gridItem(sheet, 0).findViewById(R.id.check_click).performClick();
        ((TextView) sheet.getDialog().findViewById(R.id.attach_send)).performClick();
        // The strip holds the map image first and the uploaded photo second.
        uploaded(a, 2);
        send(a, 1);
        // The message's geo carries the coordinates as the fix set them. Its attachments hold only
        // the photo, whose id equals the photo count after the upload.
        assertEquals("{\"latitude\":59.93,\"longitude\":30.31}", lastMessage().geo.get("coordinates").toString());
        assertEquals("[photo100_" + photos() + "]", lastMessage().attachments.toString());
    }

    @Test
    public void botVoicesTheTextAndSendsItAsAVoiceMessage() throws Exception {
        MessengerActivity a = chat("Алексей Кузнецов");
        ((EditText) a.findViewById(R.id.et_set_message)).setText("Привет от бота");
        int before = StubServer.state().messages.size();
        // A long press on send offers bot voices. The chosen voice turns the typed text into
        // audio, which is uploaded as a document and sent.
        a.findViewById(R.id.send).performLongClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.findViewById(R.id.one_hour).performClick(); // "Бот Максим"
        // The wait is long because the text is voiced before the upload and the send.
        assertTrue(Host.idleUntil(() -> StubServer.state().messages.size() == before + 1, 40));
        String doc = lastMessage().attachments.get(0);
        // The attached document's preview has audio_msg, and the stored file begins with the byte
        // 0xFF.
        assertTrue(StubServer.state().media.get(doc).getAsJsonObject("doc").getAsJsonObject("preview").has("audio_msg"));
        assertEquals((byte) 0xFF, StubServer.state().files.get(doc)[0]); // Polly's MP3, as uploaded
    }

    @Test
    public void gifIsSavedToDocsOnceCopiedAndSharedToADialog() throws Exception {
        MessengerActivity a = chat("Мария Смирнова");
        RecyclerView messages = a.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> { // scrolls up to the first message, which holds the GIF
            messages.scrollToPosition(messages.getAdapter().getItemCount() - 1);
            return Host.find(messages, SimpleDraweeView.class) != null;
        }, 20));
        Host.find(messages, SimpleDraweeView.class).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        GifActivity gif = Robolectric.buildActivity(GifActivity.class, open).setup().get();
        // Counts owner 100's documents before the add. Two taps on plus must raise the count by
        // only one.
        long docs = StubServer.state().media.keySet().stream().filter(k -> k.startsWith("doc100_")).count();
        gif.findViewById(R.id.image_plus).performClick();
        Host.idleUntil(() -> false, 2);
        gif.findViewById(R.id.image_plus).performClick(); // "already added": no second copy
        Host.idleUntil(() -> false, 2);
        assertEquals(docs + 1, StubServer.state().media.keySet().stream().filter(k -> k.startsWith("doc100_")).count());

        // Menu item 0 copies the GIF's vk.com document link to the clipboard.
        shadowOf(gif).clickMenuItem(0);
        ClipboardManager clipboard = (ClipboardManager) gif.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://vk.com/doc101_2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        gif.findViewById(R.id.repost_layout).performClick();
        // Repost opens a dialog fragment tagged with the document id. Its in-message button starts
        // a MainActivity that lists dialogs to pick from.
        assertTrue(Host.idleUntil(() -> gif.getSupportFragmentManager().findFragmentByTag("doc101_2") != null, 5));
        ((DialogFragment) gif.getSupportFragmentManager().findFragmentByTag("doc101_2")).getDialog()
                .findViewById(R.id.button_repost_in_message).performClick();
        MainActivity picker = Robolectric.buildActivity(MainActivity.class, shadowOf(gif).getNextStartedActivity()).setup().get();
        RecyclerView list = picker.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> row(list, "Алексей Кузнецов") != null, 20));
        row(list, "Алексей Кузнецов").performClick();
        MessengerActivity chat = Robolectric.buildActivity(MessengerActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The message goes to peer 102 with the GIF document as its only attachment.
        send(chat, 1);
        assertEquals(102, lastMessage().to);
        assertEquals("[doc101_2]", lastMessage().attachments.toString());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void tallGifFillsTheFullHdScreenHeight() {
        // The GIF is 1200x2000 on a 360x640 dp screen at xxhdpi, three pixels per dp, which is
        // 1080x1920 px.
        GifActivity gif = Robolectric.buildActivity(GifActivity.class, new Intent(RuntimeEnvironment.getApplication(), GifActivity.class)
                .putExtra("gifUrl", "https://api.vk.com/docs/a.mp4").putExtra("gifImage", "https://api.vk.com/images/doc101_2_604.png")
                .putExtra("gif_width", 1200).putExtra("gif_height", 2000)).setup().get();
        ViewGroup.LayoutParams size = gif.findViewById(R.id.my_image_view).getLayoutParams();
        // The height fills the screen's 1920 px, and the width keeps the ratio: 1200 * 1920 / 2000
        // = 1152, wider than the 1080 px screen.
        assertEquals("1152x1920", size.width + "x" + size.height);
    }
}
