package com.application.vfeed.utils;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Text checks shared by the message views.
 */
public class TextHelper {

    /**
     * A VK mention such as "[id1|Павел]" or "[club1|Группа]".
     */
    static final Pattern MENTION = Pattern.compile("\\[(id|club|public|event)(\\d+)\\|([^\\]]+)]");

    /**
     * True when the text holds a web link or a mention, which the text view makes clickable.
     */
    public static boolean isTextContainsUrl(String text) {
        return text != null && (Patterns.WEB_URL.matcher(text).find() || MENTION.matcher(text).find());
    }
}
