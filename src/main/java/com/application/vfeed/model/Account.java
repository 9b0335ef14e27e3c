/*
 * Realm-persistable record of an access token and a user id, both plain strings read and written
 * through accessors with no validation.
 */
package com.application.vfeed.model;

import io.realm.RealmObject;

public class Account extends RealmObject{

    private String accessToken, userId;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }



}
