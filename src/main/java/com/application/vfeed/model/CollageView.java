/*
 * Holds references to the widgets of one collage cell, namely a main image, two logo images, a
 * duration text and an extra layout, plus a list of URL strings; it only stores and returns them.
 */
package com.application.vfeed.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class CollageView {
    /**
     * Assigned by reference, so the list passed in is the one returned; null until set.
     */
    private ArrayList<String> urlsWithoutVideo;
    /**
     * All widget fields start null and stay so until their setters run.
     */
    private ImageView imageView, logo,  albumLogo;
    private TextView duration;
    private LinearLayout layoutExt;

    public ArrayList<String> getUrlsWithoutVideo() {
        return urlsWithoutVideo;
    }

    public void setUrlsWithoutVideo(ArrayList<String> urlsWithoutVideo) {
        this.urlsWithoutVideo = urlsWithoutVideo;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public TextView getDuration() {
        return duration;
    }

    public void setDuration(TextView duration) {
        this.duration = duration;
    }

    public LinearLayout getLayoutExt() {
        return layoutExt;
    }

    public void setLayoutExt(LinearLayout layoutExt) {
        this.layoutExt = layoutExt;
    }

    public ImageView getLogo() {
        return logo;
    }

    public void setLogo(ImageView logo) {
        this.logo = logo;
    }

    public ImageView getAlbumLogo() {
        return albumLogo;
    }

    public void setAlbumLogo(ImageView albumLogo) {
        this.albumLogo = albumLogo;
    }


}
