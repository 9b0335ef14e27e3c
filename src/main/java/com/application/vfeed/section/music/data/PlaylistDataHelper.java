/*
 * Keeps one PlayListWithTracksModel in a static field shared across the process. The getter
 * returns null until the setter runs, and each set replaces the previous model.
 */
package com.application.vfeed.section.music.data;

import com.application.vfeed.section.music.model.PlayListWithTracksModel;

public class PlaylistDataHelper {
    private static PlayListWithTracksModel playListWithTracksModel;

    public static PlayListWithTracksModel getPlayListWithTracksModel() {
        return playListWithTracksModel;
    }

    public static void setPlayListWithTracksModel(PlayListWithTracksModel playListWithTracksModel) {
        PlaylistDataHelper.playListWithTracksModel = playListWithTracksModel;
    }
}
