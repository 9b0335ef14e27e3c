/*
 * Callback given a file path once photo filter editing completes.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer.edit_fragments.fillter;

public interface OnFilterListener {
  void onFilterPhotoCompleted(String filePath);
}
