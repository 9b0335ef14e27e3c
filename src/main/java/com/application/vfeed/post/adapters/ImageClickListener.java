/*
 * Callback that receives the whole attachment list and the tapped index.
 */
package com.application.vfeed.post.adapters;

import com.application.vfeed.post.AttachmentModel;

import java.util.ArrayList;

public interface ImageClickListener {

    void onClick(ArrayList<AttachmentModel> attachmentModels, int position);

}
