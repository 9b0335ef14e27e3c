/*
 * Checks how VkUrl.open routes VK links. For each row of a table, route opens the link, waits for
 * a started activity, a false from the callback or a toast, and turns the outcome into one line of
 * text compared with the row's expected text. A started intent must carry FLAG_ACTIVITY_NEW_TASK.
 * The extra read from it is chatID, fragment or ownerId, whichever comes first in that order, with
 * postId and type appended when postId is present.
 */
package com.application.vfeed.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.application.vfeed.host.Host;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Links: each kind VkUrl names opens its screen; others are left to the browser. */
@RunWith(RobolectricTestRunner.class)
public class VkUrlTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** "handled Screen extra" for a link, after any request it makes. */
    static String route(String link) throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // Resetting toasts makes the count below reflect this link only.
        ShadowToast.reset();
        // Array cells let the lambdas store results. handled stays null if the callback never
        // runs, and then prints as "null".
        Boolean[] handled = new Boolean[1];
        VkUrl.open(link, work -> handled[0] = work);
        Intent[] started = new Intent[1];
        // A true callback alone does not end the wait, because a screen may still start after a
        // request. Only a false, a started activity or a toast ends it early; otherwise the wait
        // lasts ten seconds.
        Host.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || Boolean.FALSE.equals(handled[0]) || ShadowToast.shownToastCount() > 0, 10);
        // With no activity started, the result is the callback value plus any toast text, for
        // example "true Нет доступа", or "false" for a link left to the browser.
        if (started[0] == null) return handled[0] + (ShadowToast.shownToastCount() > 0 ? " " + ShadowToast.getTextOfLatestToast() : "");
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        String extra = started[0].getStringExtra(started[0].hasExtra("chatID") ? "chatID"
                : started[0].hasExtra("fragment") ? "fragment" : "ownerId");
        // Everything up to the last dot is stripped from the short class name, leaving the bare
        // class name.
        return handled[0] + " " + started[0].getComponent().getShortClassName().replaceAll(".*\\.", "") + " " + extra
                + (started[0].hasExtra("postId") ? "_" + started[0].getStringExtra("postId") + " " + started[0].getStringExtra("type") : "");
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        Host.signedIn(null);
        String[] invite = new String[1];
        // Fetches an invite link from the server first, so the table's first row uses a link the
        // server issued.
        new VKRequest("messages.getInviteLink", VKParameters.from("peer_id", 2000000001)).executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                invite[0] = response.json.optJSONObject("response").optString("link");
            }
        });
        assertTrue(Host.idleUntil(() -> invite[0] != null, 10));
        // An empty extra, as for docs, leaves nothing after the class name but its trailing space.
        String[][] table = {
                {invite[0], "true MessengerActivity 1"},
                {"https://vk.me/join/nochat", "true Нет доступа"},
                {"https://vk.com/feed?w=wall-1_1", "true PostActivity -1_1 post"},
                {"https://vk.com/masha?z=photo101_1%2Falbum101_0", "true PostActivity 101_1 photo"},
                {"https://vk.com/video?z=video100_1", "true PostActivity 100_1 video"},
                {"https://vk.com/id101?w=albums101", "true PhotosActivity 101"},
                {"https://vk.com/albums-1", "true PhotosActivity -1"},
                {"https://vk.com/videos-1?section=all", "true VideoActivity -1"},
                {"https://vk.com/docs", "true DocsActivity "},
                {"https://vk.com/friends?id=101", "true ActivityFriendsAttach 101"},
                {"https://vk.com/friends?section=requests", "true ActivityFriendsAttach 100"}, // no id: the signed-in user's
                {"https://vk.com/groups?id=103", "true GroupsActivity 103"},
                {"https://vk.com/groups?tab=admin", "true GroupsActivity 100"},
                {"https://vk.com/fave", "true MainActivity fragment_favorites"},
                {"https://vk.com/feed", "true MainActivity null"},
                {"https://vk.com/masha", "true UserPageActivity 101"},
                {"https://vk.com/javaclub", "true GroupPageActivity -1"},
                {"https://vk.com/event77", "true GroupPageActivity -77"},
                {"https://vk.com/pages?id=1", "false"},
                {"https://example.com/vk", "false"},
        };
        for (String[] row : table)
            assertEquals(row[0], row[1], route(row[0]));
    }
}
