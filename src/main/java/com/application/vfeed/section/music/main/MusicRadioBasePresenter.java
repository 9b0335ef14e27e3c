/*
 * Contract for the music radio screen's presenter. The view is attached before requests so results
 * can reach it, and detached to drop it. The methods load radios, genres and tracks, control
 * playback, and manage favorites and playlists.
 */
package com.application.vfeed.section.music.main;

import android.content.Context;

import com.deezer.sdk.model.Radio;
import com.deezer.sdk.model.Track;

import java.util.ArrayList;

public interface MusicRadioBasePresenter {
    void attach(MusicRadioBaseView view);
    void detach();
    void getRadios();
    void getGenres();
    void getUserTracks();
    /**
     * pos is the index of the chosen radio within radios.
     */
    void startRadio(Radio radio, ArrayList<Radio> radios, int pos);
    void startTracks(ArrayList<Track> tracks, int pos);
    void playButton();
    void playListButton(Context context);
    void likeTrack(Track track);
    void dislikeTrack(Track track);
    /**
     * The user's playlists go to the view, to choose one for the track.
     */
    void getPlaylists(Track track);
    void addToPlaylist(long playlistId, Track track);
    void skipTrack();
    void skipTrackBack();
    void skipRadio();
}
