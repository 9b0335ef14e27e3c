/*
 * Registers and unregisters this device for VK push delivery. register() sends the Firebase token,
 * the ANDROID_ID as device id and a fixed JSON of per-type push settings to
 * account.registerDevice. unregister() removes the same device id and reports completion through
 * Result. Both retry after one second when the error text contains "code: 6".
 */
package com.application.vfeed.firebase;

import android.os.Handler;
import android.provider.Settings;

import com.application.vfeed.utils.DisplayMetrics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

public class PushSettings {

    public void register() {

        // The types switched on here include friend, chat and mention, which
        // MyFirebaseMessagingService does not handle; it acts only on msg, reply, comment and
        // like.
        String settings = "{\"msg\":\"on\",\"like\":[\"on\"],\"chat\":\"on\", \"friend\":\"on\", \"reply\":\"on\", \"mention\":\"fr_of_fr\",\"comment\":\"on\"}";


        // The token is read at call time, and a retry reads it again.
        VKRequest request = new VKRequest("account.registerDevice", VKParameters.from("token", FirebaseInstanceId
                .getInstance()
                .getToken(),
                "device_model", "android",
                "device_id", getDeviceId(),
                "system_version", 1, "settings", settings));

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
            }

            @Override
            public void onError(VKError error) {
                if (error.toString().contains("code: 6")) {
                    // Если запросов слишком много попробуем снова получить данные
                    new Handler().postDelayed(() -> {
                        register();
                    }, 1000);
                }
                super.onError(error);
            }
        });
    }

    public void unregister(Result result) {
        VKRequest request = new VKRequest("account.unregisterDevice", VKParameters.from("device_id", getDeviceId()));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // onSuccess is called only on success; for errors without "code: 6" the caller is
                // never called back.
                result.onSuccess();
            }

            @Override
            public void onError(VKError error) {
                if (error.toString().contains("code: 6")) {
                    // Если запросов слишком много попробуем снова получить данные
                    new Handler().postDelayed(() -> {
                        unregister(result);
                    }, 1000);
                }
                super.onError(error);
            }
        });
    }

    /**
     * register and unregister read the same ANDROID_ID value, so unregister removes the device
     * entry that register created.
     */
    private String getDeviceId() {
        return Settings.Secure.getString(DisplayMetrics.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Receives the unregister completion; there is no failure callback.
     */
    public interface Result {
        void onSuccess();
    }
}
