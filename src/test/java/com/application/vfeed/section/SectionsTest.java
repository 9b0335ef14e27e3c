/*
 * Drives the signed-in app through Robolectric against a local stub server, checking that each
 * drawer section, the likes screen opened by a "Like" fragment extra and the bookmarks screen list
 * the seeded items. Given a section intent, MainActivity finishes and starts the section's own
 * screen. open() follows that hand-off through the queue of started activities, and shown() waits
 * for rows and returns the described text. tapFirst() chains both and taps the first row, leaving
 * the intent it started for the test to read. The intent queue is shared by every step, so helpers
 * drain it before selecting a drawer item.
 */
package com.application.vfeed.section;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;

import com.application.vfeed.R;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.activity.PostActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.section.newsFeed.NewsFeedTest;

import java.io.InputStream;
import java.net.URL;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The drawer sections that are screens of their own, and the bookmarks and likes sections. */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

    /**
     * Runs once before any test in the class, so all tests share one server and its state.
     */
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /**
     * Pops the oldest started intent not yet read; it returns null once the queue is empty, which
     * the drain loops rely on.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** MainActivity on the section, and the screen it opens in its place. */
    static Activity open(Intent section) throws Exception {
        // setup() runs create, start and resume, during which the section intent must make
        // MainActivity finish and forward to the section screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, section).setup().get();
        assertTrue(main.isFinishing());
        // Skips intents outside the section package until the section screen's intent; if none is
        // queued, next() yields null and the loop throws.
        Intent screen;
        while (!(screen = next()).getComponent().getClassName().startsWith("com.application.vfeed.section.")) ;
        // Builds whichever class the intent names, so one helper serves every section.
        return Robolectric.buildActivity(Class.forName(screen.getComponent().getClassName()).asSubclass(Activity.class), screen).setup().get();
    }

    static String shown(Activity a) throws InterruptedException {
        RecyclerView list = a.findViewById(R.id.recycler);
        // A timeout fails the test instead of describing an empty list.
        assertTrue(Host.idleUntil(() -> list.getChildCount() > 0, 20));
        return Host.describe(a);
    }

    /** The drawer item's screen with its list shown, and its first row tapped. */
    static Activity tapFirst(MainActivity main, int item) throws Exception {
        while (next() != null) ;
        // Calls the drawer listener directly; draining the queue first makes next() return the
        // intent this selection starts.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item));
        Activity section = open(next());
        // Waiting for rows matters, as getChildAt(0) below is null on an empty list.
        shown(section);
        ((RecyclerView) section.findViewById(R.id.recycler)).getChildAt(0).performClick();
        return section;
    }

    @Test
    public void drawerSectionsListTheUsersItems() throws Exception {
        MainActivity main = Host.signedIn(null);
        NavigationView menu = main.findViewById(R.id.nav_view);
        int[] items = {R.id.groups, R.id.photo, R.id.video, R.id.docs, R.id.reply};
        // One pair per drawer item in the order of items, the quoted section title and then a
        // seeded row, so item i checks entries 2i and 2i+1; for example i = 2 (video) checks
        // entries 4 and 5.
        String[] expected = {"\"Сообщества\"", "Клуб любителей Java", "\"Фотографии\"", "Закат", "\"Видеозаписи\"", "Поход в горы",
                "\"Документы\"", "Резюме.docx", "\"Ответы\"", "Запись на стене: С днём рождения!"};
        for (int i = 0; i < items.length; i++) {
            while (next() != null) ;
            main.onNavigationItemSelected(menu.getMenu().findItem(items[i]));
            String text = shown(open(next()));
            assertTrue(text, text.contains(expected[2 * i]) && text.contains(expected[2 * i + 1]));
        }
    }

    @Test
    public void photoAndVideoLikesCountOnThem() throws Exception {
        MainActivity main = Host.signedIn(null);
        // The type string both picks the drawer item and names the server's likes table for the
        // same like/unlike round trip.
        for (String type : new String[]{"photo", "video"}) {
            tapFirst(main, type.equals("photo") ? R.id.photo : R.id.video);
            PostActivity post = Robolectric.buildActivity(PostActivity.class, next()).setup().get();
            RecyclerView card = post.findViewById(R.id.post_recycler);
            assertTrue(Host.idleUntil(() -> card.getChildCount() == 1, 20));
            // Fetched once and polled after each tap for user 100, the id the like is expected
            // under.
            Set<Integer> likes = StubServer.state().likers(type, 100, 1, false);
            card.getChildAt(0).findViewById(R.id.feed_like_layout).performClick();
            assertTrue(type, Host.idleUntil(() -> likes.contains(100), 10));
            // The second tap must remove the like, so the test leaves server state as it found it.
            card.getChildAt(0).findViewById(R.id.feed_like_layout).performClick();
            assertTrue(type, Host.idleUntil(() -> !likes.contains(100), 10));
        }
    }

    @Test
    public void documentOpensItsFileInTheBrowser() throws Exception {
        tapFirst(Host.signedIn(null), R.id.docs);
        // A one-element array lets the lambda store the intent it polled, since lambdas capture
        // only effectively final locals.
        Intent[] view = new Intent[1];
        assertTrue(Host.idleUntil(() -> (view[0] = next()) != null, 10));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        String url = view[0].getDataString();
        // Only the prefix is checked, because the hash value is not fixed.
        assertTrue(url, url.startsWith("https://vk.com/doc100_1?hash="));
        try (InputStream file = new URL(url).openStream()) {
            // Reads the whole linked file and compares its length with the seeded document's size.
            assertEquals(10240, file.readAllBytes().length); // Резюме.docx
        }
    }

    @Test
    public void likesFromPushAndBookmarksSections() throws Exception {
        Host.signedIn(null);
        Activity likes = open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragment", "Like"));
        String text = shown(likes);
        assertTrue(text, text.contains("Понравилось\"") && text.contains("Мария Смирнова, Алексей Кузнецов")
                && text.contains("Понравилась запись: Первый пост на стене"));
        ((RecyclerView) likes.findViewById(R.id.recycler)).getChildAt(0).performClick();
        Intent post = next();
        // Class name and post id are joined into one string, so a mismatch shows all three parts.
        assertEquals(PostActivity.class.getName() + " 100_1", post.getComponent().getClassName()
                + " " + post.getStringExtra("ownerId") + "_" + post.getStringExtra("postId"));

        // With fragment_favorites MainActivity shows the bookmarks list itself, so its own
        // recycler and title are read.
        MainActivity fave = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("fragment", "fragment_favorites")).setup().get();
        RecyclerView list = fave.findViewById(R.id.recycler);
        assertTrue(NewsFeedTest.scrollTo(list, "Встреча клуба в пятницу") != null);
        assertEquals("Закладки", fave.getTitle().toString());
        // Exactly one bookmark is expected, so a duplicate or extra row fails.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
