package com.application.vfeed.utils;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

/**
 * Runs one VK API method with parameters given as alternating name/value pairs, e.g.
 * {"owner_id", "1", "doc_id", "2"}. Pairs with an empty name are skipped.
 */
public class GetDataFromVK {

    public void setReqParam(String method, String[] params, GetResponseInterface responseInterface) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i] != null && params[i].length() > 0) {
                parameters.put(params[i], params[i + 1]);
            }
        }
        new VKRequest(method, parameters).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                responseInterface.getResponseVK(response);
            }

            /**
             * The message is VKError.toString(), e.g. "VKError (API error: ... code: 6; ...)".
             */
            @Override
            public void onError(VKError error) {
                responseInterface.onErrorResponse(error.toString());
            }
        });
    }

    public interface GetResponseInterface {
        void getResponseVK(VKResponse response);

        void onErrorResponse(String errorMessage);
    }
}
