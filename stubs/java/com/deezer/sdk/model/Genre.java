package com.deezer.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Deezer Android SDK model com.deezer.sdk.model.Genre: a genre of the Deezer API
 * (api.deezer.com/genre), read from its JSON.
 */
public class Genre {
    private final long id;
    private final String name;
    private final String pictureUrl;
    private final String mediumImageUrl;
    private final String bigImageUrl;

    public Genre(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.optString("name");
        pictureUrl = json.optString("picture");
        mediumImageUrl = json.optString("picture_medium");
        bigImageUrl = json.optString("picture_big");
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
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
}
