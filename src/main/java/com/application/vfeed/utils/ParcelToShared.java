package com.application.vfeed.utils;

import android.content.Context;
import android.content.SharedPreferences;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Lists cached as parcels in the app's SharedPreferences file, each under a key that starts with
 * PREFIX. They belong to the signed-in account, so they are dropped on start and on an account
 * switch.
 */
public class ParcelToShared {

    public static final String PREFIX = "parcel_";

    /**
     * Removes every cached parcel off the main thread, then calls back on the main thread.
     */
    public void clear(ClearCallback callback) {
        Single.fromCallable(() -> {
            SharedPreferences prefs = DisplayMetrics.getContext()
                    .getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith(PREFIX)) {
                    editor.remove(key);
                }
            }
            return editor.commit();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aBoolean -> callback.onClear(), throwable -> callback.onClear());
    }

    public interface ClearCallback {
        void onClear();
    }
}
