/*
 * Maps a count to one of four word forms by its last two digits and puts the number in front. The
 * String overloads parse the text first and fall back when it is not a number.
 */
package com.application.vfeed.utils;

/**
 * Russian plural forms: one (1, 21), few (2-4, 22-24), many (5-20, 25...) and zero (0).
 * For example new EndOfWords("друг", "друга", "друзей", "друзей").setEndOfWords(3) gives
 * "3 друга".
 */
public class EndOfWords {

    private final String one, few, many, zero;

    public EndOfWords(String one, String few, String many, String zero) {
        this.one = one;
        this.few = few;
        this.many = many;
        this.zero = zero;
    }

    public String setEndOfWords(int count) {
        return count + " " + form(count);
    }

    /**
     * Non-numeric text is returned unchanged.
     */
    public String setEndOfWords(String count) {
        try {
            return setEndOfWords(Integer.parseInt(count.trim()));
        } catch (NumberFormatException e) {
            return count;
        }
    }

    public String setEndOfWordsWithoutCount(int count) {
        return form(count);
    }

    public String setEndOfWordsWithoutCount(String count) {
        try {
            return form(Integer.parseInt(count.trim()));
        } catch (NumberFormatException e) {
            // Unparseable text falls back to the many form, unlike setEndOfWords(String), which
            // returns the text itself.
            return many;
        }
    }

    private String form(int count) {
        // Negative counts use their magnitude, so -3 picks the few form.
        int n = Math.abs(count);
        if (n == 0) {
            return zero;
        }
        // Checked before the last digit so 11 to 14 and 111 to 114 take the many form, e.g. 112
        // gives many, not few.
        if (n % 100 >= 11 && n % 100 <= 14) {
            return many;
        }
        if (n % 10 == 1) {
            return one;
        }
        if (n % 10 >= 2 && n % 10 <= 4) {
            return few;
        }
        return many;
    }
}
