/*
 * Adapts the inherited user page to a community. The third link opens the documents section, and
 * getInfo fills the header from one groups.getById call. For an admin, getInfo also reveals the
 * suggested-posts entry. Failed requests whose error text contains "code: 6" are sent again after
 * half a second.
 */
package com.application.vfeed.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.section.docs.DocsActivity;
import com.application.vfeed.utils.EndOfWords;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page of the community in the "ownerId" extra (a negative id): photo, name, status, description
 * and members from groups.getById, links to its photos, videos and documents, its wall, and for
 * its admins the suggested posts.
 */
public class GroupPageActivity extends UserPageActivity {

    @Override
    protected void setThirdLink(TextView link) {
        // The inherited openSection launches DocsActivity for this page's owner.
        link.setText("Документы");
        link.setOnClickListener(v -> openSection(DocsActivity.class));
    }

    @Override
    protected void getInfo() {
        // The extra holds the negative community id, and the minus is stripped for group_id, so
        // "-123" is sent as "123".
        VKRequest request = new VKRequest("groups.getById", VKParameters.from("group_id",
                ownerId.replace("-", ""), "fields", "status,description,members_count"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject group = response.json.getJSONArray("response").getJSONObject(0);
                    String info = group.optString("description");
                    // The member line is added only when the count is present, and a newline
                    // separates it from a non-empty description. For example, "Cats" with 5
                    // members becomes "Cats\n" followed by the EndOfWords text for 5.
                    if (!group.isNull("members_count")) {
                        if (!info.isEmpty()) info += "\n";
                        info += new EndOfWords("участник", "участника", "участников", "участников")
                                .setEndOfWords(group.getInt("members_count"));
                    }
                    setHeader(group.getString("name"), group.optString("photo_200", null), "",
                            group.optString("status"), info);
                    // The response can arrive after the activity starts closing, so the view is
                    // touched only while it is still open.
                    if (group.optInt("is_admin") == 1 && !isFinishing()) {
                        View suggests = findViewById(R.id.user_page_suggests);
                        suggests.setVisibility(View.VISIBLE);
                        suggests.setOnClickListener(v -> {
                            Intent intent = new Intent(GroupPageActivity.this, SuggestsListActivity.class);
                            intent.putExtra("ownerId", ownerId);
                            startActivity(intent);
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                if (!isFinishing()) {
                    // The retry is scheduled, but super.onError still runs for the same error.
                    if (error.toString().contains("code: 6"))
                        new Handler().postDelayed(() -> getInfo(), 500);
                    super.onError(error);
                }
            }
        });
    }
}
