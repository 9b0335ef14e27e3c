package com.deezer.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Deezer Android SDK model com.deezer.sdk.model.Artist: the artist object inside
 * a Deezer API track, read from its JSON.
 */
public class Artist {
    private final long id;
    private final String name;
    private final String pictureUrl;
    private final String mediumImageUrl;

    public Artist(JSONObject json) throws JSONException {
        id = json.getLong("id");
        name = json.optString("name");
        pictureUrl = json.optString("picture");
        mediumImageUrl = json.optString("picture_medium");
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
}
