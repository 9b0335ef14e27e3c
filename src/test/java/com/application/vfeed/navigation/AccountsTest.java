/*
 * Drives the accounts screen end to end under Robolectric against the server started once for the
 * class. A signed-in main screen opens the accounts screen from its drawer header. A second
 * account is added by feeding the OAuth page's redirect back into its WebViewClient. The list is
 * then checked, switched to the first account, pruned, and finally left through "+" without
 * signing in. Each step reuses the screens and tokens of the step before, so the order of the
 * single test matters. nextStarted pops the application's record of started activity intents, and
 * the drain loops empty it so that the next intent read is the one the click just produced.
 */
package com.application.vfeed.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.utils.AccessToken;
import com.application.vfeed.utils.SharedHelper;
import com.vk.sdk.VKAccessToken;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The accounts section (drawer header "Аккаунты"): add through the OAuth page, switch, remove, cancel. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Runs once before the test, so that Host.signedIn and the OAuth page have a server to reach.
     */
    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    private static Intent nextStarted() {
        // Returns and removes the oldest recorded intent, or null once the record is empty; the
        // bare while loops rely on that null to stop.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static MainActivity openAccounts(MainActivity main) throws Exception {
        while (nextStarted() != null) ;
        // Earlier intents are drained first, so the intent read next is the one this tap starts:
        // another MainActivity whose fragment extra names the accounts section.
        main.getHeaderMenu().findViewById(R.id.ic_sidebar_accounts_view).performClick();
        Intent intent = nextStarted();
        assertEquals("change_account_fragment", intent.getStringExtra("fragment"));
        // setup runs the activity through resume, so the returned screen has already begun loading
        // its list.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The account list's row of the user, as the list shows it. */
    private static View row(ListView list, String userId) {
        // Builds a fresh row view from the adapter instead of reading the ListView's children, so
        // a row can be found even when the list has not laid it out. Each adapter item is a map
        // whose userId value is compared with the given id, and null is returned when none
        // matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (userId.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("userId")))
                return list.getAdapter().getView(i, null, list);
        return null;
    }

    /** Taps "+": the OAuth page it shows. */
    private static WebView addAccount(MainActivity accounts) {
        // The menu item is clicked through the shadow by its id. The page opens inside a dialog,
        // and Host.find searches that dialog's view tree for the WebView.
        shadowOf(accounts).clickMenuItem(100021);
        return Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
    }

    private static String redirect(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With redirects turned off, reading the header sends the request and returns the server's
        // own Location value, the URL the page would load next, instead of the page at the end of
        // the chain.
        c.setInstanceFollowRedirects(false);
        try {
            return c.getHeaderField("Location");
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void addSwitchRemoveAndCancel() throws Exception {
        // The first account's token is kept so the switch back can be checked against it exactly.
        MainActivity main = Host.signedIn(null);
        String firstToken = VKAccessToken.currentToken().accessToken;
        MainActivity accounts = openAccounts(main);
        ListView list = accounts.findViewById(R.id.listview);
        // The list fills asynchronously, so the test idles until the adapter holds only the
        // signed-in account.
        assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 20));

        // "+": the OAuth page signs in as another seeded user, and the app opens on that account.
        WebView page = addAccount(accounts);
        // A condition that is never true makes the call idle for its whole limit, and its result
        // is ignored.
        Host.idleUntil(() -> false, 4); // the user reads the page a while
        while (nextStarted() != null) ;
        // Intents started while the page was open are discarded. Then user_id=101 is appended to
        // the page's last URL, so the redirect carries the sign-in of user 101.
        String back = redirect(shadowOf(page).getLastLoadedUrl() + "&user_id=101");
        // Handing the redirect URL to the page's client is what completes the sign-in.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back);
        // The same redirect seen again (the other overload, a repeated load) keeps the new account.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back);
        // The current user is still 101 after the repeated call, so handling the same redirect
        // twice neither undoes nor repeats the account switch.
        assertEquals("101", VKAccessToken.currentToken().userId);
        // The next started intent is the app reopened on the new account, and its header name
        // comes from the server's data for user 101.
        MainActivity second = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        TextView name = second.findViewById(R.id.name);
        assertTrue(Host.idleUntil(() -> "Мария Смирнова".contentEquals(name.getText()), 20));

        // Both accounts listed, the current one marked; tapping the other switches back to it.
        MainActivity accounts2 = openAccounts(second);
        ListView list2 = accounts2.findViewById(R.id.listview);
        assertTrue(Host.idleUntil(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 2, 20));
        // Row 100 is the other account: it shows its name and a visible remove control. Row 101 is
        // current and carries the blue marker.
        assertEquals("Иван Петров", ((TextView) row(list2, "100").findViewById(R.id.text_comment)).getText().toString());
        assertEquals(View.VISIBLE, row(list2, "100").findViewById(R.id.user_remove).getVisibility());
        assertEquals(View.VISIBLE, row(list2, "101").findViewById(R.id.blue_circle).getVisibility());
        // Cached dialogs, sent-message preferences and the server's device list are prepared
        // before the switch. This lets the test see the switch clear the first two and register a
        // device for user 100.
        SharedHelper.set("parcel_dialogs", "cached");
        SharedHelper.set("pref_sent_messages", "{}");
        StubServer.state().devices.clear();
        // The tap switches synchronously: the token, the stored ownerId and the header name change
        // before the next line runs.
        row(list2, "100").performClick();
        assertEquals(firstToken, VKAccessToken.currentToken().accessToken);
        assertEquals("100", SharedHelper.getString("ownerId", ""));
        assertEquals("Иван Петров", ((TextView) accounts2.findViewById(R.id.name)).getText().toString());
        // The clean-up and the device registration finish later, so the test polls for them
        // instead of asserting at once.
        assertTrue(Host.idleUntil(() -> SharedHelper.getString("parcel_dialogs", null) == null
                && SharedHelper.getString("pref_sent_messages", null) == null
                && StubServer.state().devices.toString().contains("\"user\":100"), 10));

        // ✕ on the other account, confirmed.
        row(list2, "101").findViewById(R.id.user_remove).performClick();
        // Confirming the alert removes the stored token for 101 and leaves one row in the adapter.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok_alert).performClick();
        assertNull(AccessToken.tokenFromUserId("101"));
        assertEquals(1, list2.getAdapter().getCount());

        // "+" left without signing in: the previous account is current again.
        addAccount(accounts2);
        // Opening the OAuth page clears the current token before any sign-in. Dismissing the
        // dialog without signing in restores the first account's token after a short wait.
        assertNull(VKAccessToken.currentToken());
        ShadowDialog.getLatestDialog().dismiss();
        assertTrue(Host.idleUntil(() -> VKAccessToken.currentToken() != null, 5));
        assertEquals(firstToken, VKAccessToken.currentToken().accessToken);
    }
}
