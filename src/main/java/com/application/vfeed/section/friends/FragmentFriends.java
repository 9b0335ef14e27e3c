/*
 * Loads a user's friends as two execute.friends_get calls in sequence and shows them joined in one
 * adapter: first a hints-ordered list of up to 5, then the name-ordered list. Each reply passes
 * through setFriends, which sets section labels. For the name-ordered list it also counts who is
 * online and pushes the online list and the tab counters to FriendsData listeners. The search menu
 * filters the name-ordered list locally and appends a global users.search result. Only the reply
 * for the latest query is applied, tracked through resultUsersVKGlobal.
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
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.model.User;
import com.application.vfeed.share_controller.Search;
import com.application.vfeed.utils.ParseData;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONException;

public class FragmentFriends extends Fragment {
    private final String HINTS = "hints";
    private final String NAME = "name";


    /**
     * Replaced with a new SetFriendsAdapter on every load and search change; the search callback
     * reads whichever adapter is current.
     */
    private SetFriendsAdapter setFriendsAdapter;
    private View v;
    /**
     * Name-ordered friends from the last full load, the source that local search filters.
     */
    private ArrayList<User> usersAll = new ArrayList<>();
    /**
     * Hints-ordered friends from the last full load, restored when the query is cleared; if this
     * is empty, clearing the query reloads everything instead.
     */
    private ArrayList<User> usersStart = new ArrayList<>();
    private ResultUsersVK resultUsersVKGlobal;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        v = inflater.inflate(R.layout.fragment_friend_list, null);
        init(v);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Shows the spinner and an empty adapter, then chains the two requests: the name-ordered
     * request starts only after the hints reply arrives. Only after both does the list fill, hints
     * first, and the two source lists get saved.
     */
    private void init(View v) {
        v.findViewById(R.id.pb).setVisibility(View.VISIBLE);
        setFriendsAdapter = new SetFriendsAdapter(getActivity(), v,
                false, false, false, new ArrayList<>());

        getData(HINTS, 0, FriendsData.getOwnerId(), usersHints ->
                getData(NAME, 0, FriendsData.getOwnerId(), usersName -> {
                    ArrayList<User> users = new ArrayList<>();
                    users.addAll(usersHints);
                    users.addAll(usersName);
                    // The empty-text check uses the joined size, so the placeholder appears only
                    // when both replies were empty.
                    setProgressBar(v, users.size());
                    setFriendsAdapter.updateAdapter(users);
                    usersStart = new ArrayList<>(usersHints);
                    usersAll = new ArrayList<>(usersName);
                }));
    }

    /**
     * Null user and target ids become empty strings. Only the hints order gets a count key with 5;
     * for any other order both stay empty. In init both ids come from FriendsData.getOwnerId(), so
     * they match there.
     */
    private void getData(String type, int offset, String userId, Result result) {
        String userIdFinal = "";
        String targetUidFinal = "";
        String count = "";
        String countKey = "";
        if (userId != null) {
            userIdFinal = userId;
        }
        if (FriendsData.getOwnerId() != null) {
            targetUidFinal = FriendsData.getOwnerId();
        }
        if (type.equals(HINTS)) {
            count = "5";
            countKey = "count";
        }
        getUsersVK(type, countKey, count, userIdFinal, targetUidFinal,
                (users, allCounter, reqCounter, mutualCount, outRequests) ->
                        setFriends(type, users, allCounter, reqCounter, mutualCount, outRequests,
                                result::onSuccess));
    }

    private void setFriends(String type, ArrayList<User> users, int allCounter,
                            int reqCounter, int mutualCount,
                            int outRequests, Result result) {
        int onlineCounter = 0;
        ArrayList<User> usersOnline = new ArrayList<>();
        // A non-empty hints reply only gets its first row labelled and touches no shared state. An
        // empty hints reply fails this test and takes the else branch, which then publishes an
        // empty online list and that reply's counters.
        if (type.equals(HINTS) && users.size() > 0) {
            users.get(0).setSort("Важные");
        } else {
            if (users.size() > 0 && users.get(0).getFirstName().length() > 0) {
                users.get(0).setSort(users.get(0).getFirstName().substring(0, 1));
            }
            // The loop below starts at 1, so the first user's online state is checked here
            if (users.size() > 0 && users.get(0).getOnline().equals("1")) {
                usersOnline.add(users.get(0));
                onlineCounter++;
            }

            // Each row whose first letter differs from the row above gets that letter as its
            // label. For example, Anna, Alex, Boris gives Anna A and Boris B, while Alex gets
            // none. Pairs where either first name is empty are skipped, and getOnline() must not
            // be null, with only the string "1" counting as online.
            for (int i = 1; i < users.size(); i++) {
                if (users.get(i).getOnline().equals("1")) {
                    usersOnline.add(users.get(i));
                    onlineCounter++;
                }
                if (users.get(i).getFirstName().length() > 0 && users.get(i - 1).getFirstName().length() > 0) {
                    if (!users.get(i).getFirstName().substring(0, 1).equals(users.get(i - 1).getFirstName().substring(0, 1))) {
                        users.get(i).setSort(users.get(i).getFirstName().substring(0, 1));
                    }
                }
            }
            // Both listeners are called without a null check, so they must be registered before a
            // name-ordered reply arrives; the title listener is the one
            // FragmentFriendsPager.setCountersListener installs.
            FriendsData.setUsersOnline(usersOnline);
            FriendsData.getUsersOnlineListener().update(usersOnline);
            FriendsData.getTitleChageListener().change(allCounter, onlineCounter, reqCounter, mutualCount, outRequests);
        }
        result.onSuccess(users);
    }


    private void getUsersVK(String type, String countKey, String count, String userIdFinal,
                            String targetUidFinal, ResultUsersVK resultUsersVK) {
        VKRequest request = new VKRequest("execute.friends_get",
                VKParameters.from("order", type,
                        countKey, count, "fields", "photo_100,online", "user_id", userIdFinal,
                        "target_uid", targetUidFinal));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                ParseData parseData = new ParseData(getActivity(), response);
                parseData.getFriendsList(new ArrayList<>(),
                        (users, countFact) -> {
                            int allCounter = 0;
                            int reqCounter = 0;
                            int mutualCount = 0;
                            int outRequests = 0;
                            // Counters default to 0. A missing requests_count or count throws and
                            // skips what follows. For example, a reply without requests_count
                            // leaves all four at 0, while one missing only count keeps reqCounter.
                            // mutual_count and out_requests are read only when present and not
                            // null.
                            try {
                                reqCounter = response.json.getJSONObject("response").getInt("requests_count");
                                allCounter = response.json.getJSONObject("response").getInt("count");
                                if (!response.json.getJSONObject("response").isNull("mutual_count")) {
                                    mutualCount = response.json.getJSONObject("response").getInt("mutual_count");
                                }
                                if (!response.json.getJSONObject("response").isNull("out_requests")) {
                                    outRequests = response.json.getJSONObject("response").getInt("out_requests");
                                }
                            } catch (JSONException ignored) {
                            }

                            resultUsersVK.onSuccess(users, allCounter, reqCounter, mutualCount, outRequests);
                        });
            }

            @Override
            public void onError(VKError error) {
                // Nothing happens once the fragment is detached. When the error text contains
                // "code: 6", the same request is sent again after 500 ms with the same callback,
                // and the base listener still receives the error.
                if (isAdded()) {
                    if (error.toString().contains("code: 6")) {
                        new Handler().postDelayed(() -> getUsersVK(type, countKey, count, userIdFinal, targetUidFinal, resultUsersVK), 500);
                    }
                    super.onError(error);
                }
            }
        });
    }

    /**
     * Searches all VK users for q, up to 200 with avatars; these results have no counters, so
     * zeros are passed on.
     */
    private void getGlobalSearchUsers(String q, ResultUsersVK resultUsersVK) {
        VKRequest request = new VKRequest("users.search", VKParameters.from("q", q,
                "count", 200, "fields", "photo_100"));

        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                // Only the reply for the current query is delivered: clearing or changing the
                // query replaces resultUsersVKGlobal, so a late reply for an older one is dropped.
                if (resultUsersVK == resultUsersVKGlobal) {
                    ParseData parseData = new ParseData(getActivity(), response);
                    parseData.getFriendsList(new ArrayList<>(),
                            (users, countFact) -> resultUsersVK.onSuccess(users, 0, 0, 0, 0));
                }
            }

            @Override
            public void onError(VKError error) {
                if (isAdded()) {
                    // A retry follows the same rule as in getUsersVK, and its reply still passes
                    // the identity check only if the query has not changed in the meantime.
                    if (error.toString().contains("code: 6")) {
                        new Handler().postDelayed(() -> getGlobalSearchUsers(q, resultUsersVK), 500);
                    }
                    super.onError(error);
                }
            }
        });
    }

    /**
     * Hides the spinner and shows the empty-list text only when there are no rows.
     */
    private void setProgressBar(View v, int arraySize) {
        v.findViewById(R.id.pb).setVisibility(View.GONE);
        if (arraySize == 0) {
            v.findViewById(R.id.noOrdersText).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.noOrdersText).setVisibility(View.GONE);
        }
    }

    //Search
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (null != searchManager) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        searchView.setIconifiedByDefault(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                // Returning false leaves submit to the search view's default handling; all
                // filtering happens on text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the query first drops resultUsersVKGlobal so any pending global reply
                // is ignored. It then restores the saved hints list, or reloads both lists through
                // init when there is none.
                if (newText.equals("")) {
                    resultUsersVKGlobal = null;
                    if (usersStart.size() > 0) {
                        setFriendsAdapter = new SetFriendsAdapter(getActivity(), v,
                                false, false, false, usersStart);
                    } else {
                        init(v);
                    }
                } else {
                    // A non-empty query rebuilds the adapter from a local filter of usersAll, then
                    // starts a global search whose results are appended to that adapter.
                    setFriendsAdapter = new SetFriendsAdapter(getActivity(), v,
                            true, false, false, new Search().search(false, usersAll, newText));

                    // The lambda reads setFriendsAdapter when it runs; a reply for an older query
                    // is dropped before it gets here.
                    resultUsersVKGlobal = (users, allCounter, reqCounter, mutualCount, outRequests) ->
                            setFriendsAdapter.addAllUserSearchResult(users);

                    getGlobalSearchUsers(newText, resultUsersVKGlobal);
                }
                return false;
            }
        });

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // While the search field is open, the host's notification counter timer is paused
                // if the host is MainActivity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).stopNotificationCounterTimer();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing reloads both lists from the server rather than restoring the saved
                // ones, then resumes the timer.
                init(v);
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).startNotificationCounterTimer();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the shared online list when this fragment pauses; the next name-ordered reply
        // sets it again.
        FriendsData.setUsersOnline(null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setHasOptionsMenu(false);
    }

    private interface Result {
        void onSuccess(ArrayList<User> users);
    }

    /**
     * Callback for one raw reply: the parsed users plus the total, request, mutual and
     * outgoing-request counters, each 0 when absent.
     */
    private interface ResultUsersVK {
        void onSuccess(ArrayList<User> users, int allCounter,
                       int reqCounter, int mutualCount, int outRequests);
    }
}
