package com.application.vfeed.utils;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Formats a VK unix time (seconds) in Russian. The local clock is shifted by the correction to
 * the VK server clock that setTimeCorrection stores, so "today" and "yesterday" follow server
 * time.
 */
public class TimeFormatter {

    private static final String TIME_CORRECTION = "timeCorrection";
    private static final Locale RU = new Locale("ru");

    private final long time;

    public TimeFormatter(long time) {
        this.time = time;
    }

    /**
     * Asks VK for its current time and stores server minus local time, in seconds.
     */
    public void setTimeCorrection() {
        new VKRequest("utils.getServerTime").executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    long serverTime = response.json.getLong("response");
                    SharedHelper.set(TIME_CORRECTION, serverTime - System.currentTimeMillis() / 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * "14:05" today, "вчера" yesterday, "5 мар" this year, "05.03.16" before.
     */
    public String getTimeStringDialogsList() {
        if (isToday()) return format("HH:mm");
        if (isYesterday()) return "вчера";
        if (isThisYear()) return format("d MMM").replace(".", "");
        return format("dd.MM.yy");
    }

    /**
     * Date bubble of the chat: "сегодня", "вчера", "5 марта" or "5 марта 2016".
     */
    public String getTimeStringBubble() {
        if (time <= 0) return null;
        if (isToday()) return "сегодня";
        if (isYesterday()) return "вчера";
        if (isThisYear()) return format("d MMMM");
        return format("d MMMM yyyy");
    }

    /**
     * "сегодня в 14:05", "вчера в 14:05", "5 марта в 14:05" or "5 марта 2016 в 14:05".
     */
    public String getTimeStringFeed() {
        if (isToday()) return "сегодня в " + format("HH:mm");
        if (isYesterday()) return "вчера в " + format("HH:mm");
        if (isThisYear()) return format("d MMMM") + " в " + format("HH:mm");
        return format("d MMMM yyyy") + " в " + format("HH:mm");
    }

    private String format(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, RU);
        if (pattern.contains("MMMM")) {
            // Genitive month names ("марта"), as in a date inside a sentence.
            java.text.DateFormatSymbols symbols = java.text.DateFormatSymbols.getInstance(RU);
            symbols.setMonths(new String[]{"января", "февраля", "марта", "апреля", "мая", "июня",
                    "июля", "августа", "сентября", "октября", "ноября", "декабря"});
            format.setDateFormatSymbols(symbols);
        }
        return format.format(time * 1000);
    }

    private Calendar now() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis((System.currentTimeMillis() / 1000 + SharedHelper.getLong(TIME_CORRECTION, 0)) * 1000);
        return now;
    }

    private Calendar date() {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time * 1000);
        return date;
    }

    private boolean isToday() {
        return sameDay(now(), date());
    }

    private boolean isYesterday() {
        Calendar yesterday = now();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return sameDay(yesterday, date());
    }

    private boolean isThisYear() {
        return now().get(Calendar.YEAR) == date().get(Calendar.YEAR);
    }

    private boolean sameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }
}
