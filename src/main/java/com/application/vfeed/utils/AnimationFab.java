package com.application.vfeed.utils;

import android.view.View;

/**
 * Shows and hides the chat's "scroll down" button with a scale and fade animation.
 */
public class AnimationFab {

    private static final int DURATION = 200;

    private View button;
    private boolean opened;

    /**
     * Starts hidden, so the first open() animates in.
     */
    public void initDownButton(View button) {
        this.button = button;
        button.setScaleX(0f);
        button.setScaleY(0f);
        button.setAlpha(0f);
        opened = false;
    }

    public void open() {
        if (opened) {
            return;
        }
        opened = true;
        button.setVisibility(View.VISIBLE);
        button.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(DURATION).start();
    }

    public void close() {
        if (!opened) {
            return;
        }
        opened = false;
        button.animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(DURATION)
                .withEndAction(() -> {
                    if (!opened) {
                        button.setVisibility(View.GONE);
                    }
                }).start();
    }

    /**
     * Stops a running open animation where it is, so a following close() starts from there.
     */
    public void clearAnimateOpen() {
        button.animate().cancel();
    }
}
