/*
 * Formats a duration in seconds as h:mm:ss or mm:ss; for example 3725 gives 1:02:05 and 65 gives
 * 01:05.
 */
package com.application.vfeed.post.util;

public class DurationChange {

    public String get(int time) {


        int h = time / 3600;
        int m = (time - h * 3600) / 60;
        int s = time - h * 3600 - m * 60;

        String hs ="";
        String ms ="";

        if (h>0) hs = h +":";
        if (m>=0){
            if (m<10) ms = "0" + m + ':';
            else ms = m +":";
        }

        String ss = String.valueOf(s);
        if (s<10) ss = "0"+ss;

        return hs+ms+ss;
    }

}
