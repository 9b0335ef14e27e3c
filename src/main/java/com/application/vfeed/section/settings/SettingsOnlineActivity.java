/*
 * Shows the online and message-reading preferences as four toggle switches and a three-way radio
 * group. Their state is read from SettingsShared, and each tap is written straight back to it.
 * onCreate inflates the layout, binds the view fields and sets up the slide menu, then calls
 * initUI. initUI seeds each control from the stored value and puts a click listener on the row
 * around it. The radio group is redrawn from SettingsShared after every change rather than from
 * the button that was tapped, so the stored value decides what is shown.
 */
package com.application.vfeed.section.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.application.vfeed.R;
import com.application.vfeed.activity.SlideMenuActivity;
import com.application.vfeed.utils.SwitchDarkTheme;

public class SettingsOnlineActivity extends SlideMenuActivity {
    /**
     * Each pair is a tappable row and the control inside it. The listeners sit on the rows, and
     * the inner switches and radio buttons are updated from code.
     */
    @BindView(R.id.read_reply_layout) View readReplyLayout;
    @BindView(R.id.read_reply_switch) SwitchDarkTheme readReplySwitch;
    @BindView(R.id.show_write_message_layout) RelativeLayout showWriteMessageLayout;
    @BindView(R.id.show_write_message_switch) SwitchDarkTheme showWriteMessageSwitch;
    @BindView(R.id.read_when_open_layout) View readWhenOpenLayout;
    @BindView(R.id.read_when_open_radio_button) RadioButton readWhenOpenRadioButton;
    @BindView(R.id.read_when_close_layout) View readWhenCloseLayout;
    @BindView(R.id.read_when_close_radio_button) RadioButton readWhenCloseRadioButton;
    @BindView(R.id.not_read_layout) View notReadLayout;
    @BindView(R.id.not_read_radio_button) RadioButton notReadRadioButton;
    @BindView(R.id.unread_close_button_layout) View showButtonCloseUnreadLayout;
    @BindView(R.id.unread_close_button_switch) SwitchDarkTheme showButtonCloseUnreadSwitch;
    @BindView(R.id.read_button_layout) View showButtonReadLayout;
    @BindView(R.id.read_button_switch) SwitchDarkTheme showButtonReadSwitch;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_online);
        // Binding must happen before initUI, because every field used there stays null until this
        // call fills it.
        ButterKnife.bind(this);
        initSlideMenu(R.color.transparent, R.color.transparent);
        initUI();
    }

    private void initUI() {
        readReplySwitch.setChecked(SettingsShared.isReadReply());
        readReplyLayout.setOnClickListener((v) -> {
            // Both lines read the old stored value before anything is written, so the switch and
            // the store flip together. For example, a stored true first sets the switch to false
            // and then stores false. The three toggles below follow the same pattern.
            readReplySwitch.setChecked(!SettingsShared.isReadReply());
            SettingsShared.setReadReply(!SettingsShared.isReadReply());
        });

        showWriteMessageSwitch.setChecked(SettingsShared.isShowWriteMessage());
        showWriteMessageLayout.setOnClickListener((v) -> {
            showWriteMessageSwitch.setChecked(!SettingsShared.isShowWriteMessage());
            SettingsShared.setShowWriteMessage(!SettingsShared.isShowWriteMessage());
        });

        showButtonCloseUnreadSwitch.setChecked(SettingsShared.isShowButtonCloseUnread());
        showButtonCloseUnreadLayout.setOnClickListener((v) -> {
            showButtonCloseUnreadSwitch.setChecked(!SettingsShared.isShowButtonCloseUnread());
            SettingsShared.setShowButtonCloseUnread(!SettingsShared.isShowButtonCloseUnread());
        });

        showButtonReadSwitch.setChecked(SettingsShared.isShowButtonRead());
        showButtonReadLayout.setOnClickListener((v) -> {
            showButtonReadSwitch.setChecked(!SettingsShared.isShowButtonRead());
            SettingsShared.setShowButtonRead(!SettingsShared.isShowButtonRead());
        });


        // 0: mark read when opened, 1: mark read when closed, 2: don't mark read
        updateReadStateButtons();
        readWhenOpenLayout.setOnClickListener((v) -> {
            // The value is stored first and the group redrawn after, so the buttons always show
            // what was saved.
            SettingsShared.setMarkMessagesAsRead(SettingsShared.READ_WHEN_DIALOG_OPEN);
            updateReadStateButtons();
        });

        readWhenCloseLayout.setOnClickListener((v) -> {
            SettingsShared.setMarkMessagesAsRead(SettingsShared.READ_WHEN_DIALOG_CLOSE);
            updateReadStateButtons();
        });

        notReadLayout.setOnClickListener((v) -> {
            SettingsShared.setMarkMessagesAsRead(SettingsShared.NOT_READ);
            updateReadStateButtons();
        });
    }


    private void updateReadStateButtons() {
        // Each branch checks exactly one button. The default branch covers READ_WHEN_DIALOG_OPEN
        // as well as any other stored value, so an unexpected value shows up as the first option.
        switch (SettingsShared.getMarkMessagesAsRead()) {
            case SettingsShared.READ_WHEN_DIALOG_CLOSE:
                readWhenOpenRadioButton.setChecked(false);
                readWhenCloseRadioButton.setChecked(true);
                notReadRadioButton.setChecked(false);
                break;
            case SettingsShared.NOT_READ:
                readWhenOpenRadioButton.setChecked(false);
                readWhenCloseRadioButton.setChecked(false);
                notReadRadioButton.setChecked(true);
                break;
            default:
                readWhenOpenRadioButton.setChecked(true);
                readWhenCloseRadioButton.setChecked(false);
                notReadRadioButton.setChecked(false);
                break;
        }
    }

}
