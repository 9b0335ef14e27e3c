/*
 * Supplies the shared section list with the owner's videos from video.get, up to 200. Each item
 * becomes a row of preview image, title and a subtitle of duration plus view count, and its click
 * hands owner id, video id and access key to ClickVideo.
 */
package com.application.vfeed.section.video;

import com.application.vfeed.post.util.DurationChange;
import com.application.vfeed.section.SectionListActivity;
import com.application.vfeed.section.SectionListAdapter;
import com.application.vfeed.utils.ClickVideo;
import com.application.vfeed.utils.EndOfWords;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Videos of the owner in the "ownerId" extra; a tap plays the video.
 */
public class VideoActivity extends SectionListActivity {

    @Override
    protected String title() {
        return "Видеозаписи";
    }

    @Override
    protected VKRequest request() {
        return new VKRequest("video.get", VKParameters.from("owner_id", ownerId, "count", 200));
    }

    @Override
    protected SectionListAdapter.Row row(JSONObject item) throws JSONException {
        String videoOwnerId = item.getString("owner_id");
        String videoId = item.getString("id");
        // Null when absent, so public videos pass no key.
        String accessKey = item.optString("access_key", null);
        String subtitle = new DurationChange().get(item.optInt("duration"));
        // Items without views show only the duration; with 21 views the suffix is " · 21
        // просмотр", and 0 views takes the fourth form.
        if (!item.isNull("views"))
            subtitle += " · " + new EndOfWords("просмотр", "просмотра", "просмотров", "просмотров")
                    .setEndOfWords(item.getInt("views"));
        return new SectionListAdapter.Row(item.optString("photo_320", null), item.optString("title"),
                subtitle, v -> new ClickVideo().goToActivity(videoOwnerId, videoId, accessKey));
    }
}
