/*
 * Mutable holder for one comment's data: author ids, names and avatar URLs, text, date, like
 * counters, size values, and optional sticker, video, photo and document attachment fields. Scalar
 * setters replace the stored value, while setPhoto604 and every setDoc* setter append one element
 * to a list created empty at construction. Document data lives in parallel lists, so entry i of
 * each list describes the same document only if callers add to every list once per document in the
 * same order. Nothing in the class clears or removes list entries, so reusing one instance keeps
 * growing them.
 */
package com.application.vfeed.model;

import java.util.ArrayList;

public class Comment {
    /**
     * Ids, the date and the sticker are stored as strings exactly as set; no parsing or validation
     * happens here.
     */
    private String fromId, id, firstName, lastName, photo50, firstNameCase, lastNameCase,
            photo100, date, textComment, ownerId, sticker;
    /**
     * All six ints default to 0 until set; canLike and userLike are kept as plain ints, so any
     * value is accepted.
     */
    private int maxWidth, width, height, likesCount, canLike, userLike;
    /**
     * Created empty up front so setPhoto604 can append without a null check.
     */
    private ArrayList<String> photo604 = new ArrayList<>();
    /**
     * Defaults to false; only setHide changes it.
     */
    private boolean hide;

    /**
     * Index i of docUrl, docTitle, docExt, docSize, docId and docOwnerId refers to one document;
     * for two documents each setter is called twice, giving lists of size 2 that align by
     * position.
     */
    private ArrayList<String> docUrl = new ArrayList<>();
    private ArrayList<String> docTitle = new ArrayList<>();
    private ArrayList<String> docExt = new ArrayList<>();
    private ArrayList<String> docSize = new ArrayList<>();
    private ArrayList<String> docId = new ArrayList<>();
    private ArrayList<String> docOwnerId = new ArrayList<>();
    /**
     * The gif URL, width and height lists are filled by their own setters, so their sizes can
     * differ from docUrl's if some documents skip them.
     */
    private ArrayList<String> docGif = new ArrayList<>();
    /**
     * Holds Integer boxes of the int values passed to setDocGifWidth and setDocGifHeight.
     */
    private ArrayList<Integer> docGifWidth = new ArrayList<>();
    private ArrayList<Integer> docGifHeight = new ArrayList<>();

    /**
     * Kept as a string, so any formatting is up to whoever sets it.
     */
    private String videoDuration;

    /*Для видео*/
    private String videoId, videoDescriptopn, videoOwnerId, videoViews, video, videoAccessKey;

    /*Для фото*/
    private String photoDescription, photoOwnerId, photoId, photoAlbumId;

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public String getVideoAccessKey() {
        return videoAccessKey;
    }

    public void setVideoAccessKey(String videoAccessKey) {
        this.videoAccessKey = videoAccessKey;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(String videoDuration) {
        this.videoDuration = videoDuration;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this comment.
     */
    public ArrayList<String> getPhoto604() {
        return photo604;
    }

    /**
     * Appends instead of replacing: setPhoto604("a") then setPhoto604("b") leaves getPhoto604() as
     * [a, b], and duplicates are kept.
     */
    public void setPhoto604(String photo604) {
        this.photo604.add(photo604);
    }
    public ArrayList<String> getDocTitle() {
        return docTitle;
    }

    /**
     * Appends one title; the title for the document at index i must come from the i-th call.
     */
    public void setDocTitle(String docTitle) {
        this.docTitle.add(docTitle);
    }

    public ArrayList<String> getDocExt() {
        return docExt;
    }

    public void setDocExt(String docExt) {
        this.docExt.add(docExt);
    }

    public ArrayList<String> getDocUrl() {
        return docUrl;
    }

    /**
     * Appends, like every setDoc* method; calling it with null adds a null entry.
     */
    public void setDocUrl(String docUrl) {
        this.docUrl.add(docUrl);
    }

    public ArrayList<String> getDocSize() {
        return docSize;
    }

    public void setDocSize(String docSize) {
        this.docSize.add(docSize);
    }

    public ArrayList<String> getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId.add(docId);
    }

    public ArrayList<String> getDocOwnerId() {
        return docOwnerId;
    }

    public void setDocOwnerId(String docOwnerId) {
        this.docOwnerId.add(docOwnerId);
    }

    public ArrayList<String> getDocGif() {
        return docGif;
    }

    public void setDocGif(String docGif) {
        this.docGif.add(docGif);
    }

    public ArrayList<Integer> getDocGifWidth() {
        return docGifWidth;
    }

    /**
     * The int is autoboxed to Integer and appended.
     */
    public void setDocGifWidth(int docGifWidth) {
        this.docGifWidth.add(docGifWidth);
    }

    public ArrayList<Integer> getDocGifHeight() {
        return docGifHeight;
    }

    /**
     * Appends one height; pair it with the setDocGifWidth call for the same document to keep
     * widths and heights aligned.
     */
    public void setDocGifHeight(int docGifHeight) {
        this.docGifHeight.add(docGifHeight);
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoDescriptopn() {
        return videoDescriptopn;
    }

    public void setVideoDescriptopn(String videoDescriptopn) {
        this.videoDescriptopn = videoDescriptopn;
    }

    public String getVideoOwnerId() {
        return videoOwnerId;
    }

    public void setVideoOwnerId(String videoOwnerId) {
        this.videoOwnerId = videoOwnerId;
    }

    public String getVideoViews() {
        return videoViews;
    }

    public void setVideoViews(String videoViews) {
        this.videoViews = videoViews;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getPhotoDescription() {
        return photoDescription;
    }

    public void setPhotoDescription(String photoDescription) {
        this.photoDescription = photoDescription;
    }

    public String getPhotoOwnerId() {
        return photoOwnerId;
    }

    public void setPhotoOwnerId(String photoOwnerId) {
        this.photoOwnerId = photoOwnerId;
    }

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

    public String getPhotoAlbumId() {
        return photoAlbumId;
    }

    public void setPhotoAlbumId(String photoAlbumId) {
        this.photoAlbumId = photoAlbumId;
    }

    public String getSticker() {
        return sticker;
    }

    public void setSticker(String sticker) {
        this.sticker = sticker;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public int getLikesCount() {
        return likesCount;
    }

    /**
     * Replaces the count; there is no range check, so negatives are stored as given.
     */
    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public int getUserLike() {
        return userLike;
    }

    public void setUserLike(int userLike) {
        this.userLike = userLike;
    }

    public int getCanLike() {
        return canLike;
    }

    public void setCanLike(int canLike) {
        this.canLike = canLike;
    }

    public String getFirstNameCase() {
        return firstNameCase;
    }

    public void setFirstNameCase(String firstNameCase) {
        this.firstNameCase = firstNameCase;
    }

    public String getLastNameCase() {
        return lastNameCase;
    }

    public void setLastNameCase(String lastNameCase) {
        this.lastNameCase = lastNameCase;
    }

    public String getPhoto100() {
        return photo100;
    }

    public void setPhoto100(String photo100) {
        this.photo100 = photo100;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Stored independently of width; nothing here keeps width within maxWidth.
     */
    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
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

    public String getTextComment() {
        return textComment;
    }

    /**
     * Replaces the text; null is stored as given.
     */
    public void setTextComment(String textComment) {
        this.textComment = textComment;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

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

    /**
     * Replaces the URL, unlike setPhoto604, which appends.
     */
    public void setPhoto50(String photo50) {
        this.photo50 = photo50;
    }
}
