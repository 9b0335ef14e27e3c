package com.application.vfeed.utils;

import android.graphics.Bitmap;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a bitmap as a message photo through the VK SDK (photos.getMessagesUploadServer, the
 * upload itself, photos.saveMessagesPhoto) and reports it as an attachment string
 * "photo<owner_id>_<id>".
 */
public class UploadPhoto {

    private VKRequest request(Bitmap bitmap) {
        return VKApi.uploadMessagesPhotoRequest(new VKUploadImage(bitmap, VKImageParameters.jpgImage(0.9f)));
    }

    /**
     * Uploads in the background. progress gets the loaded share in percent; onComplete gets the
     * attachment string and the uploaded bitmap. Nothing is reported on failure.
     */
    public void async(Bitmap bitmap, Progress progress) {
        request(bitmap).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                if (bytesTotal > 0) {
                    progress.progress(bytesLoaded * 100 / bytesTotal);
                }
            }

            @Override
            public void onComplete(VKResponse response) {
                try {
                    progress.onComplete(attachment(response), bitmap);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
            }
        });
    }

    /**
     * Uploads on the calling thread (a worker thread, e.g. an IntentService). The result's id is
     * null when the upload failed.
     */
    public PhotoResult sync(Bitmap bitmap) {
        PhotoResult result = new PhotoResult(bitmap);
        request(bitmap).executeSyncWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    result.id = attachment(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return result;
    }

    private String attachment(VKResponse response) throws JSONException {
        JSONObject photo = response.json.getJSONArray("response").getJSONObject(0);
        return "photo" + photo.getString("owner_id") + "_" + photo.getString("id");
    }

    public interface Progress {
        void progress(long percent);

        void onComplete(String attachment, Bitmap preview);
    }

    public static class PhotoResult {
        private String id;
        private final Bitmap bitmap;

        PhotoResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public String getId() {
            return id;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
