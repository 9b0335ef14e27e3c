/*
 * Sends or edits one messenger message through the VK API on the IntentService worker thread,
 * handling one intent at a time. onHandleIntent takes up to 10 queued attachments from
 * SendAttachesDataHelper. With none, it sends the prepared strings the intent carries. Otherwise
 * uploadPhoto uploads each bitmap, and once none remain, sendNewMessageUploaded builds the
 * attachment, forward and location strings for sendNewMessage. The result is broadcast as
 * intentSendNewMessageResult, and the stored pending copy in ParcelSharedSentMessage is removed on
 * success or flagged on failure.
 */
package com.application.vfeed.section.messenger.messenger.background_send_message;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.UploadPhoto;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

public class BackgroundSendMessageService extends IntentService {
    /**
     * Message id to edit, read from the "edit" extra of each intent; 0 or less sends a new message
     * instead. Because it is instance state, sendNewMessage and its error callback see the value
     * of the intent being handled.
     */
    private int editedMessageId;

    public BackgroundSendMessageService() {
        super("");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null){
            editedMessageId = intent.getIntExtra("edit", 0);

            // Takes at most 10 queued attachments and removes them from the shared queue, so each
            // batch is sent by only one intent; the copy gives the upload loop its own list.
            ArrayList<AttachmentModel> attachmentModels = new ArrayList<>(SendAttachesDataHelper.getAttachmentModels());

            // With no queued attachments, the intent must already hold the final attachment,
            // forward and location strings, as a rate-limit restart does.
            if (attachmentModels.size() == 0) {
                sendNewMessage(
                        intent.getStringExtra("userId"),
                        intent.getStringExtra("chatId"),
                        intent.getStringExtra("text"),
                        intent.getStringExtra("attachments"),
                        intent.getStringExtra("fvdIds"),
                        intent.getStringExtra("locationResLat"),
                        intent.getStringExtra("latitude"),
                        intent.getStringExtra("locationResLong"),
                        intent.getStringExtra("longitude"),
                        intent.getIntExtra("startMessageId", 0));
            } else {
                uploadPhoto(
                        attachmentModels,
                        intent.getStringExtra("userId"),
                        intent.getStringExtra("chatId"),
                        intent.getStringExtra("text"),
                        intent.getIntExtra("startMessageId", 0),
                        intent);
            }
        }
    }

    /**
     * Uploads every bitmap, replaces it with its uploaded id, and sends once no bitmap is left.
     */
    private void uploadPhoto(ArrayList<AttachmentModel> attaches, String userID, String chatID, String text, int sendingMessageId, Intent intent) {
        // An empty chat id becomes null, so sendNewMessageUploaded addresses the message by user
        // id instead.
        if (chatID != null && chatID.isEmpty()) chatID = null;

        if (attaches.size() == 0){
            sendNewMessage(
                    userID,
                    chatID,
                    text,
                    intent.getStringExtra("attachments"),
                    intent.getStringExtra("fvdIds"),
                    intent.getStringExtra("locationResLat"),
                    intent.getStringExtra("latitude"),
                    intent.getStringExtra("locationResLong"),
                    intent.getStringExtra("longitude"),
                    sendingMessageId);
        }else{
            // Each attachment that still holds a bitmap is uploaded synchronously; attachments
            // cleared by an earlier pass are skipped.
            for (int i = 0; i < attaches.size(); i++) {
                if (attaches.get(i).getImageBitmap() != null) {
                    UploadPhoto uploader = new UploadPhoto();
                    UploadPhoto.PhotoResult photoResult = uploader.sync(attaches.get(i).getImageBitmap());
                    String id = photoResult.getId();

                    Bitmap bitmap = photoResult.getBitmap();

                    int count = 0;

                    // Every attachment holding the same bitmap object (compared by reference) as
                    // the upload result gets the uploaded id, so a shared bitmap is uploaded once;
                    // the same pass counts the bitmaps still waiting.
                    for (int j = 0; j < attaches.size(); j++) {
                        if (attaches.get(j).getImageBitmap() == bitmap) {
                            attaches.get(j).setImageBitmap(null);
                            attaches.get(j).setAttachment(id);
                        }

                        if (attaches.get(j).getImageBitmap() != null) {
                            count++;
                        }
                    }

                    // The message goes out only when the last bitmap is replaced. For example,
                    // with three attachments of which two have bitmaps, the first upload leaves
                    // count 1 and the second leaves 0, which sends; later iterations find no
                    // bitmaps and send nothing more.
                    if (count == 0){
                        sendNewMessageUploaded(attaches, userID, chatID, text, sendingMessageId);
                    }
                }
            }
        }
    }

    /**
     * Joins the models into request strings. A model with a latitude sets the lat/long parameter
     * names and values and adds nothing else. A model without a reply count adds its attachment
     * id, and the others add their reply ids to the forward list. Each list is comma-separated, so
     * ids a and b give "a,b".
     */
    public void sendNewMessageUploaded(ArrayList<AttachmentModel> attaches, String userID, String chatID, String text, int sendingMessageId) {
        // A null list yields a message carrying only text and recipient, with every other string
        // empty.
        if (attaches == null) {
            attaches = new ArrayList<>();
        }

        String attachments = "";
        String fvdIds = "";

        String locationResLat = "";
        String locationResLong = "";

        String lat = "";
        String lon = "";

        for (int i = 0; i < attaches.size(); i++) {
            if (attaches.get(i).getLatitude() != null) {
                locationResLat = "lat";
                locationResLong = "long";

                lat = attaches.get(i).getLatitude();
                lon = attaches.get(i).getLongitude();
                continue;
            }

            if (attaches.get(i).getReplyCount() == null) {
                if (!attachments.isEmpty()){
                    attachments += ",";
                }
                attachments += attaches.get(i).getAttachment();
            } else{
                if (!fvdIds.isEmpty()){
                    fvdIds += ",";
                }
                fvdIds += attaches.get(i).getReplyIds();
            }
        }

        String user_id = "";
        String chat_id = "";

        // A chat id wins; the user id is set only when there is no chat, and the other field stays
        // empty.
        if (chatID != null) {
            chat_id = chatID;
        } else {
            user_id = userID;
        }

        sendNewMessage(
                user_id,
                chat_id,
                text,
                attachments,
                fvdIds,
                locationResLat,
                lat,
                locationResLong,
                lon,
                sendingMessageId);
    }

    /**
     * Builds messages.send, or messages.edit when an edit id is set, and runs it synchronously on
     * this worker thread, so the intent is finished only after the listener has run.
     */
    private void sendNewMessage(String user_id, String chat_id, String text, String attachments, String fvdIds, String locationResLat,
                                String latitude, String locationResLong, String longitude, int sendingMessageId) {
        // Nothing is sent when attachments is null; the uploaded path always passes at least an
        // empty string.
        if (attachments != null) {
            // locationResLat and locationResLong are parameter names, not values: they are "lat"
            // and "long" when a location is attached.
            VKRequest request = new VKRequest("messages.send", VKParameters.from(
                    VKApiConst.USER_ID, user_id,
                    "chat_id", chat_id,
                    VKApiConst.MESSAGE, text,
                    "attachment", attachments,
                    "forward_messages", fvdIds,
                    locationResLat, latitude,
                    locationResLong, longitude));

            if (editedMessageId > 0){

                // peerId starts from the user id and is replaced by the chat peer id when a chat
                // id is present, so chat id 5 gives 2000000005.
                int peerId = 0;

                if (!user_id.isEmpty()){
                    peerId = Integer.valueOf(user_id);
                }

                // Chat peer ids are offset by 2000000000
                if (chat_id != null && !chat_id.isEmpty()) {
                    peerId = 2000000000 + Integer.valueOf(chat_id);
                }

                request = new VKRequest("messages.edit", VKParameters.from(
                        "peer_id", peerId,
                        VKApiConst.MESSAGE, text,
                        "attachment", attachments,
                        "forward_messages", fvdIds,
                        locationResLat, latitude,
                        locationResLong, longitude,
                        "message_id", editedMessageId,
                        "keep_forward_messages", 1,
                        "keep_snippets", 1));
            }

            // Allows the SDK up to 10 attempts before onError is reported.
            request.attempts = 10;

            request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    // An empty startMessageId still counts as present, so the receiver calls
                    // onResult rather than onError.
                    Intent intent = new Intent();
                    intent.setAction("intentSendNewMessageResult");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("startMessageId", "");

                    sendBroadcast(intent);

                    // Removes the pending copy stored for this recipient under sendingMessageId;
                    // its outcome is ignored.
                    new ParcelSharedSentMessage().deleteMessage(chat_id, user_id, sendingMessageId, new ParcelSharedSentMessage.Result() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);

                    // The pending copy is kept. Rate-limit errors restart the service with the same
                    // parameters, edit id included, which gives the send a new attempt that removes
                    // the copy once sent; any other error flags it.
                    if (error.toString().contains("Too many requests per second")) {
                        DisplayMetrics.getContext().startService(new Intent(getApplicationContext(), BackgroundSendMessageService.class)
                                .putExtra("startMessageId", sendingMessageId)
                                .putExtra("userId", user_id)
                                .putExtra("chatId", chat_id)
                                .putExtra("text", text)
                                .putExtra("attachments", attachments)
                                .putExtra("fvdIds", fvdIds)
                                .putExtra("locationResLat", locationResLat)
                                .putExtra("latitude", latitude)
                                .putExtra("locationResLong", locationResLong)
                                .putExtra("longitude", longitude)
                                .putExtra("edit", editedMessageId));
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("intentSendNewMessageResult");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // No startMessageId: the receiver reports a missing one as an error.
                        sendBroadcast(intent);

                        new ParcelSharedSentMessage().changeErrorStatus(chat_id, user_id, sendingMessageId, true);
                    }
                }
            });
        }
    }
}
