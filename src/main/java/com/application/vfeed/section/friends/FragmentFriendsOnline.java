/*
 * Fills the online-friends tab from two sources that both end in setUsers. One is its own chain of
 * calls: friends.getOnline for the ids, then users.get for names and photos. The other is the list
 * FragmentFriends hands over through the FriendsData listener. Whichever arrives last replaces
 * what is shown. setUsers also keeps a copy of the list, which the search box filters, and an
 * empty query puts the whole copy back.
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

/**
 * Second tab: friends who are online now. It loads them with friends.getOnline and users.get, and
 * also takes the online list that FragmentFriends publishes through FriendsData.
 */
public class FragmentFriendsOnline extends Fragment {
    /**
     * The inflated layout. It stays null until onCreateView, which is why the listener checks it.
     */
    private View v;
    /**
     * Copy of the last list shown, used as the source for search filtering.
     */
    private ArrayList<User> usersOnline = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before FragmentFriends finishes loading, since it calls this listener unchecked.
        FriendsData.setUsersOnlineListener(users -> {
            // Data can arrive after the fragment is detached or before its view exists. Both cases
            // are ignored rather than touching views that are not there.
            if (isAdded() && v != null && users != null) {
                setUsers(users);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        v = inflater.inflate(R.layout.fragment_friend_list, null);
        v.findViewById(R.id.pb).setVisibility(View.VISIBLE);
        // Loading starts together with the view because setUsers writes into it.
        getData(FriendsData.getOwnerId());
        return v;
    }

    private void setUsers(ArrayList<User> users) {
        // Copied so that search filters its own list, apart from the one the adapter was given.
        usersOnline = new ArrayList<>(users);
        v.findViewById(R.id.pb).setVisibility(View.GONE);
        // The empty-list text shows only when nobody is online.
        v.findViewById(R.id.noOrdersText).setVisibility(users.size() == 0 ? View.VISIBLE : View.GONE);
        new SetFriendsAdapter(getActivity(), v, false, false, false, users);
    }

    private void getData(String ownerId) {
        VKParameters parameters = new VKParameters();
        // With no owner id the request goes out without user_id.
        if (ownerId != null)
            parameters.put("user_id", ownerId);
        VKRequest request = new VKRequest("friends.getOnline", parameters);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    // The plain form is an array of ids; with online_mobile it is an object.
                    JSONArray ids;
                    if (response.json.get("response") instanceof JSONObject)
                        ids = response.json.getJSONObject("response").getJSONArray("online");
                    else
                        ids = response.json.getJSONArray("response");
                    // When no one is online the chain stops here and shows the empty state without
                    // calling users.get.
                    if (ids.length() == 0) {
                        if (isAdded()) setUsers(new ArrayList<>());
                        return;
                    }
                    // Joins the ids into one comma-separated list, so [11, 22, 33] becomes
                    // "11,22,33" and a single users.get call fetches all of them.
                    StringBuilder userIds = new StringBuilder();
                    for (int i = 0; i < ids.length(); i++) {
                        if (i > 0) userIds.append(",");
                        userIds.append(ids.getString(i));
                    }
                    getUsers(userIds.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                if (isAdded()) {
                    // Error code 6 is VK's too-many-requests error. The same call is retried after
                    // 500 ms, and the error is still passed on to the default handler.
                    if (error.toString().contains("code: 6")) {
                        new Handler().postDelayed(() -> getData(ownerId), 500);
                    }
                    super.onError(error);
                }
            }
        });
    }

    private void getUsers(String userIds) {
        VKRequest request = new VKRequest("users.get",
                VKParameters.from("user_ids", userIds, "fields", "photo_100,online"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONArray items = response.json.getJSONArray("response");
                    ArrayList<User> users = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        User user = new User();
                        user.setId(item.getString("id"));
                        user.setFirstName(item.getString("first_name"));
                        user.setLastName(item.getString("last_name"));
                        user.setPhoto100(item.optString("photo_100"));
                        // Everyone here came from the online list, so a missing online field
                        // defaults to "1".
                        user.setOnline(item.optString("online", "1"));
                        users.add(user);
                    }
                    // Parsing runs even when the fragment is detached; only showing the result
                    // needs it attached.
                    if (isAdded())
                        setUsers(users);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                if (isAdded()) {
                    if (error.toString().contains("code: 6")) {
                        // Retries with the same id string on the rate-limit error, as getData
                        // does.
                        new Handler().postDelayed(() -> getUsers(userIds), 500);
                    }
                    super.onError(error);
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        getActivity().getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // An empty query shows the full online list again. Any other text shows only the
                // matches Search finds in it.
                if (newText.equals("")) {
                    new SetFriendsAdapter(getActivity(), v, false, false, false, usersOnline);
                } else {
                    new SetFriendsAdapter(getActivity(), v, true, false, false,
                            new Search().search(false, usersOnline, newText));
                }
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up button closes the whole host activity, not just this tab.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
