/*
 * Callback given a file path once photo saturation editing completes.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.saturation;

public interface OnSaturationListener {
  void onSaturationPhotoCompleted(String filePath);
}
