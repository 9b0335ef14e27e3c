package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid is served only in its
 * AndroidX-era versions, whose tokens come from Google Play services): the push token is made
 * once on this device and kept in the app's preferences, so it stays the same across starts.
 */
public class FirebaseInstanceId {
    private static final String PREFERENCES = "com.google.firebase.iid";

    private final SharedPreferences preferences;

    private FirebaseInstanceId(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The token lives in the preferences, so every instance of one app gives the same token. */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication());
    }

    public synchronized String getToken() {
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "").substring(0, 11) + ":APA91b"
                    + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        return token;
    }
}
