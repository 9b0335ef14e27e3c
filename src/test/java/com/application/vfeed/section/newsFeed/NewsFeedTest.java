/*
 * Exercises the news feed in MainActivity's default section and the pieces under it: paging and
 * gif playback in the list, like and share taps on cards, ParseData's feed parsing and GifHelper's
 * autoplay rule. Tests that need extra posts add them to StubServer's shared state while holding
 * its monitor, and remove them in a finally block so later tests see the server's own data. card
 * and scrollTo locate a card by its feed_text. scrollTo moves the list one position at a time,
 * running the looper after each move, until the card is laid out or the positions run out.
 */
package com.application.vfeed.section.newsFeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.GroupPageActivity;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.model.FeedCard;
import com.application.vfeed.section.newsFeed.gif.GifHelper;
import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.ParseData;
import com.google.gson.JsonParser;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.StubServer;
import stubserver.VkState;

/** The news feed, MainActivity's default section. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /** The shown card whose text is so, or null. */
    public static View card(RecyclerView list, String text) {
        // Only laid-out children are searched, so a card scrolled out of view is not found. Every
        // child is taken to have a feed_text view.
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.equals(((TextView) list.getChildAt(i).findViewById(R.id.feed_text)).getText().toString()))
                return list.getChildAt(i);
        return null;
    }

    /** The card with that text, scrolling down to it once the list has items; null if none. */
    public static View scrollTo(RecyclerView list, String text) throws InterruptedException {
        // Waits for the first items, since the loop below is bounded by the item count.
        Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20);
        for (int p = 0; card(list, text) == null && p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            // Zero seconds still runs one 50 ms looper step, which lets the scroll lay out new
            // cards before the next check.
            Host.idleUntil(() -> false, 0);
        }
        return card(list, text);
    }

    @Test
    public void feedPagesPlaysGifAndTogglesLike() throws Exception {
        VkState s = StubServer.state();
        List<VkState.Post> added = new ArrayList<>();
        // The state is changed under its own monitor, as the cleanup in the finally block also is.
        synchronized (s) {
            s.media.put("doc-2_9", new JsonParser().parse("{type:'doc',doc:{id:9,owner_id:-2,title:'a.gif',ext:'gif',"
                    + "preview:{video:{src:'https://api.vk.com/docs/a.mp4'}}}}").getAsJsonObject());
            // Twenty-two posts are added; later the test expects more than 22 items once the next
            // page has loaded. Only the first two carry the gif document.
            for (int i = 0; i < 22; i++) {
                VkState.Post p = new VkState.Post();
                p.owner_id = p.from_id = -2;
                p.text = "Новость " + i;
                if (i < 2) p.attachments.add("doc-2_9");
                added.add(s.addPost(p));
                // Post i is dated (i + 1) minutes before now. For example, post 0 is 60 s old and
                // post 21 is 1320 s old, so post 0 is the newest.
                p.date = s.now() - 60 - i * 60;
            }
        }
        try {
            MainActivity main = Host.signedIn(null);
            assertEquals("Новости", main.getTitle().toString());
            RecyclerView list = main.findViewById(R.id.recycler);
            assertTrue(Host.idleUntil(() -> card(list, "Новость 0") != null, 20));
            // the newest two cards have a gif: the one VisibilityCalculator picks plays once scrolling stops
            list.smoothScrollBy(0, 5);
            assertTrue(Host.idleUntil(() -> GifHelper.getCurrentPlayerView() != null
                    && GifHelper.getCurrentPlayerView().getVisibility() == View.VISIBLE, 10));
            // The player view's tag holds the mp4 address from the document's preview.
            assertEquals("https://api.vk.com/docs/a.mp4", GifHelper.getCurrentPlayerView().getTag());

            // the next page (next_from) loads at the end of the list
            assertTrue(Host.idleUntil(() -> {
                // Every check scrolls to the last item again, and the wait ends once the count
                // passes the 22 added posts.
                list.scrollToPosition(list.getAdapter().getItemCount() - 1);
                return list.getAdapter().getItemCount() > 22;
            }, 20));
            View card = scrollTo(list, "Белые ночи");
            TextView likes = card.findViewById(R.id.feed_like_count);
            assertEquals("1", likes.getText().toString());
            card.findViewById(R.id.feed_like_layout).performClick();
            // The count changes on the click itself. The server's like list only catches up later,
            // hence the waits below.
            assertEquals("2", likes.getText().toString());
            // The card's post in the server state must gain user 100's like, and lose it again
            // after the second click.
            assertTrue(Host.idleUntil(() -> s.post(101, 1).likes.contains(100), 10));
            card.findViewById(R.id.feed_like_layout).performClick();
            assertEquals("1", likes.getText().toString());
            assertTrue(Host.idleUntil(() -> !s.post(101, 1).likes.contains(100), 10));
        } finally {
            synchronized (s) {
                s.posts.removeAll(added);
                s.media.remove("doc-2_9");
            }
        }
    }

    @Test
    public void shareCounterOfARepostOpensTheRepostedAuthor() throws Exception {
        VkState s = StubServer.state();
        VkState.Post repost = new VkState.Post();
        synchronized (s) {
            repost.owner_id = repost.from_id = 101;
            repost.text = "Приходите на встречу";
            // The repost copies the post owned by -1, which is the owner the group page is
            // expected to open with.
            repost.copy = s.post(-1, 1);
            s.addPost(repost);
        }
        try {
            RecyclerView list = Host.signedIn(null).findViewById(R.id.recycler);
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
            scrollTo(list, "Белые ночи").findViewById(R.id.feed_repost_layout).performClick(); // not a repost
            // The share counter of a plain post starts nothing.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            scrollTo(list, "Приходите на встречу").findViewById(R.id.feed_repost_layout).performClick();
            Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Class name and ownerId are joined into one string, so a mismatch shows both.
            assertEquals(GroupPageActivity.class.getName() + " -1", page.getComponent().getClassName() + " " + page.getStringExtra("ownerId"));
        } finally {
            synchronized (s) {
                s.posts.remove(repost);
            }
        }
    }

    @Test
    public void parsingKeepsPostsOlderThanEndTimeWithOwnersRepostsAndGifs() throws Exception {
        VKResponse response = new VKResponse();
        response.json = new JSONObject("{response:{items:["
                + "{type:'post',source_id:-5,post_id:1,date:300,text:'seen'},"
                + "{type:'photo',source_id:7,date:250},"
                + "{type:'post',source_id:7,post_id:2,date:200,text:'mine',likes:{count:3,user_likes:1,can_like:0},"
                + "copy_history:[{from_id:-5,text:'orig',attachments:[{type:'doc',doc:{preview:{video:{src:'g.mp4'},photo:{sizes:[{url:'s',width:1},{url:'b',width:9}]}}}}]}]}],"
                + "profiles:[{id:7,first_name:'Ann',last_name:'Lee',photo_100:'p7'}],groups:[{id:5,name:'Club'}],next_from:'n2'}}");
        ArrayList<FeedCard> cards = new ArrayList<>();
        String[] next = new String[2];
        // The listener is called before getFeed returns; the assertions that follow rely on this.
        new ParseData(null, response).getFeed("300", new ParseData.GetNewsFeedListener() {
            @Override
            public void onError() {
            }

            @Override
            public void getFeedCard(ArrayList<FeedCard> feedCards, String endTime, String startFrom) {
                cards.addAll(feedCards);
                next[0] = endTime;
                next[1] = startFrom;
            }
        });
        // One card is left. The post dated 300 is not older than the end time "300", and the photo
        // item is not a post.
        assertEquals(1, cards.size());
        FeedCard c = cards.get(0);
        // Name and photo come from the profile of source 7, and the repost's name from group 5. Of
        // the preview sizes, "b" (width 9) is expected over "s" (width 1).
        assertEquals("Ann Lee|p7|7|2|3|1|Club|orig|g.mp4|b", String.join("|", c.getName(), c.getPhoto(), c.getOwnerId(),
                c.getPostId(), c.getLikes(), c.getUserLikes(), c.getNameRe(), c.getTextRe(), c.getGifMp4().get(0), c.getGifPreview().get(0)));
        // The end time passed on is the date of the last kept post, 200, and next_from is passed
        // on unchanged as the start for the next page.
        assertEquals("200", next[0]);
        assertEquals("n2", next[1]);
    }

    @Test
    public void gifsAutoplayOnlyWhenOnAndWifiIfAsked() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.DetailedState[] wifi = {NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.DetailedState.CONNECTED};
        StringBuilder got = new StringBuilder();
        // Eight cases in loop order: autoplay off and then on; within each, wifi-only off and then
        // on; within each, wifi disconnected and then connected.
        for (boolean on : new boolean[]{false, true})
            for (boolean wifiOnly : new boolean[]{false, true})
                for (NetworkInfo.DetailedState state : wifi) {
                    SettingsShared.setGifAutoPlay(on);
                    SettingsShared.setGifAutoPlayWiFi(wifiOnly);
                    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(state,
                            ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED));
                    got.append(GifHelper.getAutoPlayGif() ? 1 : 0);
                }
        // Off gives 0 in all four cases. On without wifi-only gives 1 twice. On with wifi-only
        // gives 0 without wifi and 1 with it.
        assertEquals("00001101", got.toString());
        // Restores autoplay on over any network, the state the last loop case did not leave.
        SettingsShared.setGifAutoPlay(true);
        SettingsShared.setGifAutoPlayWiFi(false);
    }
}
