/*
 * Uploads the recorded voice file in three chained steps, each started from the previous one's
 * success callback. docs.getUploadServer returns an upload address, the file is posted there as
 * multipart form data on an io thread, and the returned "file" token goes to docs.save. The saved
 * voice is reported as a "doc" AttachmentModel with doc type 5. A failure at any step calls
 * onError and stops the chain.
 */
package com.application.vfeed.section.messenger.messenger;

import android.os.Environment;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the file recorded by CustomRecordAudio as a voice message: docs.getUploadServer with
 * type audio_message, a multipart POST of the file to upload_url, then docs.save. The saved
 * document comes back as a "doc" attachment of doc type 5; the caller sends it.
 */
public class SendVoiceMessage {
    /**
     * Fixed recording path on external storage; the recording must already be there before this
     * class is constructed.
     */
    private final String fileName = Environment.getExternalStorageDirectory() + "/1.3gp";

    public interface SendResult {
        void onSuccess(AttachmentModel attachmentModel);

        void onError();
    }

    /**
     * Construction starts the whole chain at once; the caller learns the outcome only through
     * sendResult.
     */
    public SendVoiceMessage(SendResult sendResult) {
        VKRequest request = new VKRequest("docs.getUploadServer", VKParameters.from("type", "audio_message"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // A response without upload_url ends the chain through onError.
                    upload(response.json.getJSONObject("response").getString("upload_url"), sendResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendResult.onError();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                sendResult.onError();
            }
        });
    }

    private void upload(String uploadUrl, SendResult sendResult) {
        // Runs the file read and the blocking HTTP call on an io thread; the result is delivered
        // on the main thread.
        Observable.fromCallable(() -> {
            File file = new File(fileName);
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("audio/amr"), file))
                    .build();
            OkHttpClient client = new OkHttpClient.Builder()
                    .readTimeout(25, TimeUnit.SECONDS)
                    .connectTimeout(25, TimeUnit.SECONDS)
                    .build();
            // execute() is synchronous, which is acceptable only because this callable runs off
            // the main thread.
            Response response = client.newCall(new Request.Builder().url(uploadUrl).post(body).build()).execute();
            // The upload response must carry a "file" field; otherwise the exception reaches the
            // error handler below and onError is called.
            return new JSONObject(response.body().string()).getString("file");
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> save(file, sendResult), throwable -> {
                    throwable.printStackTrace();
                    sendResult.onError();
                });
    }

    private void save(String file, SendResult sendResult) {
        VKRequest request = new VKRequest("docs.save", VKParameters.from("file", file, "title", "voice_message"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // id, owner_id, duration, waveform and link_mp3 are all required; if any is
                    // missing, onError is called instead of onSuccess.
                    JSONObject voice = response.json.getJSONObject("response").getJSONObject("audio_message");
                    AttachmentModel attachmentModel = new AttachmentModel();
                    attachmentModel.setType("doc");
                    attachmentModel.setDocType(5);
                    attachmentModel.setId(voice.getString("id"));
                    attachmentModel.setOwnerId(voice.getString("owner_id"));
                    attachmentModel.setDuration(voice.getInt("duration"));
                    attachmentModel.setWaveform(voice.getJSONArray("waveform").toString());
                    attachmentModel.setDocUrl(voice.getString("link_mp3"));
                    // access_key is optional and stays unset when absent.
                    if (!voice.isNull("access_key")) attachmentModel.setAccesKey(voice.getString("access_key"));
                    sendResult.onSuccess(attachmentModel);
                } catch (JSONException e) {
                    e.printStackTrace();
                    sendResult.onError();
                }
            }

            @Override
            public void onError(VKError error) {
                // The listener's default handling runs first, then the caller is told of the
                // failure.
                super.onError(error);
                sendResult.onError();
            }
        });
    }
}
