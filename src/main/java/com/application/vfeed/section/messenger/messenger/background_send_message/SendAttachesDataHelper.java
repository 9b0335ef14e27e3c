/*
 * Passes queued attachments to BackgroundSendMessageService in batches of at most 10, through one
 * static list shared by every caller.
 */
package com.application.vfeed.section.messenger.messenger.background_send_message;

import com.application.vfeed.post.AttachmentModel;

import java.util.ArrayList;

public class SendAttachesDataHelper {
    private static ArrayList<AttachmentModel> attachmentModels = new ArrayList<>();

    public static ArrayList<AttachmentModel> getAttachmentModels() {
        ArrayList<AttachmentModel> result;
        // With more than 10 queued, the first 10 are returned and removed, and the rest wait for
        // the next call: 13 queued give 10 now and 3 later. Otherwise all are returned and the
        // queue is emptied.
        if (attachmentModels.size() > 10) {
            result = new ArrayList<>();
            for (int i = 0; i < 10; i++) {
                result.add(attachmentModels.get(i));
            }
            for (int i = 0; i < 10; i++) {
                attachmentModels.remove(0);
            }
        } else {
            result = new ArrayList<>(attachmentModels);
            attachmentModels = new ArrayList<>();
        }
        return result;
    }

    public static void addAttachmentModels(ArrayList<AttachmentModel> attachmentModels) {
        SendAttachesDataHelper.attachmentModels.addAll(attachmentModels);
    }
}
