/*
 * Fills the shared section list with the owner's photos from photos.getAll, up to 200 per request.
 * Each row shows the picture, its caption and its formatted date, and a tap opens it through
 * ClickPost with type "photo".
 */
package com.application.vfeed.section.photo;

import com.application.vfeed.section.SectionListActivity;
import com.application.vfeed.section.SectionListAdapter;
import com.application.vfeed.utils.ClickPost;
import com.application.vfeed.utils.TimeFormatter;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All photos of the owner in the "ownerId" extra; a tap opens the photo with its comments.
 */
public class PhotosActivity extends SectionListActivity {

    @Override
    protected String title() {
        return "Фотографии";
    }

    @Override
    protected VKRequest request() {
        return new VKRequest("photos.getAll", VKParameters.from("owner_id", ownerId, "count", 200));
    }

    @Override
    protected SectionListAdapter.Row row(JSONObject item) throws JSONException {
        // Copied into locals so the click lambda keeps this item's ids after the row is built.
        String photoOwnerId = item.getString("owner_id");
        String photoId = item.getString("id");
        return new SectionListAdapter.Row(photoUrl(item), item.optString("text"),
                new TimeFormatter(item.optLong("date")).getTimeStringFeed(),
                v -> new ClickPost(this, photoOwnerId, photoId, "photo"));
    }
}
