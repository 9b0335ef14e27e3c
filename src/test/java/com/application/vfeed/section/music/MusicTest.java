/*
 * Drives MainActivity's music section and an audio attachment in a chat through Robolectric,
 * against the server that Host.startServer launches once per class. Each music test signs in
 * afresh through music(), which opens the section, turns the ViewPager to page 1 and waits until a
 * user track and a genre radio have both loaded. Tests find views by their visible text with find,
 * start playback by clicking them, and read the player through playing and dots. playing checks
 * DeezerHelper's static playing state together with the bar's title, and dots opens the bar's
 * popup menu and fires the chosen item. Waits use Host.idleUntil, which advances the main looper
 * in 50 ms steps until a condition holds or the time runs out.
 */
package com.application.vfeed.section.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.application.vfeed.section.music.data.RadioDataHelper;
import com.application.vfeed.section.music.deezer.DeezerHelper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The drawer's music section against the Deezer stand-in, and an audio attachment in the chat. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {

    /**
     * Starting the server before any test runs lets every test in the class sign in and load its
     * data from it.
     */
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** The music section with all three pages made and filled. */
    static MainActivity music() throws Exception {
        // Host.signedIn goes through LoginActivity and the SDK sign-in screen, then puts
        // "fragment_music" in MainActivity's start intent so it opens on this section.
        MainActivity a = Host.signedIn("fragment_music");
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        // Waits up to 20 seconds for a user track title and a genre radio title, so both lists
        // have loaded before the tests search them.
        assertTrue(Host.idleUntil(() -> find(a.findViewById(R.id.viewpager), "Летний день") != null
                && find(a.findViewById(R.id.viewpager), "Рэп сегодня") != null, 20));
        return a;
    }

    /** The nearest clickable view holding the text, depth first. */
    static View find(View v, String text) {
        // Only a TextView whose whole text equals the target matches; a partial match does not
        // count.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                // The first match in depth-first order wins. On the way back up, the child's
                // result is kept if it is clickable or long-clickable, or if this parent is
                // neither; otherwise the clickable parent replaces it. For example, a label inside
                // a clickable row inside a non-clickable list resolves to the row.
                if (f != null) return f.isClickable() || f.isLongClickable() || !v.isClickable() && !v.isLongClickable() ? f : v;
            }
        return null;
    }

    /**
     * Both parts must hold, so a paused player or a different track in the bar fails. Tests pass
     * the bar's text in the form "Солнце — Летний день".
     */
    static boolean playing(MainActivity a, String shown) {
        return DeezerHelper.isPlaying() && shown.equals(((TextView) a.findViewById(R.id.player_title)).getText().toString());
    }

    /** Opens the bar's dot menu and picks the item titled so; returns all titles offered. */
    static String dots(MainActivity a, String pick) {
        a.findViewById(R.id.player_dots).performClick();
        // ShadowPopupMenu returns the popup that was shown last, so its menu can be read without
        // laying it out.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        String[] titles = new String[menu.size()];
        for (int i = 0; i < menu.size(); i++) {
            titles[i] = menu.getItem(i).getTitle().toString();
            // The item's listener is called directly rather than through a tap on the popup view.
            // The loop goes on after the pick, so the returned titles are still complete.
            if (titles[i].equals(pick)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        }
        // Arrays.toString gives "[a, b, c]", which is the form the tests compare against.
        return Arrays.toString(titles);
    }

    @Test
    public void sectionShowsTopRadiosGenresWithTheirRadiosAndUserTracks() throws Exception {
        MainActivity a = music();
        // The screen text is indented and in layout order, so each contains check pins an order of
        // titles, such as a genre heading followed by its radios.
        String screen = Host.describe(a);
        assertTrue(screen, screen.contains("Музыка"));
        assertTrue(screen, screen.contains("Хиты дня\n   Самое популярное\n   Русский рок\n"));
        assertTrue(screen, screen.contains("   Поп\n   Хиты дня\n   Самое популярное\n   Поп-классика\n   Поп прошлых лет\n   Рэп\n   Рэп сегодня\n"));
        assertTrue(screen, screen.contains("Звезда по имени Солнце\n   Кино\n   Летний день\n   Солнце\n"));
        // The count is read from RadioDataHelper's loaded data, not from the screen.
        assertEquals(5, RadioDataHelper.getRadiosWithGenres().getRadios().size());
    }

    @Test
    public void barPlaysPausesSkipsAndDotMenuChangesRadioOrGoesBack() throws Exception {
        MainActivity a = music();
        // Clicking a radio loads its track list before playback starts, so the result is awaited.
        find(a.findViewById(R.id.viewpager), "Хиты дня").performClick();
        assertTrue(Host.idleUntil(() -> playing(a, "Солнце — Летний день"), 20));
        assertEquals(View.VISIBLE, a.findViewById(R.id.player_bar).getVisibility());
        // The FAB toggles synchronously: the first click pauses and the second resumes, so the
        // next-button check below sees playback again.
        a.findViewById(R.id.player_fab).performClick();
        assertFalse(DeezerHelper.isPlaying());
        a.findViewById(R.id.player_fab).performClick();
        // Next moves to the following track in the same list with no wait.
        a.findViewById(R.id.player_next).performClick();
        assertTrue(playing(a, "Неон — Огни города"));
        // For a radio track, the menu's first item changes the selection. Picking it loads another
        // radio, so the new track is awaited.
        assertEquals("[Сменить подборку, Добавить в избранное, Добавить в плейлист]", dots(a, "Сменить подборку"));
        assertTrue(Host.idleUntil(() -> playing(a, "Кино — Группа крови"), 20));

        // Clicking a user track leaves the radio. The menu's first item then becomes a
        // previous-track entry, and picking it steps back one place in the user's list.
        find(a.findViewById(R.id.viewpager), "Летний день").performClick();
        assertTrue(playing(a, "Солнце — Летний день"));
        assertEquals("[Предыдущий трек, Добавить в избранное, Добавить в плейлист]", dots(a, "Предыдущий трек"));
        assertTrue(playing(a, "Кино — Звезда по имени Солнце"));

        a.animateCloseFab();
        // The condition is always false, so this simply runs the looper for about one second,
        // letting the slide animation finish.
        Host.idleUntil(() -> false, 1);
        // Closing moves the bar down to a positive translationY; opening must bring it back to
        // exactly zero.
        assertTrue(a.findViewById(R.id.player_bar).getTranslationY() > 0);
        a.animateOpenFab();
        Host.idleUntil(() -> false, 1);
        assertEquals(0, a.findViewById(R.id.player_bar).getTranslationY(), 0);
    }

    @Test
    public void playlistButtonListsTheCurrentTracks() throws Exception {
        MainActivity a = music();
        find(a.findViewById(R.id.viewpager), "Летний день").performClick();
        a.findViewById(R.id.player_playlist).performClick();
        // The playlist button only records its intent, so the test builds
        // MusicCurrentPlaylistActivity from that intent itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MusicCurrentPlaylistActivity list = Robolectric.buildActivity(MusicCurrentPlaylistActivity.class, intent).setup().get();
        String screen = Host.describe(list);
        // The row that is playing is marked with ▶. Text after the "·" is not checked.
        assertTrue(screen, screen.contains("\"Мои треки\"\n") && screen.contains("   Звезда по имени Солнце\n   Кино · ")
                && screen.contains("   ▶ Летний день\n   Солнце · "));
    }

    @Test
    public void dotMenuAddsToAPlaylistAndTheRadiosOwnListKeepsTheRadio() throws Exception {
        MainActivity a = music();
        find(a.findViewById(R.id.viewpager), "Хиты дня").performClick();
        assertTrue(Host.idleUntil(() -> playing(a, "Солнце — Летний день"), 20));
        dots(a, "Добавить в плейлист");
        // Picking the playlist item makes the app fetch the user's playlists and offer them in an
        // AlertDialog.
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 20));
        ListView playlists = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick with a null view still reaches the list's item-click listener, so
        // position 1 ("Вечер") is chosen.
        assertEquals("Вечер", playlists.getAdapter().getItem(1));
        playlists.performItemClick(null, 1, 1);
        assertTrue(Host.idleUntil(() -> "Добавлено в плейлист".equals(ShadowToast.getTextOfLatestToast()), 20));
        // The playlists endpoint is read directly afterwards to confirm the track count as the
        // server reports it, not just the toast.
        try (InputStream in = new URL("https://api.deezer.com/user/me/playlists").openStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("\"title\":\"Вечер\",\"nb_tracks\":2"));
        }

        a.findViewById(R.id.player_playlist).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MusicCurrentPlaylistActivity list = Robolectric.buildActivity(MusicCurrentPlaylistActivity.class, intent).setup().get();
        // Playing a track from the radio's own list keeps the radio as the source. After next
        // fetches the following batch, getCurrentRadioList is non-null and the menu again offers
        // the change of selection.
        find(list.findViewById(R.id.recycler), "Танцы").performClick();
        assertTrue(playing(a, "Солнце — Танцы"));
        a.findViewById(R.id.player_next).performClick(); // the radio's next batch
        assertTrue(Host.idleUntil(() -> playing(a, "Солнце — Летний день") && DeezerHelper.getCurrentRadioList() != null, 20));
        assertEquals("[Сменить подборку, Добавить в избранное, Добавить в плейлист]", dots(a, "Сменить подборку"));
        assertTrue(Host.idleUntil(() -> playing(a, "Кино — Группа крови"), 20));
    }

    @Test
    public void likeAndDislikeChangeTheUsersTracks() throws Exception {
        MainActivity a = music();
        find(a.findViewById(R.id.viewpager), "Хиты дня").performClick();
        assertTrue(Host.idleUntil(() -> playing(a, "Солнце — Летний день"), 20));
        dots(a, "Добавить в избранное"); // already a favourite: Deezer answers an error, nothing is said
        a.findViewById(R.id.player_next).performClick();
        dots(a, "Добавить в избранное");
        assertTrue(Host.idleUntil(() -> "Добавлено в избранное".equals(ShadowToast.getTextOfLatestToast()), 20));
        // Exactly one toast in total confirms that the first add showed nothing.
        assertEquals(1, ShadowToast.shownToastCount());
        // Reopening the section reloads the user's tracks, which now include the newly liked track
        // after the first one.
        MainActivity again = music();
        assertTrue(Host.describe(again).contains("   Летний день\n   Солнце\n   Огни города\n   Неон\n"));
        // A long click on a user track removes it from favourites; the reload after it must no
        // longer show that track.
        find(again.findViewById(R.id.viewpager), "Огни города").performLongClick();
        assertTrue(Host.idleUntil(() -> "Удалено из избранного".equals(ShadowToast.getTextOfLatestToast()), 20));
        assertFalse(Host.describe(music()).contains("   Огни города\n"));
    }

    @Test
    public void chatAudioAttachmentPlaysTheSearchedTrack() throws Exception {
        // The message is added to the server state before sign-in, so the dialog list and the chat
        // load it.
        StubServer.state().addMessage(103, 100, "Послушай", Arrays.asList("audio103_1", "audio103_2"), null);
        MainActivity main = Host.signedIn("fragment_message");
        RecyclerView dialogs = main.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> find(dialogs, "Ольга Иванова") != null, 20));
        find(dialogs, "Ольга Иванова").performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        MessengerActivity chat = Robolectric.buildActivity(MessengerActivity.class, intent).setup().get();
        View chatList = chat.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> find(chatList, "Нигде") != null, 20));
        // The first attachment's track is not found, which shows a toast. The second must start
        // playing track id 4.
        find(chatList, "Нигде").performClick();
        assertTrue(Host.idleUntil(() -> "Трек не найден".equals(ShadowToast.getTextOfLatestToast()), 20));
        find(chatList, "Группа крови").performClick();
        assertTrue(Host.idleUntil(() -> DeezerHelper.isPlaying() && DeezerHelper.getCurrentTrack().getId() == 4, 20));
    }
}
