/*
 * Exercises the friends screens, the friend picker, user and group pages, subscribers and likes
 * lists in Robolectric against a local stub server, asserting the texts the user sees. Helpers
 * read started intents, flatten visible text, join tab titles, find a loaded pager tab by fragment
 * class and a laid-out row by text. api() calls the VK API as another seeded user to arrange
 * server state. Tests that change friends, requests or comment likes restore them in finally
 * blocks, so the rest of the class sees the seeded data. The h1200dp qualifier gives a tall
 * screen, so the lists lay out more rows as children.
 */
package com.application.vfeed.section.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.GroupPageActivity;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.activity.PostActivity;
import com.application.vfeed.activity.UserPageActivity;
import com.application.vfeed.browser.BrowserDialogActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.model.User;
import com.application.vfeed.section.likelist.ActivityLikeList;
import com.application.vfeed.section.likelist.FragmentLikes;
import com.application.vfeed.section.likelist.FragmentLikesFriends;
import com.application.vfeed.section.likelist.FragmentShare;
import com.application.vfeed.section.likelist.SetLikesAdapter;
import com.application.vfeed.share_controller.Search;
import com.application.vfeed.utils.ClickPost;
import com.application.vfeed.utils.ClickUser;
import com.application.vfeed.utils.EndOfWords;
import com.google.gson.Gson;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.VkState;

/** Friends, requests, the friend picker, profiles, subscribers and likes lists, from the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class FriendsTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once before any test, so all tests share one server.
        Host.startServer();
    }

    static Intent next() {
        // Returns null when no started intent is left to read.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Every shown text under the view, one a line. */
    static String shown(View view) {
        // Views not VISIBLE add nothing, along with everything under them, and empty TextViews add
        // no blank line.
        if (view == null || view.getVisibility() != View.VISIBLE) return "";
        // Buttons are TextViews too, so button labels show up in the text; the walk is depth-first
        // in child order.
        String out = view instanceof TextView && ((TextView) view).length() > 0 ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            out += shown(((ViewGroup) view).getChildAt(i));
        return out;
    }

    static String titles(Activity a) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        String out = "";
        // Every title, the last too, is followed by "|", so three tabs give "a|b|c|".
        for (int i = 0; i < tabs.getTabCount(); i++) out += tabs.getTabAt(i).getText() + "|";
        return out;
    }

    /** The view of the friends pager's tab of the given class, or of the given position in the likes pager. */
    static View tab(FragmentActivity a, Class<?> type, int position) throws InterruptedException {
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(position);
        // The friends section hosts its pager in a fragment in frame_layout whose child manager
        // holds the tabs; with no fragment there, the activity's own manager is searched.
        Fragment pager = a.getSupportFragmentManager().findFragmentById(R.id.frame_layout);
        List<Fragment> tabs = (pager == null ? a.getSupportFragmentManager() : pager.getChildFragmentManager()).getFragments();
        View[] found = new View[1];
        Host.idleUntil(() -> {
            for (Fragment f : tabs)
                // the requests and likes tabs only hide their progress bar (gone from the start): wait for the list or its empty text
                if (type.isInstance(f) && f.getView() != null && f.getView().findViewById(R.id.pb).getVisibility() != View.VISIBLE && !shown(f.getView()).isEmpty())
                    found[0] = f.getView();
            // After 20 with no ready tab, null is returned, and shown(null) then gives "".
            return found[0] != null;
        }, 20);
        return found[0];
    }

    static View row(View list, String text) {
        // Only rows laid out as children are searched; null comes back when none matches, so a
        // chained findViewById on it throws.
        RecyclerView recycler = list.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++)
            if (shown(recycler.getChildAt(i)).contains(text)) return recycler.getChildAt(i);
        return null;
    }

    /** A VK call as the given seeded user, for setting the stand-in up as other people would. */
    static String api(int user, String method, String... params) throws Exception {
        // The regex cuts the token out of the sign-in string: it drops everything up to
        // "access_token=" and everything from the next "&", so "…access_token=abc&x=1" gives
        // "abc".
        String url = "https://api.vk.com/method/" + method + "?v=5.92&access_token=" + StubServer.signIn(user).replaceAll(".*access_token=|&.*", "");
        // Params come as name, value pairs; only values are URL-encoded, and an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) url += "&" + params[i] + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole reply as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void friendsSectionShowsCountedTabsHeadersAndBothSearches() throws Exception {
        MainActivity main = Host.signedIn("Friends");
        // Waits until the fourth title has been filled in before comparing all four.
        assertTrue(Host.idleUntil(() -> titles(main).contains("ваша"), 20));
        assertEquals("3 друга|1 онлайн|2 заявки|1 ваша заявка|", titles(main));
        // The first tab shows the important block, then each letter header followed by the friends
        // under it.
        assertEquals("Важные\nМария Смирнова\nАлексей Кузнецов\nОльга Иванова\n"
                + "А\nАлексей Кузнецов\nМ\nМария Смирнова\nО\nОльга Иванова\n", shown(tab(main, FragmentFriends.class, 0)));

        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ольга", false);
        ((SearchView) search.getActionView()).setQuery("ива", false); // typed on before the first search's reply
        View all = tab(main, FragmentFriends.class, 0);
        String found = "Ольга Иванова\nГлобальный поиск\nИван Петров\nОльга Иванова\n";
        assertTrue(Host.idleUntil(() -> shown(all).contains("Глобальный"), 10));
        // The idle must time out: any moment within 2 where the text differs from the second
        // query's result ends the wait and fails.
        assertFalse(Host.idleUntil(() -> !shown(all).equals(found), 2)); // the older query's reply never lands in it
        search.collapseActionView(); // the bar's back arrow: the whole list returns
        assertTrue(Host.idleUntil(() -> shown(all).startsWith("Важные\nМария"), 20));
        // Collapsing the search also clears its query.
        assertEquals("", ((SearchView) search.getActionView()).getQuery().toString());
        // the online tab shows its own friends.getOnline answer or the list the first tab publishes (with its headers)
        assertTrue(shown(tab(main, FragmentFriendsOnline.class, 1)).matches("(М\n)?Мария Смирнова\n"));
    }

    @Test
    public void requestsAreAcceptedHiddenAndCancelledOnTheServer() throws Exception {
        VkState s = StubServer.state();
        // A null state means there is nothing to snapshot or restore.
        Set<String> friends = s == null ? null : new HashSet<>(s.friends);
        // The Gson round trip copies the request objects, so later edits to the live list leave
        // the snapshot as it was.
        VkState.Req[] requests = s == null ? null : new Gson().fromJson(new Gson().toJson(s.requests), VkState.Req[].class);
        try {
            MainActivity main = Host.signedIn("Friends");
            View in = tab(main, FragmentFriendsRequests.class, 2);
            assertEquals("Дмитрий Соколов\nПривет! Давай дружить\nКазань\nДобавить\nСкрыть\nСергей Волков\nДобавить\nСкрыть\n", shown(in));
            // Counting from the current total keeps toasts shown earlier out of the check.
            int toasts = ShadowToast.shownToastCount();
            row(in, "Дмитрий").findViewById(R.id.accept_button).performClick();
            row(in, "Дмитрий").findViewById(R.id.accept_button).performClick(); // a double tap: both replies come back
            assertTrue(Host.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2, 10));
            // Only the accepted row is gone; the other request keeps its buttons.
            assertEquals("Сергей Волков\nДобавить\nСкрыть\n", shown(in));
            row(in, "Сергей").findViewById(R.id.cancel_button).performClick();
            assertTrue(Host.idleUntil(() -> !shown(in).contains("Сергей"), 10));
            View out = tab(main, FragmwntFriendsMyRequests.class, 3);
            // On the sent-requests tab, tapping accept_button is expected to remove the row.
            row(out, "Анна Попова").findViewById(R.id.accept_button).performClick();
            assertTrue(Host.idleUntil(() -> !shown(out).contains("Анна"), 10));

            // A fresh sign-in reloads the counts from the server, showing the changes were stored
            // there: one accepted request takes friends from 3 to 4, and both request lists end
            // empty.
            MainActivity again = Host.signedIn("Friends");
            assertTrue(Host.idleUntil(() -> titles(again).startsWith("4"), 20));
            assertEquals("4 друга|2 онлайн|0 заявок|0 ваших заявок|", titles(again));
            assertEquals("Список пуст\n", shown(tab(again, FragmentFriendsRequests.class, 2)));
        } finally {
            if (s != null) {
                s.friends.clear();
                s.friends.addAll(friends);
                s.requests.clear();
                s.requests.addAll(Arrays.asList(requests));
            }
        }
    }

    @Test
    public void anotherUsersFriendsOpenFromTheirProfileWithTheMutualTab() throws Exception {
        new ClickUser(Host.signedIn(null), "102");
        // ClickUser started the profile for id 102; next() reads that intent.
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class, next()).setup().get();
        page.findViewById(R.id.user_page_third).performClick();
        ActivityFriendsAttach friends = Robolectric.buildActivity(ActivityFriendsAttach.class, next()).setup().get();
        assertTrue(Host.idleUntil(() -> titles(friends).contains("общ"), 20));
        // For another user the third tab counts mutual friends, and the FragmentFriendsRequests
        // tab at position 2 is what lists them.
        assertEquals("3 друга|3 онлайн|1 общий|", titles(friends));
        assertTrue(shown(tab(friends, FragmentFriends.class, 0)).endsWith("Д\nДмитрий Соколов\nИ\nИван Петров\nМ\nМария Смирнова\n"));
        assertEquals("Мария Смирнова\n", shown(tab(friends, FragmentFriendsRequests.class, 2)));
    }

    @Test
    public void pickerFromTheShareDialogReturnsTheTappedFriend() throws Exception {
        Host.signedIn(null);
        BrowserDialogActivity browser = Robolectric.buildActivity(BrowserDialogActivity.class,
                new Intent().putExtra("url", "https://example.com")).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.one_day).performClick();
        // The share dialog's one_day button starts the picker for a result, and the picker is
        // built from that recorded intent.
        ActivityFriendsAttach picker = Robolectric.buildActivity(ActivityFriendsAttach.class,
                shadowOf(browser).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(Host.idleUntil(() -> titles(picker).contains("онлайн"), 20));
        // Only two tabs here, with no request tabs.
        assertEquals("3 друга|1 онлайн|", titles(picker));
        row(tab(picker, FragmentFriends.class, 0), "Ольга").findViewById(R.id.main_layout).performClick();
        // The tap must set the result code, the chosen user's id and a mention-formatted name,
        // then finish the picker.
        assertEquals(1223, shadowOf(picker).getResultCode());
        assertEquals("103", shadowOf(picker).getResultIntent().getStringExtra("userId"));
        assertEquals("[id103|Ольга Иванова] ", shadowOf(picker).getResultIntent().getStringExtra("user"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void profilesShowUsersSubscribersAndCommunities() throws Exception {
        MainActivity main = Host.signedIn(null);
        TextView name = main.findViewById(R.id.name);
        assertTrue(Host.idleUntil(() -> name.length() > 0, 20));
        name.performClick();
        UserPageActivity page = Robolectric.buildActivity(UserPageActivity.class, next()).setup().get();
        assertTrue(Host.idleUntil(() -> shown(page.findViewById(R.id.user_page_info)).length() > 0, 10));
        // The name view's parent holds the header block: name, online state, city and counts.
        assertEquals("Иван Петров\nonline\nМосква\n3 друга · 3 подписчика\n", shown((View) page.findViewById(R.id.user_page_name).getParent()));
        page.findViewById(R.id.user_page_subscribers).performClick();
        // Pausing right after resume puts the screen in the background before the first page
        // arrives; the adapter must still fill, and rows must lay out once resumed.
        ActivityController<ActivitySubscribers> subscribers = Robolectric.buildActivity(ActivitySubscribers.class, next())
                .create().start().postCreate(null).resume().pause(); // left before the first page comes
        RecyclerView list = subscribers.get().findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> list.getAdapter().getItemCount() == 3, 10));
        subscribers.resume().visible();
        assertTrue(Host.idleUntil(() -> list.getChildCount() == 3, 10));
        assertEquals("Анна Попова\nСергей Волков\nДмитрий Соколов\n", shown(list));

        // A negative id makes ClickUser start a group page rather than a user page.
        new ClickUser(main, "-1");
        Intent group = next();
        assertEquals(GroupPageActivity.class.getName(), group.getComponent().getClassName());
        Activity club = Robolectric.buildActivity(GroupPageActivity.class, group).setup().get();
        assertTrue(Host.idleUntil(() -> shown(club.findViewById(R.id.user_page_info)).length() > 0, 10));
        assertEquals("Встречи по пятницам\n3 участника\n", shown(club.findViewById(R.id.user_page_info)));
    }

    @Test
    public void likesListsOpenFromAPostsLikesRowAndACommentsLikes() throws Exception {
        MainActivity main = Host.signedIn(null);
        new ClickPost(main, "100", "1", null);
        PostActivity post = Robolectric.buildActivity(PostActivity.class, next()).setup().get();
        assertTrue(Host.idleUntil(() -> shown(post.findViewById(R.id.post_likes)).length() > 0, 20));
        post.findViewById(R.id.post_likes).performClick();
        ActivityLikeList likes = Robolectric.buildActivity(ActivityLikeList.class, next()).setup().get();
        assertEquals("Понравилось|Друзья|Поделились|", titles(likes));
        assertEquals("Мария Смирнова\nАлексей Кузнецов\n", shown(tab(likes, FragmentLikes.class, 0)));
        assertEquals("Мария Смирнова\n", shown(tab(likes, FragmentShare.class, 2)));

        // Stripping every non-digit from the JSON reply leaves the new comment's id.
        String id = api(102, "wall.createComment", "owner_id", "101", "post_id", "1", "message", "Красиво").replaceAll("\\D", "");
        try {
            // Two other users like the comment, so the dialog should count two.
            api(103, "likes.add", "type", "comment", "owner_id", "101", "item_id", id);
            api(104, "likes.add", "type", "comment", "owner_id", "101", "item_id", id);
            new ClickPost(main, "101", "1", null);
            PostActivity other = Robolectric.buildActivity(PostActivity.class, next()).setup().get();
            RecyclerView comments = other.findViewById(R.id.recycler);
            assertTrue(Host.idleUntil(() -> comments.getChildCount() > 0, 20));
            // A long press opens a dialog whose likes line leads to the comment's likes list.
            comments.getChildAt(0).performLongClick();
            TextView likesLine = ShadowDialog.getLatestDialog().findViewById(R.id.likes_list);
            assertEquals("Оценили 2 пользователя", likesLine.getText().toString());
            likesLine.performClick();
            ActivityLikeList commentLikes = Robolectric.buildActivity(ActivityLikeList.class, next()).setup().get();
            // A comment's likes list has no shares tab, unlike the post's.
            assertEquals("Понравилось|Друзья|", titles(commentLikes));
            assertEquals("Ольга Иванова\nДмитрий Соколов\n", shown(tab(commentLikes, FragmentLikes.class, 0)));
            assertEquals("Ольга Иванова\n", shown(tab(commentLikes, FragmentLikesFriends.class, 1)));
        } finally {
            // Undoes both likes and then the comment whatever the outcome, keeping the wall as
            // seeded.
            api(103, "likes.delete", "type", "comment", "owner_id", "101", "item_id", id);
            api(104, "likes.delete", "type", "comment", "owner_id", "101", "item_id", id);
            api(102, "wall.deleteComment", "owner_id", "101", "comment_id", id);
        }
    }

    @Test
    public void likesListRequestRowsGoByTheirUser() throws Exception {
        MainActivity main = Host.signedIn(null);
        // Attached to the content view so the adapter fills a recycler that is part of a laid-out
        // window.
        View v = LayoutInflater.from(main).inflate(R.layout.fragment_friend_list, null);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(v);
        ArrayList<User> users = new ArrayList<>();
        for (String n : new String[]{"101 Мария Смирнова", "102 Алексей Кузнецов"}) { // friends already: friends.add changes nothing
            User u = new User();
            u.setId(n.split(" ")[0]);
            u.setFirstName(n.split(" ")[1]);
            u.setLastName(n.split(" ")[2]);
            users.add(u);
        }
        // Built straight on the inflated view with two users; request rows with accept buttons are
        // expected.
        new SetLikesAdapter(main, v, false, true, users);
        assertTrue(Host.idleUntil(() -> row(v, "Алексей") != null, 10));
        int toasts = ShadowToast.shownToastCount();
        row(v, "Мария").findViewById(R.id.accept_button).performClick();
        row(v, "Мария").findViewById(R.id.accept_button).performClick(); // a double tap: both replies come back
        assertTrue(Host.idleUntil(() -> ShadowToast.shownToastCount() == toasts + 2, 10));
        // Only the tapped user's row goes, even after two taps, showing rows are matched by user
        // and not by position.
        assertEquals("Алексей Кузнецов\nДобавить\nСкрыть\n", shown(v));
    }

    @Test
    public void pluralFormsAndLocalSearchRules() {
        // 11 takes the many form and 21 the one form, and a String count gives the same result as
        // a number.
        EndOfWords friends = new EndOfWords("друг", "друга", "друзей", "друзей");
        assertEquals("1 друг|3 друга|5 друзей|11 друзей|21 друг|0 друзей", friends.setEndOfWords(1) + "|" + friends.setEndOfWords(3)
                + "|" + friends.setEndOfWords(5) + "|" + friends.setEndOfWords(11) + "|" + friends.setEndOfWords("21") + "|" + friends.setEndOfWords(0));
        ArrayList<User> users = new ArrayList<>();
        for (String n : new String[]{"Ольга Иванова", "Иван Петров"}) {
            User u = new User();
            u.setFirstName(n.split(" ")[0]);
            u.setLastName(n.split(" ")[1]);
            users.add(u);
        }
        // Search ignores case over first and last names: "ВАН" matches one user's first name and
        // the other's last name.
        assertEquals(2, new Search().search(false, users, "ВАН").size());
        assertEquals(0, new Search().search(true, users, "ван").size());
        // Words given in last-then-first order still match the user.
        assertEquals("Иван", new Search().search(false, users, "петров иван").get(0).getFirstName());
    }
}
