package com.application.vfeed.browser;

import android.content.Context;
import android.content.Intent;

/**
 * Custom Tabs extras. The keep-alive extra names a service of this app that the browser binds
 * while the tab is shown, so the app's process is kept while the user reads.
 */
public class CustomTabsHelper {

    private static final String EXTRA_CUSTOM_TABS_KEEP_ALIVE = "android.support.customtabs.extra.KEEP_ALIVE";

    public static void addKeepAliveExtra(Context context, Intent intent) {
        Intent keepAliveIntent = new Intent().setClassName(context.getPackageName(), KeepAliveService.class.getName());
        intent.putExtra(EXTRA_CUSTOM_TABS_KEEP_ALIVE, keepAliveIntent);
    }
}
