package com.klinker.android.simple_videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for klinker's SimpleVideoView (com.klinker:simple-videoview, not on Maven Central): a
 * plain view that takes the video address to play; there is no video renderer on this host.
 */
public class SimpleVideoView extends FrameLayout {
    private String videoUrl;
    private boolean showSpinner = true;
    private boolean playing;

    public SimpleVideoView(Context context) {
        super(context);
    }

    public SimpleVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShowSpinner(boolean showSpinner) {
        this.showSpinner = showSpinner;
    }

    public void start(String url) {
        videoUrl = url;
        playing = true;
    }

    public void release() {
        playing = false;
    }
}
