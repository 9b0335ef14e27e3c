/*
 * Checks the drawer of MainActivity after Host.signedIn. The tests cover the header's name and
 * cropped photo, the screen each menu item starts, the back key when the screen is alone in its
 * task, the badge counters, and the day/night switch. The badge counters refresh from StubServer
 * state while the test changes it. The day/night switch restarts the app in the night theme.
 * Started screens are read through nextStarted, which pops Robolectric's record of started intents
 * and returns null once it is empty. The tests therefore drain the record before each click whose
 * intent they check.
 */
package com.application.vfeed.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.activity.UserPageActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.section.settings.SettingsPinActivity;
import com.application.vfeed.utils.DisplayMetrics;

import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;
import stubserver.VkState;

/** The drawer of MainActivity: header, menu items, back, counters and day/night. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started before any test in the class, because Host.signedIn loads its data from this
        // server.
        Host.startServer();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void headerShowsOwnerAndMenuItemsOpenTheirSections() throws Exception {
        MainActivity main = Host.signedIn(null);
        TextView name = main.findViewById(R.id.name);
        // The header's default layout: the cropped big photo behind the name.
        ImageView photo = main.findViewById(R.id.background_user_image);
        // The name and the photo load asynchronously. The wait ends only when the name is set and
        // the image is a BitmapDrawable with a decoded bitmap.
        assertTrue(Host.idleUntil(() -> name.length() > 0 && photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null, 20));
        assertEquals("Иван Петров", name.getText().toString());

        while (nextStarted() != null) ;
        // Tapping the name opens the profile page of the signed-in owner, whose id is 100.
        name.performClick();
        Intent profile = nextStarted();
        assertEquals(UserPageActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("100", profile.getStringExtra("ownerId"));

        NavigationView nav = main.findViewById(R.id.nav_view);
        // The two arrays are parallel. The menu id at index i must start MainActivity with the
        // fragment extra at the same index, for example messages at index 2 gives
        // fragment_message, so an added item needs an entry at the same position in both arrays.
        int[] items = {R.id.news_feed, R.id.friends, R.id.messages, R.id.reply, R.id.groups, R.id.photo,
                R.id.video, R.id.music, R.id.docs, R.id.liked, R.id.settings};
        String[] sections = {"fragment_newsfeed", "Friends", "fragment_message", "fragment_reply", "fragment_groups",
                "Photos_all", "fragmentVideo", "fragment_music", "fragment_docs", "fragment_favorites", "fragment_settings"};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the item as a tap would, and the single intent that tap
            // starts is read straight after.
            nav.getMenu().performIdentifierAction(items[i], 0);
            Intent section = nextStarted();
            assertEquals(MainActivity.class.getName(), section.getComponent().getClassName());
            assertEquals(sections[i], section.getStringExtra("fragment"));
        }

        // The device reports this screen as the task's only one: Back opens the news feed.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // One activity in the task, with MainActivity on top, is the case in which back starts the
        // news feed instead of simply closing the screen.
        task.numActivities = 1;
        task.topActivity = new ComponentName(main, MainActivity.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        main.onBackPressed();
        assertEquals("fragment_newsfeed", nextStarted().getStringExtra("fragment"));

        // A screen already finishing when it builds its drawer closes without a header.
        ActivityController<UserPageActivity> closing = Robolectric.buildActivity(UserPageActivity.class);
        // The activity is finished before onCreate runs; create must still leave it finishing, so
        // building the drawer stops before the header.
        closing.get().finish();
        assertTrue(closing.create().get().isFinishing());
    }

    @Test
    public void countersFollowTheServerEveryTick() throws Exception {
        MainActivity main = Host.signedIn(null);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each counter is the TextView with id text inside its menu item's action view.
        TextView replies = nav.getMenu().findItem(R.id.reply).getActionView().findViewById(R.id.text);
        TextView messages = nav.getMenu().findItem(R.id.messages).getActionView().findViewById(R.id.text);
        TextView friends = nav.getMenu().findItem(R.id.friends).getActionView().findViewById(R.id.text);
        VkState s = StubServer.state();
        // The expected values come from the same state the server answers with, so the test does
        // not depend on the seeded counts.
        String unread = String.valueOf(s.unreadDialogs(s.self)), requests = String.valueOf(s.pendingRequests(s.self));
        assertTrue(Host.idleUntil(() -> unread.contentEquals(messages.getText()) && requests.contentEquals(friends.getText()), 20));
        assertEquals(View.VISIBLE, messages.getVisibility());

        // The app's periodic refresh picks up the changed notification count. A count of 7 shows
        // the replies badge with 7, and 0 hides the badge as GONE.
        s.notifications.put(s.self, 7);
        assertTrue(Host.idleUntil(() -> replies.getVisibility() == View.VISIBLE && "7".contentEquals(replies.getText()), 10));
        s.notifications.put(s.self, 0);
        assertTrue(Host.idleUntil(() -> replies.getVisibility() == View.GONE, 10));
    }

    @Test
    public void dayNightSwitchRestartsMainInNightTheme() throws Exception {
        MainActivity main = Host.signedIn(null);
        while (nextStarted() != null) ;
        // Earlier intents are drained, so the restart intent is the next one read after this tap.
        main.getHeaderMenu().findViewById(R.id.ic_sidebar_daymode_view).performClick();
        assertTrue(DisplayMetrics.isNightMode());
        Intent restart = nextStarted();
        // The two flags together make the restart replace the whole task instead of stacking a
        // second main screen on the old one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        MainActivity night = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        TypedValue primary = new TypedValue();
        // Resolving colorPrimary from the restarted screen's theme shows that the night theme is
        // in use: it equals the night toolbar color.
        night.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(night.getColor(R.color.night_mode_toolbar_background), primary.data);
        // A screen with the window's action bar takes the night action-bar theme.
        SettingsPinActivity pin = Robolectric.buildActivity(SettingsPinActivity.class).setup().get();
        pin.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(night.getColor(R.color.night_mode_toolbar_background), primary.data);
        assertTrue(pin.getSupportActionBar().isShowing());
    }
}
