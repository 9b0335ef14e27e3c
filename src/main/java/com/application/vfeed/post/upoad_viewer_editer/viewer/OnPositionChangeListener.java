/*
 * Callback that receives the position of the page a pager now shows.
 */
package com.application.vfeed.post.upoad_viewer_editer.viewer;

public interface OnPositionChangeListener {
    void onChange(int position);
}
