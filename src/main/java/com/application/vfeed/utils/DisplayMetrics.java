package com.application.vfeed.utils;

import android.app.Application;
import android.content.Context;

/**
 * Process-wide values set once by VKinit: the application context and the screen size in pixels.
 * The night mode flag is kept in SharedHelper so it survives restarts.
 */
public class DisplayMetrics {

    private static final String NIGHT_MODE = "nightMode";

    private static Context context;
    private static Application application;
    private static int width;
    private static int height;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        DisplayMetrics.context = context;
    }

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application application) {
        DisplayMetrics.application = application;
    }

    public static int getWidth() {
        return width;
    }

    public static void setWidth(int width) {
        DisplayMetrics.width = width;
    }

    public static int getHeight() {
        return height;
    }

    public static void setHeight(int height) {
        DisplayMetrics.height = height;
    }

    public static boolean isNightMode() {
        return SharedHelper.getBoolean(NIGHT_MODE, false);
    }

    /**
     * Flips day/night. Callers restart their screens to apply the new colours.
     */
    public static void changeNightMode() {
        SharedHelper.set(NIGHT_MODE, !isNightMode());
    }
}
