/*
 * Looks up the notification settings of one conversation for this device and reports them through
 * a ResultListener. get sends account.getPushSettings with the device's ANDROID_ID, scans the
 * returned conversation items for a matching peer_id, and calls onSuccess or onNull. onDestroy
 * sets a flag that silences any later reply.
 */
package com.application.vfeed.section.messenger;

import android.provider.Settings;

import com.application.vfeed.utils.DisplayMetrics;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPushSettings {
    /**
     * Checked only at the start of onComplete. Once onDestroy sets it, a reply that arrives later
     * makes no callback.
     */
    private boolean destroy;


    public interface ResultListener {
        void onSuccess(int sound, long disabledUntil);

        void onNull();
    }

    public void get(boolean isChat, String id, ResultListener resultListener) {
        String deviceId = Settings.Secure.getString(DisplayMetrics.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        VKRequest request = new VKRequest("account.getPushSettings", VKParameters.from("device_id", deviceId));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                if (destroy)
                    return;
                try {
                    JSONObject settings = response.json.getJSONObject("response").getJSONObject("conversations");
                    if (!settings.isNull("items")) {
                        JSONArray items = settings.getJSONArray("items");
                        for (int i = 0; i < items.length(); i++) {
                            // A dialog matches on the peer_id string. A chat matches when peer_id
                            // equals the id plus 2000000000, so chat 5 matches 2000000005. The
                            // first matching item wins.
                            if (id != null && (items.getJSONObject(i).getString("peer_id").equals(id) && !isChat
                                    || items.getJSONObject(i).getInt("peer_id") == Integer.valueOf(id) + 2000000000 && isChat)) {
                                resultListener.onSuccess(items.getJSONObject(i).getInt("sound"),
                                        items.getJSONObject(i).getLong("disabled_until"));
                                return;
                            }
                        }
                        // onNull fires only when items exists and nothing matched. A null items
                        // field or a JSON error ends with no callback at all.
                        if (id != null) {
                            resultListener.onNull();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void onDestroy() {
        destroy = true;
    }
}
