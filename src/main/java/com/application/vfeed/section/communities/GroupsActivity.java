/*
 * Lists up to 1000 communities with their member counts via groups.get, and turns each one into a
 * row whose tap opens the community.
 */
package com.application.vfeed.section.communities;

import com.application.vfeed.section.SectionListActivity;
import com.application.vfeed.section.SectionListAdapter;
import com.application.vfeed.utils.ClickUser;
import com.application.vfeed.utils.EndOfWords;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Communities of the user in the "ownerId" extra; a tap opens the community page.
 */
public class GroupsActivity extends SectionListActivity {

    @Override
    protected String title() {
        return "Сообщества";
    }

    @Override
    protected VKRequest request() {
        return new VKRequest("groups.get", VKParameters.from("user_id", ownerId, "extended", 1,
                "fields", "members_count", "count", 1000));
    }

    @Override
    protected SectionListAdapter.Row row(JSONObject item) throws JSONException {
        // Communities are addressed with a negative id, so id 123 becomes "-123" for ClickUser.
        String groupId = "-" + item.getString("id");
        // Without members_count the subtitle is empty, which the adapter hides. Otherwise
        // EndOfWords picks the word form that fits the count.
        String subtitle = item.isNull("members_count") ? "" : new EndOfWords("участник", "участника",
                "участников", "участников").setEndOfWords(item.getInt("members_count"));
        // A missing photo_100 gives null, so the row shows no picture.
        return new SectionListAdapter.Row(item.optString("photo_100", null), item.getString("name"),
                subtitle, v -> new ClickUser(this, groupId));
    }
}
