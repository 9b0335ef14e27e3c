/*
 * Handles the Custom Tab's share menu item. It reads the last link Browser stored in SharedHelper
 * and, if one is present, opens BrowserDialogActivity with it. FLAG_ACTIVITY_NEW_TASK is needed
 * because a receiver's context is not an activity.
 */
package com.application.vfeed.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.application.vfeed.utils.SharedHelper;

public class ChromeTabActionBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = SharedHelper.getString("url", null);
        if (url != null) {
            Intent dialogIntent = new Intent(context, BrowserDialogActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra("url", url);
            context.startActivity(dialogIntent);
        }


    }
}
