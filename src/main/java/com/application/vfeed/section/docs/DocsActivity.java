/*
 * Fetches up to 200 documents with docs.get and shows each one as a text-only row that opens its
 * url in Browser.
 */
package com.application.vfeed.section.docs;

import com.application.vfeed.browser.Browser;
import com.application.vfeed.post.util.SizeChange;
import com.application.vfeed.section.SectionListActivity;
import com.application.vfeed.section.SectionListAdapter;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Documents of the owner in the "ownerId" extra; a tap opens the file link.
 */
public class DocsActivity extends SectionListActivity {

    @Override
    protected String title() {
        return "Документы";
    }

    @Override
    protected VKRequest request() {
        return new VKRequest("docs.get", VKParameters.from("owner_id", ownerId, "count", 200));
    }

    @Override
    protected SectionListAdapter.Row row(JSONObject item) throws JSONException {
        String url = item.optString("url");
        // The subtitle joins the upper-cased extension and the formatted size: "pdf" gives "PDF, "
        // followed by SizeChange's text. A missing ext falls back to "" and a missing size to 0.
        return new SectionListAdapter.Row(null, item.getString("title"),
                item.optString("ext").toUpperCase() + ", " + new SizeChange().get(item.optLong("size")),
                v -> new Browser(this, url));
    }
}
