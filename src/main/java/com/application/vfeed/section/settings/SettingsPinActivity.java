/*
 * Lets the user turn PIN lock and fingerprint unlock on or off with two switches, whose state
 * lives in SharedHelper under the keys "pin" and "fingerprint". Switching either one on hands off
 * to PinCodeActivity, and switching off clears the stored values here. onResume mutes both
 * listeners, resyncs the switches from storage, then calls initUI to reattach the real listeners.
 * onActivityResult turns the PIN back off when PinCodeActivity reports that no PIN was set.
 */
package com.application.vfeed.section.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.widget.Switch;

import com.application.vfeed.R;
import com.application.vfeed.activity.BaseActivity;
import com.application.vfeed.utils.SharedHelper;

public class SettingsPinActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.settings_pin_activity);
        initUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The action bar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Detach listeners so syncing the switches with stored state triggers no actions
        ((Switch) findViewById(R.id.pin)).setOnCheckedChangeListener((compoundButton, b) -> {
        });
        ((Switch) findViewById(R.id.fingerprint)).setOnCheckedChangeListener((compoundButton, b) -> {
        });
        // A PIN counts as enabled whenever any string is stored under "pin". Only a null or absent
        // value means it is off.
        if (SharedHelper.getString("pin", null) == null) {
            ((Switch) findViewById(R.id.pin)).setChecked(false);
        } else {
            ((Switch) findViewById(R.id.pin)).setChecked(true);
        }
        if (SharedHelper.getBoolean("fingerprint", false)) {
            ((Switch) findViewById(R.id.fingerprint)).setChecked(true);
        } else {
            ((Switch) findViewById(R.id.fingerprint)).setChecked(false);
        }
        initUI();
    }

    private void initUI() {
        if (SharedHelper.getString("pin", null) != null)
            ((Switch) findViewById(R.id.pin)).setChecked(true);
        ((Switch) findViewById(R.id.pin)).setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                // The result is awaited under request code 8181, so onActivityResult can switch
                // the PIN back off if PinCodeActivity reports that none was saved.
                startActivityForResult(new Intent(this, PinCodeActivity.class), 8181);
            } else {
                // Turning the PIN off also clears fingerprint. Unchecking the fingerprint switch
                // below runs its listener as well, which stores false a second time.
                SharedHelper.set("pin", null);
                SharedHelper.set("fingerprint", false);
                ((Switch) findViewById(R.id.fingerprint)).setChecked(false);
            }
        });
        ((Switch) findViewById(R.id.fingerprint)).setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isChecked) {
                Intent intent = new Intent(this, PinCodeActivity.class);
                intent.putExtra("fingerprint", true);
                // This activity is started without waiting for a result, so the fingerprint switch
                // is only brought back in line with storage by the next onResume.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                SharedHelper.set("fingerprint", false);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only when data carries "pin" set to false explicitly. A missing extra defaults to
        // true and returns early, as does null data, for example when PinCodeActivity is left
        // without setting a result.
        if (data == null || data.getBooleanExtra("pin", true)) return;
        ((Switch) findViewById(R.id.pin)).setChecked(false);
        // The setChecked(false) above already runs the attached pin listener, which clears these
        // same keys, so these writes repeat that.
        SharedHelper.set("pin", null);
        SharedHelper.set("fingerprint", false);
    }
}
