/*
 * Drives a four-digit PIN entry: a TextWatcher calls onPinEntered as soon as the field holds four
 * characters, and onPinEntered compares the code with the "pin" value in SharedHelper to choose
 * between set-up, check and mismatch. firstInput keeps the first of the two set-up entries between
 * calls, and fingerprintSignal lets onDestroy stop a running fingerprint scan. Every successful
 * path calls VKinit.setPasswordChecked(true) before finish().
 */
package com.application.vfeed.section.settings;

import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.VKinit;
import com.application.vfeed.utils.SharedHelper;

/**
 * PIN screen, not itself PIN-guarded. With no stored "pin" it sets one: the code is typed twice
 * and the result carries "pin" true, or false when left. With a stored pin it checks the code and
 * marks the password checked; with the "fingerprint" extra a right code turns fingerprint unlock
 * on. With fingerprint unlock on, a check also accepts the device's fingerprint reader. Leaving a
 * check sends the app to the background.
 */
public class PinCodeActivity extends AppCompatActivity {

    private static final int PIN_LENGTH = 4;
    private String firstInput;
    private EditText input;
    private TextView title;
    /**
     * Non-null only once a fingerprint scan was started; cancelled in onDestroy so the sensor
     * listener does not outlive the screen.
     */
    private CancellationSignal fingerprintSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_code_activity);
        title = (TextView) findViewById(R.id.pin_title);
        input = (EditText) findViewById(R.id.pin_input);
        title.setText(SharedHelper.getString("pin", null) == null ? "Придумайте PIN-код" : "Введите PIN-код");
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only exactly four characters trigger the check; onPinEntered clears the field,
                // which fires this watcher again with length 0, and that call is ignored.
                if (s.length() == PIN_LENGTH)
                    onPinEntered(s.toString());
            }
        });
        // Fingerprint is offered only for a plain check: a pin is stored, fingerprint unlock is
        // on, and this is not the screen that enables fingerprint, which must prove the PIN.
        if (SharedHelper.getString("pin", null) != null && SharedHelper.getBoolean("fingerprint", false)
                && !getIntent().getBooleanExtra("fingerprint", false))
            listenFingerprint();
    }

    private void listenFingerprint() {
        // FingerprintManager exists from API 23; below that, or with no reader or no enrolled
        // finger, only the PIN works.
        if (Build.VERSION.SDK_INT < 23) return;
        FingerprintManager manager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) return;
        fingerprintSignal = new CancellationSignal();
        manager.authenticate(null, fingerprintSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                VKinit.setPasswordChecked(true);
                finish();
            }

            @Override
            public void onAuthenticationFailed() {
                // A failed match keeps the scan running; only the title changes.
                title.setText("Отпечаток не распознан");
            }
        }, null);
    }

    @Override
    protected void onDestroy() {
        if (fingerprintSignal != null) fingerprintSignal.cancel();
        super.onDestroy();
    }

    private void onPinEntered(String pin) {
        String stored = SharedHelper.getString("pin", null);
        // Cleared first so every outcome starts the next entry from an empty field.
        input.setText("");
        if (stored == null) {
            if (firstInput == null) {
                firstInput = pin;
                title.setText("Повторите PIN-код");
            } else if (firstInput.equals(pin)) {
                SharedHelper.set("pin", pin);
                VKinit.setPasswordChecked(true);
                setResult(RESULT_OK, new Intent().putExtra("pin", true));
                finish();
            } else {
                // A mismatch restarts set-up from the first entry, e.g. 1234 followed by 1243 asks
                // for a new code.
                firstInput = null;
                title.setText("Коды не совпадают. Придумайте PIN-код");
            }
        } else if (stored.equals(pin)) {
            if (getIntent().getBooleanExtra("fingerprint", false))
                SharedHelper.set("fingerprint", true);
            VKinit.setPasswordChecked(true);
            finish();
        } else {
            title.setText("Неверный PIN-код");
        }
    }

    @Override
    public void onBackPressed() {
        if (SharedHelper.getString("pin", null) == null) {
            setResult(RESULT_CANCELED, new Intent().putExtra("pin", false));
            finish();
        } else if (getIntent().getBooleanExtra("fingerprint", false)) {
            SharedHelper.set("fingerprint", false);
            finish();
        } else {
            moveTaskToBack(true);
        }
    }
}
