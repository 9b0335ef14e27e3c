/*
 * A plain data holder with one getter and one setter per field and no logic. Which fields are
 * filled depends on the kind of attachment, and no field is checked against type.
 */
package com.application.vfeed.post;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One attachment of a message or post being written: a local photo or document (type and url),
 * a location (latitude/longitude), forwarded messages (replyCount/replyIds) or an attachment that
 * is already on VK (attachment, e.g. "photo5_7"). The bitmap is the decoded photo still waiting
 * for upload; it is transient so the model can go through Intents and Gson.
 */
public class AttachmentModel implements Serializable {

    /**
     * The gallery loader in AttachmentDialogFragment sets "photo" here.
     */
    private String type;
    /**
     * For gallery photos this holds the local file path from MediaStore's DATA column, not a web
     * address.
     */
    private String url;
    private String attachment;
    /**
     * Because the field is transient, a model that has been serialized or copied through Gson
     * arrives with a null bitmap. A receiver that needs the image must decode it again from url.
     */
    private transient Bitmap imageBitmap;
    /**
     * AttachmentDialogFragment.setData passes models through with this flag unchanged, so the grid
     * shows them as already checked.
     */
    private boolean checked;
    private String ext;
    /**
     * Reads 0 until set.
     */
    private long size;
    private String duration;
    private String link;
    /**
     * Both forwarded-message fields are strings. No count or id format is enforced here.
     */
    private String replyCount;
    private String replyIds;
    /**
     * Latitude and longitude are stored as strings, with no parsing or range check.
     */
    private String latitude;
    private String longitude;
    private String videoAccessKey;
    private String albumId;
    private String ownerId;
    private String nameText;
    private String docUrl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(String replyCount) {
        this.replyCount = replyCount;
    }

    public String getReplyIds() {
        return replyIds;
    }

    public void setReplyIds(String replyIds) {
        this.replyIds = replyIds;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getVideoAccessKey() {
        return videoAccessKey;
    }

    public void setVideoAccessKey(String videoAccessKey) {
        this.videoAccessKey = videoAccessKey;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getNameText() {
        return nameText;
    }

    public void setNameText(String nameText) {
        this.nameText = nameText;
    }

    public String getDocUrl() {
        return docUrl;
    }

    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }
}
