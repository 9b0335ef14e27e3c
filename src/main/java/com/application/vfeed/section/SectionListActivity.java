package com.application.vfeed.section;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.application.vfeed.R;
import com.application.vfeed.activity.SlideMenuActivity;
import com.application.vfeed.utils.SharedHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A drawer screen listing the "items" of one VK request for the owner in the "ownerId" extra (the
 * signed-in user when it is missing or empty). Subclasses name the request and map an item to a
 * row.
 */
public abstract class SectionListActivity extends SlideMenuActivity {
    protected SectionListAdapter adapter = new SectionListAdapter();
    protected String ownerId;

    protected abstract String title();

    protected abstract VKRequest request();

    protected abstract SectionListAdapter.Row row(JSONObject item) throws JSONException;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_view_slide_menu);
        initSlideMenu(R.color.transparent, R.color.transparent);
        setTitle(title());

        ownerId = getIntent().getStringExtra("ownerId");
        if (ownerId == null || ownerId.isEmpty())
            ownerId = SharedHelper.getString("ownerId", "");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        load();
    }

    private void load() {
        request().executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    owners(response.json.getJSONObject("response"));
                    JSONArray items = response.json.getJSONObject("response").getJSONArray("items");
                    ArrayList<SectionListAdapter.Row> rows = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++)
                        rows.add(row(items.getJSONObject(i)));
                    if (!isFinishing()) {
                        adapter.setRows(rows);
                        if (rows.size() == 0)
                            showToast("Здесь пока ничего нет");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                if (!isFinishing()) {
                    // Error code 6 means the request rate was exceeded; retry after a delay
                    if (error.toString().contains("code: 6"))
                        new Handler().postDelayed(() -> load(), 500);
                    super.onError(error);
                }
            }
        });
    }

    /**
     * Reads what the rows need besides the items (an extended answer's profiles and groups).
     */
    protected void owners(JSONObject response) throws JSONException {
    }

    /**
     * The photo_604 link, or the largest of "sizes" when the API gives only those.
     */
    public static String photoUrl(JSONObject photo) throws JSONException {
        if (!photo.isNull("photo_604"))
            return photo.getString("photo_604");
        JSONArray sizes = photo.optJSONArray("sizes");
        if (sizes != null && sizes.length() > 0)
            return sizes.getJSONObject(sizes.length() - 1).getString("url");
        return null;
    }
}
