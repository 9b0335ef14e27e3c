package com.application.vfeed.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One item of the news feed or of a wall, as parsed by ParseData.getFeed. Serializable so it can
 * travel in an Intent extra ("feedCard").
 */
public class FeedCard implements Serializable {

    /**
     * "post", "photo" or "video": the likes/comments type of the item.
     */
    private String type;
    /**
     * Author of the item: a user id, or a negative group id.
     */
    private String sourceId;
    /**
     * Owner of the wall the post is on.
     */
    private String ownerId;
    private String postId;
    /**
     * Unix time in seconds.
     */
    private long date;
    private String text;
    /**
     * Author's display name.
     */
    private String name;
    /**
     * Author's avatar URL.
     */
    private String photo;
    /**
     * Photo attachment URLs.
     */
    private ArrayList<String> photos = new ArrayList<>();
    /**
     * MP4 URLs of gif doc attachments; empty when the post has no gif.
     */
    private ArrayList<String> gifMp4 = new ArrayList<>();
    /**
     * Preview image URLs, one per gifMp4 entry.
     */
    private ArrayList<String> gifPreview = new ArrayList<>();
    private String videoTitle;
    private String videoPhoto;
    /**
     * First video attachment as "<owner_id>_<id>".
     */
    private String videoId;
    private String videoAccessKey;
    private String linkUrl;
    private String linkTitle;
    /**
     * Counters are strings; an empty string means zero.
     */
    private String likes = "";
    private String reposts = "";
    private String comments = "";
    private String views = "";
    /**
     * "1" when the current user liked the item.
     */
    private String userLikes;
    /**
     * "1" when the current user may like the item.
     */
    private String canLike;
    private String canComment;
    /**
     * Author of the reposted item (copy_history), or null for an original post.
     */
    private String userIdRe;
    private String nameRe;
    private String photoRe;
    private String textRe;
    /**
     * -1 marks a suggested post waiting for approval.
     */
    private int suggestsCount;
    /**
     * Number of users who liked the item, for the "liked by" line.
     */
    private int likesListCount;
    /**
     * Avatars of the first likers.
     */
    private ArrayList<String> likesListPhotos = new ArrayList<>();
    /**
     * First names of the first likers.
     */
    private ArrayList<String> likesListFirstNames = new ArrayList<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getPostId() {
        return postId;
    }

    public void setPostId(String postId) {
        this.postId = postId;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public ArrayList<String> getPhotos() {
        return photos;
    }

    public void setPhotos(ArrayList<String> photos) {
        this.photos = photos;
    }

    public ArrayList<String> getGifMp4() {
        return gifMp4;
    }

    public void setGifMp4(ArrayList<String> gifMp4) {
        this.gifMp4 = gifMp4;
    }

    public ArrayList<String> getGifPreview() {
        return gifPreview;
    }

    public void setGifPreview(ArrayList<String> gifPreview) {
        this.gifPreview = gifPreview;
    }

    public String getVideoTitle() {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle) {
        this.videoTitle = videoTitle;
    }

    public String getVideoPhoto() {
        return videoPhoto;
    }

    public void setVideoPhoto(String videoPhoto) {
        this.videoPhoto = videoPhoto;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getVideoAccessKey() {
        return videoAccessKey;
    }

    public void setVideoAccessKey(String videoAccessKey) {
        this.videoAccessKey = videoAccessKey;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public String getLikes() {
        return likes;
    }

    public void setLikes(String likes) {
        this.likes = likes;
    }

    public String getReposts() {
        return reposts;
    }

    public void setReposts(String reposts) {
        this.reposts = reposts;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getViews() {
        return views;
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getUserLikes() {
        return userLikes;
    }

    public void setUserLikes(String userLikes) {
        this.userLikes = userLikes;
    }

    public String getCanLike() {
        return canLike;
    }

    public void setCanLike(String canLike) {
        this.canLike = canLike;
    }

    public String getCanComment() {
        return canComment;
    }

    public void setCanComment(String canComment) {
        this.canComment = canComment;
    }

    public String getUserIdRe() {
        return userIdRe;
    }

    public void setUserIdRe(String userIdRe) {
        this.userIdRe = userIdRe;
    }

    public String getNameRe() {
        return nameRe;
    }

    public void setNameRe(String nameRe) {
        this.nameRe = nameRe;
    }

    public String getPhotoRe() {
        return photoRe;
    }

    public void setPhotoRe(String photoRe) {
        this.photoRe = photoRe;
    }

    public String getTextRe() {
        return textRe;
    }

    public void setTextRe(String textRe) {
        this.textRe = textRe;
    }

    public int getSuggestsCount() {
        return suggestsCount;
    }

    public void setSuggestsCount(int suggestsCount) {
        this.suggestsCount = suggestsCount;
    }

    public int getLikesListCount() {
        return likesListCount;
    }

    public void setLikesListCount(int likesListCount) {
        this.likesListCount = likesListCount;
    }

    public ArrayList<String> getLikesListPhotos() {
        return likesListPhotos;
    }

    public void setLikesListPhotos(ArrayList<String> likesListPhotos) {
        this.likesListPhotos = likesListPhotos;
    }

    public ArrayList<String> getLikesListFirstNames() {
        return likesListFirstNames;
    }

    public void setLikesListFirstNames(ArrayList<String> likesListFirstNames) {
        this.likesListFirstNames = likesListFirstNames;
    }
}
