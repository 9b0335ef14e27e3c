/*
 * Deprecated holder pairing one main View with a list of CollageView objects; the setter keeps the
 * caller's list itself, so later changes to it show through getCollageViews.
 */
package com.application.vfeed.model;

import android.view.View;

import java.util.ArrayList;

@Deprecated
public class CollageModel {
    private View collageMainView;
    private ArrayList<CollageView> collageViews;

    public View getCollageMainView() {
        return collageMainView;
    }

    public void setCollageMainView(View collageMainView) {
        this.collageMainView = collageMainView;
    }

    public ArrayList<CollageView> getCollageViews() {
        return collageViews;
    }

    public void setCollageViews(ArrayList<CollageView> collageViews) {
        this.collageViews = collageViews;
    }
}
