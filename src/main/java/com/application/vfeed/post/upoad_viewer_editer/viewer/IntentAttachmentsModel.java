/*
 * Holds one attachment list. The getter returns that list itself, so changes made through it
 * change this holder. The field starts as an empty list, so the getter is null only after
 * setAttachmentModels(null).
 */
package com.application.vfeed.post.upoad_viewer_editer.viewer;

import com.application.vfeed.post.AttachmentModel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Carries an attachment list through the "upload_viewer_images" Intent extra.
 */
public class IntentAttachmentsModel implements Serializable {

    private ArrayList<AttachmentModel> attachmentModels = new ArrayList<>();

    public ArrayList<AttachmentModel> getAttachmentModels() {
        return attachmentModels;
    }

    public void setAttachmentModels(ArrayList<AttachmentModel> attachmentModels) {
        this.attachmentModels = attachmentModels;
    }
}
