/*
 * A plain data holder with one getter and one setter per field and no logic. Setters accept any
 * value, including null, and nothing here checks the string codes. Every field is a String or a
 * float, so the whole object goes through default Java serialization, for example as an Intent
 * extra.
 */
package com.application.vfeed.model;

import java.io.Serializable;

/**
 * A VK user as shown in friend, like and account lists. Values are kept as the API's strings:
 * online and onlineMobile are "1" or "0", sex is "1" (female), "2" (male) or "0".
 */
public class User implements Serializable {

    /**
     * Kept as a string, like the other ids in the app, with no numeric parsing.
     */
    private String id;
    private String firstName;
    private String lastName;
    private String photo50;
    private String photo100;
    private String photo200;
    private String online;
    private String onlineMobile;
    private String sex;
    private String screenName;
    /**
     * Starts as an empty string, so getCityTitle returns "" rather than null when no city was set.
     * Every other String field starts as null.
     */
    private String cityTitle = "";
    private String description;
    /**
     * Section header shown above this user in a sorted list, e.g. the first letter of the name.
     */
    private String sort;
    private String cropPhoto;
    /**
     * Reads 0f until setCropPhotoY is called.
     */
    private float cropPhotoY;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoto50() {
        return photo50;
    }

    public void setPhoto50(String photo50) {
        this.photo50 = photo50;
    }

    public String getPhoto100() {
        return photo100;
    }

    public void setPhoto100(String photo100) {
        this.photo100 = photo100;
    }

    public String getPhoto200() {
        return photo200;
    }

    public void setPhoto200(String photo200) {
        this.photo200 = photo200;
    }

    public String getOnline() {
        return online;
    }

    public void setOnline(String online) {
        this.online = online;
    }

    public String getOnlineMobile() {
        return onlineMobile;
    }

    public void setOnlineMobile(String onlineMobile) {
        this.onlineMobile = onlineMobile;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getCityTitle() {
        return cityTitle;
    }

    public void setCityTitle(String cityTitle) {
        this.cityTitle = cityTitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSort() {
        return sort;
    }

    /**
     * Stored as given; null is accepted.
     */
    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getCropPhoto() {
        return cropPhoto;
    }

    public void setCropPhoto(String cropPhoto) {
        this.cropPhoto = cropPhoto;
    }

    public float getCropPhotoY() {
        return cropPhotoY;
    }

    public void setCropPhotoY(float cropPhotoY) {
        this.cropPhotoY = cropPhotoY;
    }
}
