/*
 * Shows either incoming friend requests or, when FriendsData holds an owner id, the friends shared
 * with that owner, as a searchable list. onCreateView inflates the layout and calls init, which
 * asks getData for the users. getData chains two VK requests, one for the ids and then users.get
 * for profile details, and hands the built User list to a Result callback. That callback hides the
 * progress bar, builds the list through SetFriendsAdapter and keeps a copy in usersResult. The
 * search box filters that copy, so it has real data only after the callback has run.
 */
package com.application.vfeed.section.friends;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.application.vfeed.R;
import com.application.vfeed.model.User;
import com.application.vfeed.share_controller.Search;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFriendsRequests extends Fragment {

    /**
     * Root view kept so the search listener can rebuild the list into it later.
     */
    private View v;

    /**
     * Starts empty rather than null, so a search typed before loading finishes works on an empty
     * list.
     */
    private ArrayList<User> usersResult = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);
        v = inflater.inflate(R.layout.fragment_friend_list, null);
        init(v);
        return v;
    }

    private void init(View v) {
        // Only offset 0 is requested here, and getData asks for count 1000, so at most the first
        // 1000 entries are loaded.
        getData(0, users -> {
            setProgressBar(v, users.size());
            new SetFriendsAdapter(getActivity(), v, false, true, false, users);
            // Kept as a separate copy that the search listener filters and restores from.
            usersResult = new ArrayList<>(users);
        });
    }

    /**
     * Fetches ids, then their profiles, and calls result.onSuccess with the users, or with an
     * empty list when there are no ids. A JSONException in either step is only printed, and result
     * is then not called.
     */
    private void getData(final int offset, Result result) {
        int count = 1000;
        String requestName = "friends.getRequests";
        // With an owner id set, the request asks for mutual friends with target_uid; otherwise
        // friends.getRequests is used.
        if (FriendsData.getOwnerId() != null) {
            requestName = "friends.getMutual";
        }
        VKRequest request = new VKRequest(requestName,
                VKParameters.from("count", count, "offset", offset, "extended", 1, "target_uid", FriendsData.getOwnerId()));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                String userIds;
                ArrayList<String> messages = new ArrayList<>();
                try {
                    // An object response carries items with user_id and an optional message; any
                    // other response is read as a plain array of ids.
                    if (response.json.get("response") instanceof JSONObject) {
                        JSONArray items = response.json.getJSONObject("response").getJSONArray("items");
                        userIds = "";
                        // messages gets one entry per item, null when absent, so index i matches
                        // item i. Ids are joined with a trailing comma, e.g. items 5 and 7 give
                        // "5,7,".
                        for (int i = 0; i < items.length(); i++) {
                            if (!items.getJSONObject(i).isNull("user_id")) {
                                userIds += items.getJSONObject(i).getString("user_id") + ",";
                            }
                            if (!items.getJSONObject(i).isNull("message")) {
                                messages.add(items.getJSONObject(i).getString("message"));
                            } else {
                                messages.add(null);
                            }
                        }
                    } else {
                        // Drops the first and last characters of the array text, e.g. "[12,34]"
                        // becomes "12,34". No messages are collected on this path.
                        userIds = response.json.get("response").toString().substring(1, response.json.get("response").toString().length() - 1);
                    }
                    // An empty id string skips users.get and reports an empty list, e.g. a
                    // response of "[]" gives "".
                    if (userIds.length() > 0) {
                        VKRequest request = new VKRequest("users.get",
                                VKParameters.from("user_ids", userIds, "fields", "photo_100,online,city,country"));
                        request.executeWithListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                try {
                                    JSONArray jsonArray = response.json.getJSONArray("response");
                                    ArrayList<User> users = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        users.add(new User());
                                        int position = users.size() - 1;
                                        users.get(position).setPhoto100(jsonArray.getJSONObject(i).getString("photo_100"));
                                        users.get(position).setFirstName(jsonArray.getJSONObject(i).getString("first_name"));
                                        users.get(position).setLastName(jsonArray.getJSONObject(i).getString("last_name"));
                                        users.get(position).setId(jsonArray.getJSONObject(i).getString("id"));
                                        // Pairs each user with the message at the same index in
                                        // the users.get response. On the plain-array path messages
                                        // is empty, so no description is set.
                                        if (messages.size() > 0) {
                                            users.get(position).setDescription(messages.get(position));
                                        }
                                        // Builds "Country, City". With only a country it ends in
                                        // ", ", with only a city it is just the city, and with
                                        // neither it stays empty.
                                        String cityTitle = "";
                                        if (!jsonArray.getJSONObject(i).isNull("country")) {
                                            cityTitle = jsonArray.getJSONObject(i).getJSONObject("country").getString("title") + ", ";
                                        }
                                        if (!jsonArray.getJSONObject(i).isNull("city")) {
                                            cityTitle += jsonArray.getJSONObject(i).getJSONObject("city").getString("title");
                                        }
                                        users.get(position).setCityTitle(cityTitle);
                                    }
                                    result.onSuccess(users);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(VKError error) {
                                // Nothing happens once the fragment is detached. An error whose
                                // text contains "code: 6" reruns the whole getData after 1000 ms,
                                // repeating both requests with the same offset and callback.
                                if (FragmentFriendsRequests.this.isAdded()) {
                                    if (error.toString().contains("code: 6")) {
                                        new Handler().postDelayed(() -> getData(offset, result), 1000);
                                    }
                                    super.onError(error);
                                }
                            }
                        });
                    } else {
                        result.onSuccess(new ArrayList<>());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // Same retry rule for the first request, but after 500 ms.
                if (FragmentFriendsRequests.this.isAdded()) {
                    if (error.toString().contains("code: 6")) {
                        new Handler().postDelayed(() -> getData(offset, result), 500);
                    }
                    super.onError(error);
                }
            }
        });
    }

    /**
     * Hides the spinner once data arrives and shows the empty-state text when no users came back.
     */
    private void setProgressBar(View v, final int arraySize) {
        v.findViewById(R.id.pb).setVisibility(View.GONE);
        if (arraySize == 0) {
            v.findViewById(R.id.noOrdersText).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the search menu with the activity's inflater rather than the one passed in.
        getActivity().getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // getSystemService can return null, so the searchable info is set only when a
        // SearchManager exists.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }

        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query restores the full list. Any other text rebuilds the list from
                // Search's filtered result over usersResult, with the first flag set to true.
                if (usersResult != null) {
                    if (newText.equals("")) {
                        new SetFriendsAdapter(getActivity(), v, false,
                                true, false, usersResult);
                    } else {
                        new SetFriendsAdapter(getActivity(), v, true,
                                true, false, new Search().search(false, usersResult, newText));
                    }
                }
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The home (up) button closes the whole host activity; other items go to the default
        // handling.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Callback from getData, invoked only on success.
     */
    private interface Result {
        void onSuccess(ArrayList<User> users);
    }
}
