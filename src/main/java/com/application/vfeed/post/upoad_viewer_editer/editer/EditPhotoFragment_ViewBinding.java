/*
 * Wires EditPhotoFragment's view fields to views looked up by id in the given layout, and drops
 * those references on unbind. The constructor must run before the fragment touches these fields.
 * After unbind, they are null again.
 */
package com.application.vfeed.post.upoad_viewer_editer.editer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.application.vfeed.R;

public class EditPhotoFragment_ViewBinding implements Unbinder {
  private EditPhotoFragment target;

  @UiThread
  public EditPhotoFragment_ViewBinding(EditPhotoFragment target, View source) {
    this.target = target;

    // Each lookup is required: ButterKnife throws if the id is absent from the source layout, and
    // the quoted field name appears in that error.
    target.ivPhotoView = Utils.findRequiredViewAsType(source, R.id.ivPhotoView, "field 'ivPhotoView'", ImageView.class);
    // ivLoading and saveButton need no cast, so they are bound as plain Views.
    target.ivLoading = Utils.findRequiredView(source, R.id.ivLoadingEdit, "field 'ivLoading'");
    target.listEdit = Utils.findRequiredViewAsType(source, R.id.listEdit, "field 'listEdit'", RecyclerView.class);
    target.saveButton = Utils.findRequiredView(source, R.id.ivCheck, "field 'saveButton'");
  }

  @Override
  @CallSuper
  public void unbind() {
    EditPhotoFragment target = this.target;
    // The target is cleared before the fields are nulled, so a second unbind call fails here
    // rather than repeating silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivPhotoView = null;
    target.ivLoading = null;
    target.listEdit = null;
    target.saveButton = null;
  }
}
