/*
 * Builds and shows a popup menu of extra player actions and reports the chosen one through
 * PopupResult. The first item depends on what is playing: a radio list gives the change-radio
 * item, a non-empty track list gives skip-back, and otherwise neither appears. Adding to favorites
 * and adding to a playlist are always offered. When the button is null, nothing is shown and no
 * callback runs.
 */
package com.application.vfeed.section.music.menu;

import android.view.View;
import android.widget.PopupMenu;

import com.application.vfeed.section.music.deezer.DeezerHelper;
import com.application.vfeed.utils.DisplayMetrics;

import java.util.ArrayList;

public class PlayerDotMenu {
    /**
     * These labels are compile-time constants, which lets them serve as switch case labels as well
     * as menu titles.
     */
    private final String CHANGE_RADIO = "Сменить подборку";
    private final String SKIP_BACK = "Предыдущий трек";
    private final String ADD_TO_FAVORITES = "Добавить в избранное";
    private final String ADD_TO_PLAYLIST = "Добавить в плейлист";

    public interface PopupResult {
        void onChangeRadio();
        void onSkipBack();
        void onAddToFavorites();
        void onAddToPLaylist();
    }

    public PlayerDotMenu(View button, PopupResult popupResult) {
        ArrayList<String> itemNames = new ArrayList<>();

        // A radio list takes precedence, so when it is non-null the skip-back item is never
        // offered.
        if (DeezerHelper.getCurrentRadioList() != null)
            itemNames.add(CHANGE_RADIO);
        else if (DeezerHelper.getCurrentTrackList() != null && DeezerHelper.getCurrentTrackList().size() > 0)
            itemNames.add(SKIP_BACK);

        itemNames.add(ADD_TO_FAVORITES);
        itemNames.add(ADD_TO_PLAYLIST);

        if (button != null) {
            PopupMenu popup = new PopupMenu(DisplayMetrics.getContext(), button);
            for (int i = 0; i < itemNames.size(); i++) {
                // Each item's id is its index in itemNames, so the click handler maps the id back
                // to the label.
                popup.getMenu().add(0,i,0, itemNames.get(i));
            }

            popup.setOnMenuItemClickListener(menuItem -> {
                switch (itemNames.get(menuItem.getItemId())) {
                    case CHANGE_RADIO :
                        popupResult.onChangeRadio();
                        // Removing the listener after a callback means this popup reports at most
                        // one choice.
                        popup.setOnMenuItemClickListener(null);
                        break;
                    case SKIP_BACK :
                        popupResult.onSkipBack();
                        popup.setOnMenuItemClickListener(null);
                        break;
                    case ADD_TO_FAVORITES :
                        popupResult.onAddToFavorites();
                        popup.setOnMenuItemClickListener(null);
                        break;
                    case ADD_TO_PLAYLIST :
                        popupResult.onAddToPLaylist();
                        popup.setOnMenuItemClickListener(null);
                        break;
                }
                // Returning true marks the click as handled.
                return true;
            });
            popup.show();
        }
    }
}
