/*
 * Binds PlayerBaseActivity's three player views from a view tree and clears them again. Every view
 * is looked up as optional, so a layout without the player bar leaves all three fields null.
 */
package com.application.vfeed.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.application.vfeed.R;

/**
 * Binds and clears the views of PlayerBaseActivity. The player bar is optional, so a layout
 * without it binds null.
 */
public class PlayerBaseActivity_ViewBinding implements Unbinder {
    private PlayerBaseActivity target;

    @UiThread
    public PlayerBaseActivity_ViewBinding(PlayerBaseActivity target) {
        // When no view is given, the lookup runs over the window's whole decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PlayerBaseActivity_ViewBinding(PlayerBaseActivity target, View source) {
        this.target = target;

        target.playerFab = Utils.findOptionalViewAsType(source, R.id.player_fab, "field 'playerFab'", FloatingActionButton.class);
        target.playerBar = Utils.findOptionalViewAsType(source, R.id.player_bar, "field 'playerBar'", View.class);
        target.playerTitle = Utils.findOptionalViewAsType(source, R.id.player_title, "field 'playerTitle'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        PlayerBaseActivity target = this.target;
        // Unbinding is allowed once; a second call throws because target has already been cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields, so the binding itself no longer holds the activity.
        this.target = null;

        target.playerFab = null;
        target.playerBar = null;
        target.playerTitle = null;
    }
}
