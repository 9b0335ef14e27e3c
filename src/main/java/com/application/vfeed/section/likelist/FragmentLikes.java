/*
 * Shows the users who liked one item. The item is taken from LikesData, so its type, owner and
 * item id must be set before this fragment's view is created. A single VK execute request with
 * friends_only "0" and filter "likes" returns an array of user objects, which is parsed into User
 * models. Once parsing succeeds, the progress bar is hidden, an empty-list text is shown when no
 * users came back, and SetLikesAdapter fills the RecyclerView. The home button closes the host
 * activity.
 */
package com.application.vfeed.section.likelist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.application.vfeed.R;
import com.application.vfeed.model.User;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentLikes extends Fragment {
    private View v;
    private interface Result {
        void onSuccess(ArrayList<User> users);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this, onOptionsItemSelected would not receive the home item handled below.
        setHasOptionsMenu(true);
        // The layout is inflated without a parent, and the reference is kept in the field v.
        v =  inflater.inflate(R.layout.fragment_friend_list, null);
        init(v);
        return v;
    }

    private void init(View v) {
        // "0" means any liker is included, not just friends. The callback runs only after the
        // request completes and parses without error.
        getData(LikesData.getType(), LikesData.getOwnerId(), LikesData.getItemId(), "0", "likes", users -> {
            setProgressBar(v, users.size());
            new SetLikesAdapter(getActivity(), v, false, false, users);
        });
    }

    private void getData(String type, String ownerId, String item_id, String friends_only, String filter, Result result) {
        // Every argument is passed as a string parameter of the server-side execute method.
        final VKRequest request = new VKRequest("execute.likes_getWIthPhotos",
                VKParameters.from("type", type, "owner_id", ownerId, "item_id", item_id, "friends_only", friends_only, "filter", filter));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    ArrayList<User> users = new ArrayList<>();
                    // The body must hold a "response" array. If it is missing, a JSONException is
                    // thrown.
                    JSONArray items = response.json.getJSONArray("response");
                    for (int i = 0; i < items.length(); i++) {
                        // The entry is added before it is filled, so users.get(i) always refers to
                        // the item being read.
                        users.add(new User());
                        users.get(i).setId(items.getJSONObject(i).getString("id"));
                        users.get(i).setFirstName(items.getJSONObject(i).getString("first_name"));
                        users.get(i).setLastName(items.getJSONObject(i).getString("last_name"));
                        users.get(i).setPhoto100(items.getJSONObject(i).getString("photo_100"));
                        users.get(i).setOnline(items.getJSONObject(i).getString("online"));
                        // online_mobile is optional and is skipped when absent or null. Any
                        // missing required field aborts the loop through the catch below.
                        if (!items.getJSONObject(i).isNull("online_mobile")) {
                            users.get(i).setOnlineMobile(items.getJSONObject(i).getString("online_mobile"));
                        }
                    }
                    result.onSuccess(users);
                } catch (JSONException e) {
                    // If parsing fails, the callback never runs, so the progress bar stays visible
                    // and no adapter is attached.
                    e.printStackTrace();
                }
            }
        });
    }

    private void setProgressBar(View v, int arraySize) {
        v.findViewById(R.id.pb).setVisibility(View.GONE);
        // A count of zero shows the empty-state text. For any other count only the progress bar is
        // hidden.
        if (arraySize == 0) {
            v.findViewById(R.id.noOrdersText).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The home (up) item finishes the whole activity instead of popping this fragment.
            // Every other item goes to the default handling.
            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
