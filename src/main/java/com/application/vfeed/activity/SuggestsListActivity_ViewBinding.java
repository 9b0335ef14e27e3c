/*
 * Binds SuggestsListActivity's list and toolbar on top of the player views bound by the
 * superclass, and clears both sets.
 */
package com.application.vfeed.activity;

import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.internal.Utils;

import com.application.vfeed.R;

/**
 * Binds and clears the views of SuggestsListActivity; the superclass binding handles fields
 * inherited from the base activity.
 */
public class SuggestsListActivity_ViewBinding extends PlayerBaseActivity_ViewBinding {
    private SuggestsListActivity target;

    @UiThread
    public SuggestsListActivity_ViewBinding(SuggestsListActivity target) {
        // Binding from the decor view covers the whole window.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SuggestsListActivity_ViewBinding(SuggestsListActivity target, View source) {
        // The superclass binds the optional player views first.
        super(target, source);

        this.target = target;

        // Both views are required, so a layout without the recycler or the toolbar makes the
        // binding throw.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler, "field 'recyclerView'", RecyclerView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        SuggestsListActivity target = this.target;
        // A second unbind throws here before anything is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.toolbar = null;

        // The superclass clears its own fields last, and its own target check then runs once.
        super.unbind();
    }
}
