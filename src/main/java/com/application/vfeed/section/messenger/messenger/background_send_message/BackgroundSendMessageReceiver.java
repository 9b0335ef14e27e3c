/*
 * Forwards the send-result broadcast to the listener set with getResult. A startMessageId extra
 * goes to onResult, even when it is empty, and a missing extra goes to onError. With no listener
 * set, the broadcast is ignored.
 */
package com.application.vfeed.section.messenger.messenger.background_send_message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackgroundSendMessageReceiver extends BroadcastReceiver {
    private BackgroundSendMessageResult result;

    @Override
    public void onReceive(Context context, Intent intent) {
        String startMessageId = intent.getStringExtra("startMessageId");

        if (result != null){
            if (startMessageId == null){
                result.onError();
            } else{
                result.onResult(startMessageId);
            }
        }
    }

    public void getResult(BackgroundSendMessageResult result){
        this.result = result;
    }
}
