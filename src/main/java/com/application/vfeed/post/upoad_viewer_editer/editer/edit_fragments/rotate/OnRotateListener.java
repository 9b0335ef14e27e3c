/*
 * Callback given a file path once photo rotation completes.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.rotate;

public interface OnRotateListener {
  void onRotatePhotoCompleted(String filePath);
}
