package com.deezer.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Deezer Android SDK model com.deezer.sdk.model.Track: a track of the Deezer API
 * (radio and user track lists, search), read from its JSON with its artist and album.
 */
public class Track {
    private final long id;
    private final String title;
    private final String shortTitle;
    private final int duration;
    private final String previewUrl;
    private final String link;
    private final Artist artist;
    private final Album album;

    public Track(JSONObject json) throws JSONException {
        id = json.getLong("id");
        title = json.optString("title");
        shortTitle = json.optString("title_short", title);
        duration = json.optInt("duration");
        previewUrl = json.optString("preview");
        link = json.optString("link");
        artist = json.has("artist") ? new Artist(json.getJSONObject("artist")) : null;
        album = json.has("album") ? new Album(json.getJSONObject("album")) : null;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    /** Length in seconds. */
    public int getDuration() {
        return duration;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public String getLink() {
        return link;
    }

    public Artist getArtist() {
        return artist;
    }

    public Album getAlbum() {
        return album;
    }
}
