/*
 * Shows three switches for the dialog named by the "userId" extra and writes every change straight
 * into SharedHelper under keys that end with that id. The custom switch controls the other two:
 * they can be changed only while it is on, and toggling it also stores their current state.
 * Nothing is read back after creation, so the screen's state and the stored values stay in step
 * only through the listeners.
 */
package com.application.vfeed.section.messenger.dialog_settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Switch;

import com.application.vfeed.R;
import com.application.vfeed.activity.BaseActivity;
import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.SharedHelper;

/**
 * Per-dialog settings (extra "userId"). When "dialogSettingsCustomSwitch" + userId is on, the chat
 * screen takes "dialogReadMessageCustomSwitch" + userId (mark messages read) and
 * "dialogNoteAboutTypingCustomSwitch" + userId (send the typing flag) instead of the global
 * settings.
 */
public class DialogSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messenger_dialog_settings_activity);
        setTitle("Настройки диалога");
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String userId = getIntent().getStringExtra("userId");
        Switch custom = findViewById(R.id.dialog_settings_custom);
        Switch read = findViewById(R.id.dialog_settings_read);
        Switch typing = findViewById(R.id.dialog_settings_typing);

        // A dialog with no stored flag counts as not customised.
        custom.setChecked(SharedHelper.getBoolean("dialogSettingsCustomSwitch" + userId, false));
        // Until the dialog has its own values the switches show the global ones.
        read.setChecked(SharedHelper.getBoolean("dialogReadMessageCustomSwitch" + userId,
                SettingsShared.getMarkMessagesAsRead() != SettingsShared.NOT_READ));
        typing.setChecked(SharedHelper.getBoolean("dialogNoteAboutTypingCustomSwitch" + userId,
                SettingsShared.isShowWriteMessage()));
        // While customisation is off the two switches stay greyed out, so their values cannot
        // drift from what the chat screen would actually use.
        read.setEnabled(custom.isChecked());
        typing.setEnabled(custom.isChecked());

        // Toggling saves the read and typing switches exactly as shown, so a dialog that never had
        // its own values gets the global defaults stored as its own the moment customisation is
        // first switched on.
        custom.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedHelper.set("dialogSettingsCustomSwitch" + userId, isChecked);
            SharedHelper.set("dialogReadMessageCustomSwitch" + userId, read.isChecked());
            SharedHelper.set("dialogNoteAboutTypingCustomSwitch" + userId, typing.isChecked());
            read.setEnabled(isChecked);
            typing.setEnabled(isChecked);
        });
        read.setOnCheckedChangeListener((buttonView, isChecked) ->
                SharedHelper.set("dialogReadMessageCustomSwitch" + userId, isChecked));
        typing.setOnCheckedChangeListener((buttonView, isChecked) ->
                SharedHelper.set("dialogNoteAboutTypingCustomSwitch" + userId, isChecked));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen rather than navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
