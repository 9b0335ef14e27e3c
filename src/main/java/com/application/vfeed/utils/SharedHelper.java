package com.application.vfeed.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Static access to the app's one SharedPreferences file (named by Variables), plus a file cache
 * of cropped user images keyed by their source URL.
 */
public class SharedHelper {

    private static SharedPreferences prefs() {
        return DisplayMetrics.getContext().getSharedPreferences(new Variables().PREFERENCES(), Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static float getFloat(String key, float defValue) {
        return prefs().getFloat(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    /**
     * A null value removes the key, so the getter returns its default again.
     */
    public static void set(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void set(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void set(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static void set(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /**
     * Reads the cached bitmap for url off the main thread and delivers it on the main thread, or
     * null when nothing is cached.
     */
    public void getSavedUserImage(String url, GetSavedUserImage callback) {
        Single.fromCallable(() -> {
            File file = imageFile(url);
            Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            return bitmap == null ? new Bitmap[1] : new Bitmap[]{bitmap};
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmaps -> callback.getSavedUserImage(bitmaps[0]),
                        throwable -> callback.getSavedUserImage(null));
    }

    public void setSavedUserImage(String url, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Single.fromCallable(() -> {
            FileOutputStream out = new FileOutputStream(imageFile(url));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            return true;
        })
                .subscribeOn(Schedulers.io())
                .subscribe(aBoolean -> {
                }, Throwable::printStackTrace);
    }

    private File imageFile(String url) {
        return new File(DisplayMetrics.getContext().getFilesDir(), "user_image_" + Integer.toHexString(url.hashCode()) + ".png");
    }

    public interface GetSavedUserImage {
        void getSavedUserImage(Bitmap bitmap);
    }
}
