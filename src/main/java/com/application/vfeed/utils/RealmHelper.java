package com.application.vfeed.utils;

import io.realm.Realm;

/**
 * Opens the app's Realm with the default configuration, initialising Realm first.
 */
public class RealmHelper {

    public Realm initRealm() {
        Realm.init(DisplayMetrics.getContext());
        return Realm.getDefaultInstance();
    }
}
