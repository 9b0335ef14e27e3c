package com.application.vfeed.utils;

/**
 * Names shared by the classes that open the app's SharedPreferences file.
 */
public class Variables {

    public String PREFERENCES() {
        return "vfeed_preferences";
    }
}
