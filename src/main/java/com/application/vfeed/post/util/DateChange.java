package com.application.vfeed.post.util;

import android.text.format.DateFormat;

import java.util.Date;

/**
 * Formats a timestamp given in seconds as day, month name and time.
 */
public class DateChange {
    public String get(long seconds){
        // The argument is in seconds; multiplying by 1000 gives Date its
        // milliseconds. Output follows the device time zone.
        return DateFormat.format("dd MMMM", new Date(seconds * 1000)).toString() + " в " + DateFormat.format("HH:mm", new Date(seconds * 1000)).toString();
    }
}
