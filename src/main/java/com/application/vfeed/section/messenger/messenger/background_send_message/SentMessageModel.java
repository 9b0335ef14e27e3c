/*
 * Holds one pending or failed message as stored by ParcelSharedSentMessage: its recipient, its
 * attachments, the message model carrying its sendParcelId and sending-error flag, and its own
 * error flag.
 */
package com.application.vfeed.section.messenger.messenger.background_send_message;

import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.section.messenger.messenger.GlobalMessageModel;

import java.util.ArrayList;

public class SentMessageModel {
    /**
     * Compared with equals against ParcelSharedSentMessage.getRecipient, which prefers a non-empty
     * chat id over the user id.
     */
    private String recipient;
    private ArrayList<AttachmentModel> attachmentModel;
    private GlobalMessageModel globalMessageModel;
    /**
     * Package-private, yet Gson writes and reads it like the private fields.
     */
    boolean statusError;

    public boolean isStatusError() {
        return statusError;
    }

    public void setStatusError(boolean statusError) {
        this.statusError = statusError;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public ArrayList<AttachmentModel> getAttachmentModel() {
        return attachmentModel;
    }

    public void setAttachmentModel(ArrayList<AttachmentModel> attachmentModel) {
        this.attachmentModel = attachmentModel;
    }

    public GlobalMessageModel getGlobalMessageModel() {
        return globalMessageModel;
    }

    public void setGlobalMessageModel(GlobalMessageModel globalMessageModel) {
        this.globalMessageModel = globalMessageModel;
    }
}
