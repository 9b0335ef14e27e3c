package com.deezer.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Deezer Android SDK model com.deezer.sdk.model.Album: the album object inside a
 * Deezer API track, read from its JSON.
 */
public class Album {
    private final long id;
    private final String title;
    private final String coverUrl;
    private final String mediumImageUrl;
    private final String bigImageUrl;

    public Album(JSONObject json) throws JSONException {
        id = json.getLong("id");
        title = json.optString("title");
        coverUrl = json.optString("cover");
        mediumImageUrl = json.optString("cover_medium");
        bigImageUrl = json.optString("cover_big");
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getMediumImageUrl() {
        return mediumImageUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }
}
