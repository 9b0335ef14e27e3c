/*
 * Callbacks the presenter uses to push loaded data and messages into the music radio screen.
 */
package com.application.vfeed.section.music.main;

import com.deezer.sdk.model.Genre;
import com.deezer.sdk.model.Radio;
import com.deezer.sdk.model.Track;
import com.google.gson.JsonArray;

import java.util.ArrayList;

public interface MusicRadioBaseView {
    void initUI();
    void setAdapter();
    void setDataRadios(ArrayList<Radio> radios);
    /**
     * The two lists are parallel and equal in length: a row with a non-null genre is a header, and
     * the rows after it hold that genre's radios.
     */
    void setDataGenres(ArrayList<Radio> radios, ArrayList<Genre> genres);
    void setDataTracks(ArrayList<Track> tracks);
    void showPlaylists(Track track, JsonArray playlists);
    /**
     * This also shows success messages, such as a confirmation after adding a track.
     */
    void showError(String error);
}
