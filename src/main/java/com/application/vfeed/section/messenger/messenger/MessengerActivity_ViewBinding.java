/*
 * Binds the messenger screen's views for the jump-down button, the pinned message bar, the read
 * marker and the message-edit bar onto MessengerActivity fields, after the parent binding has
 * bound the shared player views. unbind clears those fields in reverse, then lets the parent clean
 * up, and may run only once per binding.
 */
package com.application.vfeed.section.messenger.messenger;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.application.vfeed.R;
import com.application.vfeed.activity.PlayerBaseActivity_ViewBinding;

public class MessengerActivity_ViewBinding extends PlayerBaseActivity_ViewBinding {
  private MessengerActivity target;

  /**
   * Uses the activity window's decor view as the root, so every id is searched across the whole
   * screen.
   */
  @UiThread
  public MessengerActivity_ViewBinding(MessengerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MessengerActivity_ViewBinding(MessengerActivity target, View source) {
    // The parent binds its own fields first, so the player views exist before these lookups run.
    super(target, source);

    this.target = target;

    // Each lookup throws if the id is absent from the layout, so a layout change that drops one of
    // these views fails at bind time.
    target.downButtonLayout = Utils.findRequiredView(source, R.id.down_button_layout, "field 'downButtonLayout'");
    target.pinMessageLayout = Utils.findRequiredView(source, R.id.pin_message_layout, "field 'pinMessageLayout'");
    target.pinMessageRemove = Utils.findRequiredView(source, R.id.pin_message_remove, "field 'pinMessageRemove'");
    target.pinMessageBody = Utils.findRequiredViewAsType(source, R.id.pin_message_body, "field 'pinMessageBody'", TextView.class);
    target.readMessageLayout = Utils.findRequiredView(source, R.id.read_message_layout, "field 'readMessageLayout'");
    target.readMessageIcon = Utils.findRequiredViewAsType(source, R.id.read_message_icon, "field 'readMessageIcon'", ImageView.class);
    target.editMessageLayout = Utils.findRequiredView(source, R.id.edit_message_layout, "field 'editMessageLayout'");
    target.editMessageClose = Utils.findRequiredView(source, R.id.edit_message_close, "field 'editMessageClose'");
    target.editMessageBody = Utils.findRequiredViewAsType(source, R.id.edit_message_body, "field 'editMessageBody'", TextView.class);
  }

  @Override
  public void unbind() {
    MessengerActivity target = this.target;
    // A second unbind throws because target was already nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the view references held by the activity.
    target.downButtonLayout = null;
    target.pinMessageLayout = null;
    target.pinMessageRemove = null;
    target.pinMessageBody = null;
    target.readMessageLayout = null;
    target.readMessageIcon = null;
    target.editMessageLayout = null;
    target.editMessageClose = null;
    target.editMessageBody = null;

    // The parent is unbound last, mirroring the bind order.
    super.unbind();
  }
}
