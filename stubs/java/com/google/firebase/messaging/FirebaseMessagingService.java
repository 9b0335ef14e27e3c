package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging is served
 * only in its AndroidX-era versions, which need Google Play services): a push arrives as an intent
 * to this service, as FCM delivers it, and its string extras become the message's data.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            RemoteMessage.Builder builder = new RemoteMessage.Builder("");
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) {
                    builder.addData(key, extras.getString(key));
                }
            }
            onMessageReceived(builder.build());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
