/*
 * Runs the VK SDK sign-in with a fixed permission set and handles its result. A successful login
 * adds the token to the stored accounts, registers push, and restarts the app at MainActivity. A
 * failed login shows a connection toast and leaves the user here.
 */
package com.application.vfeed.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.firebase.PushSettings;
import com.application.vfeed.utils.AccessToken;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

/**
 * Signs in through the VK SDK. The signed-in account is stored beside the others, push is
 * registered for it, and MainActivity opens as a fresh task.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * These permissions are requested at every login; a feature that needs another one must have
     * it added here.
     */
    private static final String[] SCOPE = {VKScope.FRIENDS, VKScope.WALL, VKScope.PHOTOS,
            VKScope.AUDIO, VKScope.VIDEO, VKScope.DOCS, VKScope.GROUPS, VKScope.MESSAGES,
            VKScope.NOTIFICATIONS, VKScope.OFFLINE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        findViewById(R.id.login_button).setOnClickListener(v -> VKSdk.login(this, SCOPE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false when the result is not its login result, and only
        // then is the default handling run.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                AccessToken.addNewAccount(res.accessToken, res.userId);
                new PushSettings().register();
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from
                // MainActivity cannot return to the login screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

            @Override
            public void onError(VKError error) {
                Toast.makeText(LoginActivity.this, R.string.check_internet, Toast.LENGTH_LONG).show();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
