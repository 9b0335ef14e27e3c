/*
 * Holds a playlist's id, title and tracks, set only in the constructor. The list is kept by
 * reference, so changes its owner makes show through getTracks, and a null argument stays null.
 */
package com.application.vfeed.section.music.model;

import com.deezer.sdk.model.Track;

import java.util.ArrayList;

/**
 * One playlist with its tracks, as PlaylistDataHelper keeps it.
 */
public class PlayListWithTracksModel {
    private long id;
    private String title;
    private ArrayList<Track> tracks = new ArrayList<>();

    public PlayListWithTracksModel(long id, String title, ArrayList<Track> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<Track> getTracks() {
        return tracks;
    }
}
