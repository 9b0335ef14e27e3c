/*
 * Makes text clickable in two passes over one SpannableStringBuilder. First, each match of
 * TextHelper.MENTION is replaced by its display group and given a span that opens ClickUser with
 * an id. Then Patterns.WEB_URL is run over the rewritten text, and each URL gets a span that calls
 * openUrl. The URL pass has to come second: its offsets come from the builder after the mention
 * markup has been collapsed. openUrl gives each link to VkUrl first and only opens it outside when
 * that call reports it was not handled.
 */
package com.application.vfeed.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.application.vfeed.browser.Browser;

import java.util.regex.Matcher;

/**
 * Shows text with VK mentions and web links made clickable. "[id1|Павел]" is shown as "Павел" and
 * opens the profile (a club/public/event mention opens the group). A link opens inside the app
 * when VkUrl knows it, otherwise in the browser.
 */
public class UserLink {

    public void set(TextView textView, String text) {
        // A null text clears the view, so a recycled view does not keep showing its previous text.
        if (text == null) {
            textView.setText("");
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher mention = TextHelper.MENTION.matcher(text);
        int last = 0;
        while (mention.find()) {
            // last starts at 0, so any plain text before the first mention is kept.
            builder.append(text, last, mention.start());
            // A group 1 of "id" keeps the number as it is; any other kind is made negative, so a
            // group 1 of "club" with group 2 "5" gives "-5".
            String id = mention.group(1).equals("id") ? mention.group(2) : "-" + mention.group(2);
            // The start is taken before the name is appended, so the span covers only the shown
            // name and not the surrounding text.
            int start = builder.length();
            builder.append(mention.group(3));
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    new ClickUser(widget.getContext(), id);
                }
            }, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // last indexes the original text, not the builder, because the mention markup is
            // longer than the name that replaces it.
            last = mention.end();
        }
        // Appends the tail after the last mention; with no mentions this copies the whole text.
        builder.append(text, last, text.length());

        Matcher url = Patterns.WEB_URL.matcher(builder.toString());
        while (url.find()) {
            String link = url.group();
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openUrl(widget.getContext(), link);
                }
            }, url.start(), url.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(builder);
        // Without LinkMovementMethod, the ClickableSpans are drawn but taps never reach them.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void openUrl(Context context, String link) {
        String url = link.startsWith("http") ? link : "https://" + link;
        VkUrl.open(url, handled -> {
            if (!handled) {
                // Browser needs an Activity. From any other context, starting an activity requires
                // FLAG_ACTIVITY_NEW_TASK.
                if (context instanceof Activity) {
                    new Browser((Activity) context, url);
                } else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
    }
}
