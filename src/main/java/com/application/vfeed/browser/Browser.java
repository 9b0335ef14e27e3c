/*
 * Opens a web link. The constructor drops anything that is not an http or https address and lets
 * VkUrl.open try it first. A Chrome Custom Tab is shown only when that callback reports the link
 * unhandled. The tab's toolbar color follows night mode, and it gets a share menu item whose
 * broadcast reaches ChromeTabActionBroadcastReceiver. That receiver reads the link back from
 * SharedHelper under the key "url".
 */
package com.application.vfeed.browser;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import com.application.vfeed.R;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.SharedHelper;
import com.application.vfeed.utils.VkUrl;

public class Browser {

    private Activity activity;

    public Browser(Activity activity, String url) {
        this.activity = activity;
        if (!validateUrl(url)) return;
        // Always true at this point, because validateUrl has already rejected null.
        if (url != null) {
            VkUrl.open(url, handled -> {
                if (!handled) {
                    openCustomChromeTab(url);
                }
            });
        }
    }



    private void openCustomChromeTab(String url) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();

        if (DisplayMetrics.isNightMode()) {
            intentBuilder.setToolbarColor(ContextCompat.getColor(activity, R.color.gray));
        } else {
            intentBuilder.setToolbarColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        }

        // The broadcast intent carries no extras. The receiver instead reads whatever value was
        // last stored under "url", so opening a newer link changes what an older tab would share.
        Intent actionIntent = new Intent(DisplayMetrics.getContext(), ChromeTabActionBroadcastReceiver.class);
        SharedHelper.set("url", url);
        // Request code 0 with flags 0 means an existing matching PendingIntent is reused rather
        // than recreated.
        PendingIntent pi = PendingIntent.getBroadcast(DisplayMetrics.getContext(), 0, actionIntent, 0);

        intentBuilder.addMenuItem("Поделиться", pi);

        intentBuilder.setShowTitle(true);

        CustomTabsIntent customTabsIntent = intentBuilder.build();

        CustomTabsHelper.addKeepAliveExtra(activity, customTabsIntent.intent);

        // The fallback passed to CustomTabActivityHelper opens the URI with a plain ACTION_VIEW
        // intent.
        try {
            CustomTabActivityHelper.openCustomTab(activity, customTabsIntent, Uri.parse(url), (fallbackActivity, uri) -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
            });
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    private PendingIntent createPendingIntent(String url) {
        Intent actionIntent = new Intent(DisplayMetrics.getContext(), ChromeTabActionBroadcastReceiver.class);
        SharedHelper.set("url", url);
        return PendingIntent.getBroadcast(DisplayMetrics.getContext(), 1001, actionIntent, 0);
    }

    private boolean validateUrl(String url) {
        return url != null && url.length() > 0 && (url.startsWith("http://") || url.startsWith("https://"));
    }
}
