/*
 * Connects the SettingsOnlineActivity view fields to views found by id under a root view, and
 * disconnects them again. The constructor runs the parent binding first, then looks up each id and
 * assigns it to the matching field. unbind clears those same fields and then hands off to the
 * parent. The stored target records whether the binding is still live, which lets unbind work only
 * once.
 */
package com.application.vfeed.section.settings;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import butterknife.internal.Utils;

import com.application.vfeed.R;
import com.application.vfeed.activity.PlayerBaseActivity_ViewBinding;
import com.application.vfeed.utils.SwitchDarkTheme;

public class SettingsOnlineActivity_ViewBinding extends PlayerBaseActivity_ViewBinding {
    private SettingsOnlineActivity target;

    @UiThread
    public SettingsOnlineActivity_ViewBinding(SettingsOnlineActivity target) {
        // The window's decor view is the search root, so any view in the activity's inflated
        // layout can be found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SettingsOnlineActivity_ViewBinding(SettingsOnlineActivity target, View source) {
        super(target, source);

        this.target = target;

        // findRequiredView throws an exception naming the field when the id is missing under
        // source. The AsType variants also cast to the given class, so a layout element of the
        // wrong type fails here rather than later in initUI.
        target.readReplyLayout = Utils.findRequiredView(source, R.id.read_reply_layout, "field 'readReplyLayout'");
        target.readReplySwitch = Utils.findRequiredViewAsType(source, R.id.read_reply_switch, "field 'readReplySwitch'", SwitchDarkTheme.class);
        // This row is cast to RelativeLayout while the other rows stay plain View, matching the
        // field types declared in the activity.
        target.showWriteMessageLayout = Utils.findRequiredViewAsType(source, R.id.show_write_message_layout, "field 'showWriteMessageLayout'", RelativeLayout.class);
        target.showWriteMessageSwitch = Utils.findRequiredViewAsType(source, R.id.show_write_message_switch, "field 'showWriteMessageSwitch'", SwitchDarkTheme.class);
        target.readWhenOpenLayout = Utils.findRequiredView(source, R.id.read_when_open_layout, "field 'readWhenOpenLayout'");
        target.readWhenOpenRadioButton = Utils.findRequiredViewAsType(source, R.id.read_when_open_radio_button, "field 'readWhenOpenRadioButton'", RadioButton.class);
        target.readWhenCloseLayout = Utils.findRequiredView(source, R.id.read_when_close_layout, "field 'readWhenCloseLayout'");
        target.readWhenCloseRadioButton = Utils.findRequiredViewAsType(source, R.id.read_when_close_radio_button, "field 'readWhenCloseRadioButton'", RadioButton.class);
        target.notReadLayout = Utils.findRequiredView(source, R.id.not_read_layout, "field 'notReadLayout'");
        target.notReadRadioButton = Utils.findRequiredViewAsType(source, R.id.not_read_radio_button, "field 'notReadRadioButton'", RadioButton.class);
        target.showButtonCloseUnreadLayout = Utils.findRequiredView(source, R.id.unread_close_button_layout, "field 'showButtonCloseUnreadLayout'");
        target.showButtonCloseUnreadSwitch = Utils.findRequiredViewAsType(source, R.id.unread_close_button_switch, "field 'showButtonCloseUnreadSwitch'", SwitchDarkTheme.class);
        target.showButtonReadLayout = Utils.findRequiredView(source, R.id.read_button_layout, "field 'showButtonReadLayout'");
        target.showButtonReadSwitch = Utils.findRequiredViewAsType(source, R.id.read_button_switch, "field 'showButtonReadSwitch'", SwitchDarkTheme.class);
    }

    @Override
    public void unbind() {
        SettingsOnlineActivity target = this.target;
        // A second unbind finds target already null and throws, so the clearing below never runs
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.readReplyLayout = null;
        target.readReplySwitch = null;
        target.showWriteMessageLayout = null;
        target.showWriteMessageSwitch = null;
        target.readWhenOpenLayout = null;
        target.readWhenOpenRadioButton = null;
        target.readWhenCloseLayout = null;
        target.readWhenCloseRadioButton = null;
        target.notReadLayout = null;
        target.notReadRadioButton = null;
        target.showButtonCloseUnreadLayout = null;
        target.showButtonCloseUnreadSwitch = null;
        target.showButtonReadLayout = null;
        target.showButtonReadSwitch = null;

        // The child fields are cleared before the parent unbinds, the reverse of the constructor's
        // order.
        super.unbind();
    }
}
