package com.deezer.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Deezer Android SDK model com.deezer.sdk.model.Radio: a radio of the Deezer API
 * (api.deezer.com/radio), read from its JSON.
 */
public class Radio {
    private final long id;
    private final String title;
    private final String description;
    private final String pictureUrl;
    private final String mediumImageUrl;
    private final String bigImageUrl;
    private final String trackListUrl;

    public Radio(JSONObject json) throws JSONException {
        id = json.getLong("id");
        title = json.optString("title");
        description = json.optString("description");
        pictureUrl = json.optString("picture");
        mediumImageUrl = json.optString("picture_medium");
        bigImageUrl = json.optString("picture_big");
        trackListUrl = json.optString("tracklist");
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getMediumImageUrl() {
        return mediumImageUrl;
    }

    public String getBigImageUrl() {
        return bigImageUrl;
    }

    public String getTrackListUrl() {
        return trackListUrl;
    }
}
