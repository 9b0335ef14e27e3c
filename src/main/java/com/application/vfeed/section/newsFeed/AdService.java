package com.application.vfeed.section.newsFeed;

/**
 * Stand-in for the ad service that the app starts at launch: ad services are not rebuilt here,
 * so start() loads nothing and no ads are shown.
 */
public class AdService {

    public void start() {
    }
}
