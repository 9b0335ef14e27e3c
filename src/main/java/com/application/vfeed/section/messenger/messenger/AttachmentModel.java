/*
 * Realm-persisted record for one message attachment, holding identifiers, URLs, caption and
 * description text, media size, duration and waveform, counters, a date and location strings. It
 * has no logic: each private field has a plain getter and setter, and all reading and writing goes
 * through them. String fields stay null and numeric fields stay 0 until set, so an unset width or
 * view count reads the same as a real zero.
 */
package com.application.vfeed.section.messenger.messenger;

import io.realm.RealmObject;

/**
 * Extending RealmObject lets Realm store instances, and for a managed object Realm serves field
 * values through the accessors, so other code should use the getters and setters rather than the
 * fields.
 */
public class AttachmentModel extends RealmObject {
    private String ownerId;
    private String ext;
    private String album_id;
    private String docUrl;
    private String artist;
    private String title;
    private String caption;
    private String id;
    private String postId;
    /**
     * Width and height are independent ints; nothing here keeps them consistent or positive, so
     * callers must treat 0 as not set.
     */
    private int width;

    public String getAccesKey() {
        return accesKey;
    }

    public void setAccesKey(String accesKey) {
        this.accesKey = accesKey;
    }

    private String accesKey;
    private int height;
    /**
     * The string type and the int docType are separate fields that the class never ties together,
     * so the code that fills the record must set each one.
     */
    private String type;

    public String getWaveform() {
        return waveform;
    }

    public void setWaveform(String waveform) {
        this.waveform = waveform;
    }

    /**
     * The waveform is kept as one string, not a list, so any parsing into samples is left to its
     * readers.
     */
    private String waveform;
    private int docType;
    private int size;
    private int messageId;
    private int duration;
    private int views;
    private int comments;
    /**
     * The date is a long, unlike the int counters, so values beyond the int range fit without
     * overflow.
     */
    private long date;
    private String description;
    private String photoUrl;
    /**
     * Coordinates are one string rather than two numbers, so no range or format check happens
     * here.
     */
    private String coordinates;
    private String country;
    private String city;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }


    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getDocUrl() {
        return docUrl;
    }

    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    public int getDocType() {
        return docType;
    }

    public void setDocType(int docType) {
        this.docType = docType;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getAlbum_id() {
        return album_id;
    }

    public void setAlbum_id(String album_id) {
        this.album_id = album_id;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
