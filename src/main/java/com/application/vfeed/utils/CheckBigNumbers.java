/*
 * Formats counters by magnitude: change(int) picks a plain number, K or M, and shorten truncates
 * rather than rounds.
 */
package com.application.vfeed.utils;

/**
 * Shortens counters for badges and feed buttons: 999 stays "999", 1234 becomes "1.2K",
 * 15300 becomes "15K", 2500000 becomes "2.5M".
 */
public class CheckBigNumbers {

    public String change(int number) {
        // Negative counts also fall here and are shown as they are.
        if (number < 1000) {
            return String.valueOf(number);
        }
        if (number < 1000000) {
            return shorten(number / 1000f, "K");
        }
        return shorten(number / 1000000f, "M");
    }

    /**
     * Non-numeric text is returned unchanged.
     */
    public String change(String number) {
        try {
            return change(Integer.parseInt(number.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return number;
        }
    }

    private String shorten(float value, String suffix) {
        if (value >= 10) {
            return (int) value + suffix;
        }
        // Truncated, not rounded: 1999 gives 1.999, which becomes 19 tenths and "1.9K"; 2000 gives
        // 20 tenths with remainder 0, so "2K".
        int tenths = (int) (value * 10);
        return (tenths % 10 == 0 ? String.valueOf(tenths / 10) : tenths / 10 + "." + tenths % 10) + suffix;
    }
}
