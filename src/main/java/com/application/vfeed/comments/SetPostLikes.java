/*
 * Fills a RelativeLayout with a liked-by row for a feed card. It shows up to three round avatars
 * that overlap from left to right, then a text naming up to two likers and counting the rest. Each
 * avatar sits on a white circle inside its own 30dp layout, shifted 24dp per position. The layouts
 * are added in reverse so the first avatar draws on top. With no likes the layout is left
 * untouched, including its visibility.
 */
package com.application.vfeed.comments;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.model.FeedCard;
import com.application.vfeed.utils.EndOfWords;
import com.application.vfeed.utils.PxToDp;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SetPostLikes {

    public SetPostLikes(FeedCard feedCard, RelativeLayout mainRL) {
        Context context = mainRL.getContext();
        if (feedCard.getLikesListCount() > 0) {
            mainRL.setVisibility(View.VISIBLE);

            ArrayList<RelativeLayout> imageLayouts = new ArrayList<>();
            ArrayList<RoundedImageView> imageViews = new ArrayList<>();
            ArrayList<ImageView> whiteImages = new ArrayList<>();

            // x is the number of avatars, min(likes, 3). For example, 5 likes give 3 and 2 likes
            // give 2.
            int x = 3;
            if (feedCard.getLikesListCount() < 3) x = feedCard.getLikesListCount();

            // layouts
            for (int i = 0; i < x; i++) {
                imageLayouts.add(new RelativeLayout(context));
                imageViews.add(new RoundedImageView(context));
                whiteImages.add(new ImageView(context));

                // The white circle is added first so the avatar, added second, draws above it. The
                // 30dp backing around a 25dp avatar leaves a 2.5dp ring.
                imageLayouts.get(i).addView(whiteImages.get(i));
                imageLayouts.get(i).addView(imageViews.get(i));

                // set size layouts
                int dp30 = new PxToDp().dpToPx(context, 30);
                // The size is set before centering and margins, because those helpers cast the
                // existing params.
                setSizeView(imageLayouts.get(i), dp30, dp30);

                whiteImages.get(i).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.white_circle));
                centerInParent(whiteImages.get(i));

                int dp25 = new PxToDp().dpToPx(context, 25);
                setSizeView(imageViews.get(i), dp25, dp25);
                centerInParent(imageViews.get(i));
                // A radius of half the side turns the square image into a circle.
                imageViews.get(i).setCornerRadius(dp25 / 2);

                int marginLeft = 0;
                switch (i) {
                    case 1:
                        marginLeft = new PxToDp().dpToPx(context, 24);
                        break;
                    case 2:
                        marginLeft = new PxToDp().dpToPx(context, 48);
                        break;
                }
                setMargin(imageLayouts.get(i), marginLeft, 0, 0, 0);
                // There may be fewer photo URLs than likers; an avatar without a photo stays blank
                // over its white circle.
                if (feedCard.getLikesListPhotos().size() > i)
                    Picasso.with(context).load(feedCard.getLikesListPhotos().get(i)).into(imageViews.get(i));
            }
            // Children added later draw above earlier ones, so adding index 0 last keeps the first
            // avatar over the ones it overlaps.
            for (int i = x - 1; i >= 0; i--) {
                mainRL.addView(imageLayouts.get(i));
                centerVertical(imageLayouts.get(i));
            }

            // set text views
            String textLikes = "Понравилось ";
            // x is reused as the number of names, capped at 2. The first-names list must hold at
            // least that many entries.
            if (x > 2) x = 2;
            for (int i = 0; i < x; i++) {
                textLikes += feedCard.getLikesListFirstNames().get(i);

                if (i != x - 1) textLikes += ", ";
                else if (feedCard.getLikesListCount() > 2) {
                    textLikes += " и еще " + new EndOfWords("человеку", "людям", "людям", "людям")
                            .setEndOfWords(String.valueOf(feedCard.getLikesListCount() - x));
                } else textLikes += ".";
            }

            TextView text = new TextView(context);
            text.setText(textLikes);
            text.setMaxLines(2);
            text.setTextSize(14);
            // Style 0 is Typeface.NORMAL.
            text.setTypeface(Typeface.create("sans-serif", 0));
            text.setTextColor(ContextCompat.getColor(context, R.color.grayLight));
            // addView without params gives the text RelativeLayout default params, so the later
            // centerVertical and setMargin casts succeed.
            mainRL.addView(text);
            centerVertical(text);
            // The 86dp default clears three avatars, since the last starts at 48dp and is 30dp
            // wide. One like gives 41dp and two give 71dp. The switch uses the like count, not x.
            int textMarginLeft = new PxToDp().dpToPx(context, 86);
            switch (feedCard.getLikesListCount()) {
                case 1:
                    textMarginLeft = textMarginLeft - new PxToDp().dpToPx(context, 45);
                    break;
                case 2:
                    textMarginLeft = textMarginLeft - new PxToDp().dpToPx(context, 15);
                    break;
                default:
                    break;
            }
            setMargin(text, textMarginLeft, 0, 0, 0);
        }
    }

    /**
     * Requires the view to already hold RelativeLayout.LayoutParams; setMargin edits them in place
     * and reapplies them.
     */
    private void setMargin(View view, int start, int top, int end, int bottom) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.setMargins(start, top, end, bottom);
        view.setLayoutParams(layoutParams);
    }

    private void setSizeView(View view, int width, int height) {
        // Replaces any earlier params, so this must run before rules or margins are added.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        view.setLayoutParams(layoutParams);
    }

    private void centerInParent(View view) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // -1 is RelativeLayout.TRUE, which switches the rule on.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        view.setLayoutParams(layoutParams);
    }

    private void centerVertical(View view) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
        view.setLayoutParams(layoutParams);
    }

}
