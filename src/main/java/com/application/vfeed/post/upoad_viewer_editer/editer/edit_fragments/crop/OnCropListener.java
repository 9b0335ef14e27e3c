/*
 * Callback given a file path once photo cropping completes.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.crop;

public interface OnCropListener {
  void onCropPhotoCompleted(String filePath);
}
