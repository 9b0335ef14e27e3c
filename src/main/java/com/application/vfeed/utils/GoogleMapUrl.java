package com.application.vfeed.utils;

/**
 * URL of a Google static map image centred on a point, with a marker on it.
 */
public class GoogleMapUrl {

    /**
     * width and height are in pixels. The static maps API serves at most 640x640, so larger sizes
     * are halved and requested at scale 2.
     */
    public static String getUrl(String latitude, String longitude, int width, int height) {
        int scale = 1;
        if (width > 640 || height > 640) {
            scale = 2;
            width /= 2;
            height /= 2;
        }
        String point = latitude + "," + longitude;
        return "https://maps.googleapis.com/maps/api/staticmap?center=" + point
                + "&zoom=15&size=" + width + "x" + height + "&scale=" + scale
                + "&markers=color:red%7C" + point;
    }
}
