/*
 * Callback pair for being told when a Custom Tabs service client connects or disconnects.
 */
package com.application.vfeed.browser;

import android.support.customtabs.CustomTabsClient;

public interface ServiceConnectionCallback {
    void onServiceConnected(CustomTabsClient client);
    void onServiceDisconnected();
}
