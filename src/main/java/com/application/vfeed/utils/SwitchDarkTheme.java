/*
 * All three constructors pass through init, which recolours the switch only when DisplayMetrics
 * reports night mode; in day mode it keeps its theme colours.
 */
package com.application.vfeed.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

import com.application.vfeed.R;

/**
 * A switch that recolours itself for night mode: light text, accent thumb and track when on,
 * light grey when off.
 */
public class SwitchDarkTheme extends SwitchCompat {

    public SwitchDarkTheme(Context context) {
        super(context);
        init(context);
    }

    public SwitchDarkTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwitchDarkTheme(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (!DisplayMetrics.isNightMode()) {
            return;
        }
        int on = ContextCompat.getColor(context, R.color.colorAccent);
        int off = ContextCompat.getColor(context, R.color.night_mode_white_text);
        // States are matched in order: checked takes the accent colour, and the empty state set
        // matches anything else, so it must stay last.
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{on, off});
        // The label always uses the off colour, whatever the checked state.
        setTextColor(off);
        setThumbTintList(colors);
        setTrackTintList(colors);
    }
}
