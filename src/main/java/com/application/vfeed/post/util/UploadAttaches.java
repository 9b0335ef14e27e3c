/*
 * Starts asynchronous uploads from the constructor for each attachment model in the list that has
 * no attachment string yet, and writes the returned string into that model on completion. Models
 * typed "doc" go through a document upload request; other non-null models, typed or not, are
 * decoded to a bitmap and sent through UploadPhoto. Image models get their bitmap set and
 * UploadResult fired before the upload and again after it, when the bitmap is cleared. Completions
 * find their model with indexOf on the shared list rather than the loop index.
 */
package com.application.vfeed.post.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.utils.UploadPhoto;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.docs.VKUploadDocRequest;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UploadAttaches {

    public interface UploadResult{
        void onUpdateAdapter(ArrayList<AttachmentModel> models);
    }

    public UploadAttaches(ArrayList<AttachmentModel> models, UploadResult uploadResult){

        for (int position = 0; position < models.size(); position++) {
            final AttachmentModel model = models.get(position);
            // A model that already holds its attachment string was uploaded before: each is uploaded once.
            if (model != null && model.getAttachment() != null)
                continue;
            if (model != null && model.getType()!=null) {
                switch (model.getType()) {

                    case "doc":
                            uploadDoc(new File(models.get(position).getUrl()), new UploadPhoto.Progress() {
                                @Override
                                public void progress(long p) {

                                }

                                @Override
                                public void onComplete(String response, Bitmap preView) {
                                    // The model may have left the list meanwhile; indexOf then
                                    // returns -1 and the result is dropped. Unlike the image
                                    // branches, no adapter update is fired here.
                                    if (models.indexOf(model) > -1)
                                        models.get(models.indexOf(model)).setAttachment(response);
                                }
                            });
                        break;

                    default:
                        // Non-null models with a type other than doc; if decoding yields null the
                        // model is skipped and nothing is uploaded.
                        Bitmap image = (new DecodeURI()).decode(model.getUrl());
                        if (image != null) {
                            models.get(models.indexOf(model)).setImageBitmap(image);
                            // The adapter is refreshed first so the decoded preview shows while
                            // the upload runs; onComplete later clears the bitmap once the
                            // attachment string arrives.
                            uploadResult.onUpdateAdapter(models);
                            (new UploadPhoto()).async(image, new UploadPhoto.Progress() {
                                @Override
                                public void progress(long p) {

                                }

                                @Override
                                public void onComplete(String response, Bitmap preView) {
                                    if (models.indexOf(model) > -1) {
                                        models.get(models.indexOf(model)).setAttachment(response);
                                        models.get(models.indexOf(model)).setImageBitmap(null);
                                        uploadResult.onUpdateAdapter(models);
                                    }
                                }
                            });
                        }
                        break;
                }
            }
            else{
                // Models without a type take the same path as the default image branch.
                if (model != null){
                    Bitmap imageBitmap = (new DecodeURI()).decode(model.getUrl());
                    if (imageBitmap != null) {
                        models.get(models.indexOf(model)).setImageBitmap(imageBitmap);
                        uploadResult.onUpdateAdapter(models);
                        (new UploadPhoto()).async(imageBitmap, new UploadPhoto.Progress() {
                            @Override
                            public void progress(long p) {

                            }

                            @Override
                            public void onComplete(String response, Bitmap preView) {
                                if (models.indexOf(model) > -1) {
                                    models.get(models.indexOf(model)).setAttachment(response);
                                    models.get(models.indexOf(model)).setImageBitmap(null);
                                    uploadResult.onUpdateAdapter(models);
                                }
                            }
                        });
                    }
                }
            }

        }
    }

    /**
     * Uploads the file as a document and passes the progress object an attachment string built
     * from the first element of the response array.
     */
    private void uploadDoc(File file, UploadPhoto.Progress progress){

        VKRequest request = new VKUploadDocRequest(file);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
                Log.d("progress", "progressType");
                // Guards against division by zero when the total is unknown; otherwise a 0 to 100
                // percentage is passed on.
                if (bytesTotal > 0) {
                    progress.progress(bytesLoaded * 100 / bytesTotal);
                }
                super.onProgress(progressType, bytesLoaded, bytesTotal);
            }

            @Override
            public void onComplete(VKResponse response) {
                try  {

                    JSONArray docs = response.json.getJSONArray("response");

                    // For owner_id 5 and id 12 this gives doc5_12.
                    String attachments = "doc" + docs.getJSONObject(0).getString("owner_id")+'_'+docs.getJSONObject(0).getString("id");

                    progress.onComplete(attachments, null);
                } catch (JSONException e) {
                    // A malformed response is only logged; progress.onComplete is not called, so
                    // the model keeps a null attachment.
                    e.printStackTrace();
                }
                super.onComplete(response);
            }

            @Override
            public void onError(VKError error) {
                // An error whose text contains "code: 6" schedules the same upload again after one
                // second, and this repeats for as long as that error recurs.
                if(error.toString().contains("code: 6")){
                    new Handler().postDelayed(() -> uploadDoc(file, progress), 1000);
                }
                super.onError(error);
            }
        });
    }


}
