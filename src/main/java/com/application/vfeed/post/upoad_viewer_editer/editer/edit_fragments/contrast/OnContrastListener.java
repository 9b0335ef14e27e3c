/*
 * Callback given a file path once photo contrast editing completes.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.contrast;

public interface OnContrastListener {
  void onContrastPhotoCompleted(String filePath);
}
