/*
 * Registers a fake browser with Robolectric's package manager that answers both a plain http VIEW
 * intent and the Custom Tabs service action. Browser then opens the link as a tab in that package.
 * The tab's first menu item is fired through its PendingIntent, which must start
 * BrowserDialogActivity with the URL. That dialog intent is reused three times, one for each share
 * option: a message to user 106, a wall post with a link attachment, and a system chooser. Each
 * share that writes to the stub state is undone under its lock.
 */
package com.application.vfeed.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import com.application.vfeed.R;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.post.NewPostActivity;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.VkState;

/** An outside link opens in a Custom Tab whose share item shares it to the wall, a message or other apps. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * An outside link, so the app treats it as web content.
     */
    static final String URL = "https://example.com/article";

    @BeforeClass
    public static void server() throws Exception {
        Host.startServer();
    }

    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The share dialog's option, in a new BrowserDialogActivity started as the receiver starts it. */
    static BrowserDialogActivity share(Intent dialog, int option) {
        BrowserDialogActivity activity = Robolectric.buildActivity(BrowserDialogActivity.class, dialog).setup().get();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return activity;
    }

    @Test
    public void linkOpensInCustomTabAndIsSharedToWallMessageAndApps() throws Exception {
        // the device has a browser with Custom Tabs
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "org.browser";
        service.serviceInfo.name = "org.browser.Tabs";
        // The Custom Tabs service entry for the same package; both entries are needed for the tab
        // to target org.browser.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.browser"), service);

        MainActivity main = Host.signedIn(null);
        while (next() != null) ;
        new Browser(main, URL);
        Intent tab = next();
        // The tab must be addressed to the browser package and carry the link as its data.
        assertEquals("org.browser " + URL, tab.getPackage() + " " + tab.getDataString());
        ArrayList<Bundle> menu = tab.getParcelableArrayListExtra("android.support.customtabs.extra.MENU_ITEMS");
        assertEquals("Поделиться", menu.get(0).getString("android.support.customtabs.customaction.MENU_ITEM_TITLE"));
        ((PendingIntent) menu.get(0).getParcelable("android.support.customtabs.customaction.PENDING_INTENT")).send();
        // An always-false condition with 0 seconds only idles, which lets the PendingIntent's work
        // run before the queue is read.
        Host.idleUntil(() -> false, 0);
        Intent dialog = next();
        assertEquals(BrowserDialogActivity.class.getName() + " " + URL, dialog.getComponent().getClassName() + " " + dialog.getStringExtra("url"));

        VkState s = StubServer.state();
        // The option with id one_day shares to a message: it starts a user picker for a result.
        BrowserDialogActivity message = share(dialog, R.id.one_day);
        Intent pick = shadowOf(message).getNextStartedActivityForResult().intent;
        // -1 is RESULT_OK; the picked user is 106.
        shadowOf(message).receiveResult(pick, -1, new Intent().putExtra("userId", "106"));
        assertTrue(Host.idleUntil(message::isFinishing, 10));
        assertEquals(main.getString(R.string.sent), ShadowToast.getTextOfLatestToast());
        synchronized (s) { // the state goes back as it was for the other tests
            // The message sent must hold the URL; it is then removed so other tests see the old
            // conversation.
            assertEquals(URL, s.conversation(100, 106).get(0).text);
            s.messages.remove(s.conversation(100, 106).get(0));
        }

        // The option with id one_hour opens NewPostActivity with the link.
        share(dialog, R.id.one_hour);
        NewPostActivity post = Robolectric.buildActivity(NewPostActivity.class, next()).setup().get();
        ((EditText) post.findViewById(R.id.new_post_text)).setText("Интересно");
        post.findViewById(R.id.new_post_send).performClick();
        assertTrue(Host.idleUntil(post::isFinishing, 10));
        synchronized (s) {
            VkState.Post wall = s.posts.get(s.posts.size() - 1);
            // The new last post must be on user 100's wall, with the typed text and the URL as a
            // link attachment.
            assertEquals("100 Интересно " + URL, wall.owner_id + " " + wall.text + " "
                    + s.attachments(wall.attachments).get(0).getAsJsonObject().getAsJsonObject("link").get("url").getAsString());
            s.posts.remove(wall);
        }

        // The option with id one_week hands the URL to other apps through a chooser.
        share(dialog, R.id.one_week);
        Intent chooser = next();
        // The chooser wraps the real share intent in EXTRA_INTENT, and the URL is its EXTRA_TEXT.
        assertEquals(URL, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }
}
