/*
 * Callback interface through which a list of attachment models is handed back.
 */
package com.application.vfeed.post.util;

import com.application.vfeed.post.AttachmentModel;

import java.util.ArrayList;

public interface Load {

    void onResult(ArrayList<AttachmentModel> models);
}
