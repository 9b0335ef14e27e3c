/*
 * Callback given a file path once photo brightness editing completes.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.brightness;

public interface OnBrightnessListener {
  void onBrightnessPhotoCompleted(String filePath);
}
