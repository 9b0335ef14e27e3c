/*
 * Decides, each time it is constructed, whether the visibility calculator should pick a gif for
 * the current scroll window. The constructor reads the first and last visible positions from the
 * layout manager. It skips the update only when the first, last and second-to-last visible cards
 * all have an empty gif list.
 */
package com.application.vfeed.section.newsFeed.gif;

import android.support.v7.widget.LinearLayoutManager;

import com.application.vfeed.model.FeedCard;

import java.util.ArrayList;

/**
 * Показывает превью gif'ок в зависимости от того какие итемы показываются, от 3 кр нижних
 */

public class GifScroll {
    public GifScroll(LinearLayoutManager mLayoutManager, ArrayList<FeedCard> visibilityFeedCards,
                     VisibilityCalculator visibilityCalculator) {

        boolean check = true;

        // Negative positions or a null list leave check true, so the update still runs. Example:
        // with first 3 and last 5, and cards 3, 4 and 5 all gifless, the update is skipped; card 4
        // is reached only as last - 1.
        if ((mLayoutManager.findLastVisibleItemPosition() - 1 < 0) ||
                (mLayoutManager.findLastVisibleItemPosition() < 0) ||
                (mLayoutManager.findFirstVisibleItemPosition() < 0)) {
        } else {
            if (visibilityFeedCards == null) {
            } else {
                if (visibilityFeedCards.size() > mLayoutManager.findLastVisibleItemPosition()
                        && visibilityFeedCards.size() > mLayoutManager.findFirstVisibleItemPosition()
                        && visibilityFeedCards.get(mLayoutManager.findFirstVisibleItemPosition()).getGifMp4().size() == 0
                        && visibilityFeedCards.get(mLayoutManager.findLastVisibleItemPosition()).getGifMp4().size() == 0
                        && visibilityFeedCards.get(mLayoutManager.findLastVisibleItemPosition() - 1).getGifMp4().size() == 0) {
                    check = false;
                }
            }
        }

        if (check)
            visibilityCalculator
                    .update(mLayoutManager.findFirstVisibleItemPosition(),
                            mLayoutManager.findLastVisibleItemPosition());
    }
}
