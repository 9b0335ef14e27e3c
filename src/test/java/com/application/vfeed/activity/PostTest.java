/*
 * Two tests, each starting from a feed card. The first opens a post and checks its likers line. It
 * then sends two comments and drives the long-press menu on them: copy link, copy text, reply,
 * likes list and delete. The second opens a community from the feed and covers its suggested
 * posts: a delete that fails because admin rights were removed, a delete that succeeds, and a
 * publish through NewPostActivity. Both tests change the shared stub state under its lock, and
 * each puts back what it removed, so the server is left as the other tests expect.
 */
package com.application.vfeed.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.application.vfeed.R;
import com.application.vfeed.host.Host;
import com.application.vfeed.post.NewPostActivity;
import com.application.vfeed.section.likelist.ActivityLikeList;
import com.application.vfeed.section.newsFeed.NewsFeedTest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.VkState;

/** A post with its comments, and a community's suggested posts, opened from the feed. */
@RunWith(RobolectricTestRunner.class)
public class PostTest {

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    /**
     * Pops the next started activity; returns null when none is queued.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Signs in and taps the view of the feed card with that text. */
    static Intent tapInFeed(String text, int view) throws Exception {
        // Signs in and finds the feed list of the resulting MainActivity.
        RecyclerView feed = Host.signedIn(null).findViewById(R.id.recycler);
        View card = NewsFeedTest.scrollTo(feed, text);
        (view == 0 ? card : card.findViewById(view)).performClick();
        // Returns the intent the tap started, for the caller to build the next activity from.
        return next();
    }

    static View longTap(RecyclerView comments, int i) {
        comments.getChildAt(i).performLongClick();
        // A long press opens a dialog; its root view R.id.main is returned so the caller can click
        // one option in it.
        return ShadowDialog.getLatestDialog().findViewById(R.id.main);
    }

    @Test
    public void postShowsLikersAndCommentsWithTheirLongTapMenu() throws Exception {
        PostActivity post = Robolectric.buildActivity(PostActivity.class, tapInFeed("Первый пост на стене", 0)).setup().get();
        // The likers line comes from the server, so the test polls for up to 20 seconds.
        assertTrue(Host.idleUntil(() -> Host.describe(post).contains("Понравилось Мария, Алексей."), 20));

        RecyclerView comments = post.findViewById(R.id.recycler);
        EditText text = post.findViewById(R.id.post_comment_text);
        text.setText("Отличный пост");
        post.findViewById(R.id.post_comment_send).performClick();
        assertTrue(Host.idleUntil(() -> comments.getChildCount() == 1, 10));

        longTap(comments, 0).findViewById(R.id.copy_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) post.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.matches("https://vk.com/wall100_1\\?reply=\\d+"));
        // Keeps what follows the last "=", so "...?reply=7" gives "7".
        String commentId = link.replaceAll(".*=", "");
        longTap(comments, 0).findViewById(R.id.copy_text).performClick();
        assertEquals("Отличный пост", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Мария likes the comment: after the next load the menu opens its likes
        VkState s = StubServer.state();
        // Locks the shared state while changing it.
        synchronized (s) {
            s.likers("comment", 100, Integer.parseInt(commentId), false).add(101);
        }
        longTap(comments, 0).findViewById(R.id.response).performClick();
        // The reply option starts the input with the author's first name and a comma.
        assertEquals("Иван, ", text.getText().toString());
        text.setText("Иван, спасибо");
        post.findViewById(R.id.post_comment_send).performClick();
        // Sending the second comment reloads the list, and that reload brings in the like added
        // above.
        assertTrue(Host.idleUntil(() -> comments.getChildCount() == 2, 10));
        // Index 0 is still the first comment, whose menu now has a likes entry.
        longTap(comments, 0).findViewById(R.id.likes_list).performClick();
        Intent likes = next();
        assertEquals(ActivityLikeList.class.getName(), likes.getComponent().getClassName());
        // The likes screen gets the comment id as "itemId" and "comment" as "type".
        assertEquals(commentId + " comment", likes.getStringExtra("itemId") + " " + likes.getStringExtra("type"));

        // Deletes index 1 before index 0, so the second position still exists when it is tapped.
        longTap(comments, 1).findViewById(R.id.delete).performClick();
        longTap(comments, 0).findViewById(R.id.delete).performClick();
        assertTrue(Host.idleUntil(() -> comments.getChildCount() == 0, 10));
    }

    @Test
    public void communitySuggestsAreDeletedAndPublished() throws Exception {
        Activity group = Robolectric.buildActivity(GroupPageActivity.class,
                tapInFeed("Встреча клуба в пятницу", R.id.feed_name)).setup().get();
        View suggests = group.findViewById(R.id.user_page_suggests);
        // The suggests row becomes visible only once the page data has loaded.
        assertTrue(Host.idleUntil(() -> suggests.getVisibility() == View.VISIBLE, 20));
        suggests.performClick();
        Intent open = next();
        VkState s = StubServer.state();
        // This first list instance is the one that will see its delete fail.
        RecyclerView failing = Robolectric.buildActivity(SuggestsListActivity.class, open).setup().get().findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> failing.getAdapter().getItemCount() == 2, 20));
        synchronized (s) { // no longer an admin: the delete fails, its dialog goes and the list shows what the server has
            // Removing user 100 from group 1's admins makes the next delete fail on the server.
            s.groups.get(1).admins.remove(100);
        }
        NewsFeedTest.scrollTo(failing, "Фото с прошлой встречи").findViewById(R.id.feed_suggests_delete).performClick();
        // The check passes only once the progress dialog is gone and the reloaded list has no
        // items.
        assertTrue(Host.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && failing.getAdapter().getItemCount() == 0, 10));
        synchronized (s) {
            s.groups.get(1).admins.add(100);
        }
        // Admin rights are back, so a new list built from the same intent shows both suggestions
        // again.
        SuggestsListActivity list = Robolectric.buildActivity(SuggestsListActivity.class, open).setup().get();
        RecyclerView cards = list.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> cards.getAdapter().getItemCount() == 2, 20));

        // Keeps both posts of owner -1 so the finally-style block at the end can restore them.
        VkState.Post deleted = s.post(-1, 3), published = s.post(-1, 2);
        // The date is saved because publishing changes it.
        long date = published.date;
        NewsFeedTest.scrollTo(cards, "Фото с прошлой встречи").findViewById(R.id.feed_suggests_delete).performClick();
        // The delete has to remove post 3 on the server and its card in the list.
        assertTrue(Host.idleUntil(() -> s.post(-1, 3) == null && cards.getAdapter().getItemCount() == 1, 10));

        NewsFeedTest.scrollTo(cards, "Предлагаю обсудить Java 17").findViewById(R.id.feed_suggests_publish).performClick();
        // Publish starts NewPostActivity for a result, so the intent comes from the for-result
        // queue.
        Intent publish = shadowOf(list).getNextStartedActivityForResult().intent;
        NewPostActivity newPost = Robolectric.buildActivity(NewPostActivity.class, publish).setup().get();
        EditText text = newPost.findViewById(R.id.new_post_text);
        assertEquals("Предлагаю обсудить Java 17", text.getText().toString());
        text.setText("Обсуждаем Java 17 в пятницу");
        newPost.findViewById(R.id.new_post_send).performClick();
        assertTrue(Host.idleUntil(newPost::isFinishing, 10));
        // A finished send reports result code 999.
        assertEquals(999, shadowOf(newPost).getResultCode());
        // Post 2 changes in place from "suggest" to "post", with the edited text.
        assertEquals("post Обсуждаем Java 17 в пятницу", s.post(-1, 2).post_type + " " + s.post(-1, 2).text);
        // Passing the 999 result back makes the suggestions list finish itself.
        shadowOf(list).receiveResult(publish, 999, null);
        assertTrue(list.isFinishing());
        // Puts back the deleted post and the published post's type, text and date.
        synchronized (s) { // the state goes back as it was for the other tests
            s.posts.add(deleted);
            published.post_type = "suggest";
            published.text = "Предлагаю обсудить Java 17";
            published.date = date;
        }
    }
}
