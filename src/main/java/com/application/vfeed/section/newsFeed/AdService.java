package com.application.vfeed.section.newsFeed;

/**
 * The ad service that the app starts at launch. start() loads nothing, so no ads are shown.
 */
public class AdService {

    public void start() {
    }
}
