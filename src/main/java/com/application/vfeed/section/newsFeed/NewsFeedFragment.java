/*
 * Sets up one list with a NewsFeedAdapter and fills it page by page. load sends newsfeed.get or
 * fave.getPosts with the cursor in startFrom; ParseData turns the response into cards; the
 * callback then stores the next cursor and appends the cards. The endless-scroll listener calls
 * load again only while startFrom is non-empty, so an empty cursor ends paging. Responses that
 * arrive after the fragment is detached are dropped.
 */
package com.application.vfeed.section.newsFeed;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.application.vfeed.R;
import com.application.vfeed.model.FeedCard;
import com.application.vfeed.utils.EndlessRecyclerViewScrollListener;
import com.application.vfeed.utils.ParseData;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

/**
 * The news feed (newsfeed.get), MainActivity's default section; with the "fragment" argument
 * "fragment_favorites", the bookmarked posts (fave.getPosts). The next page loads as the list
 * nears its end.
 */
public class NewsFeedFragment extends Fragment {
    /**
     * Page size; in fave mode a page shorter than this is the last one.
     */
    private static final int COUNT = 20;
    private NewsFeedAdapter adapter;
    private boolean fave;
    /**
     * The next page: newsfeed.get's next_from, or the fave offset; empty when there is none.
     */
    private String startFrom = "";
    /**
     * Returned by ParseData and handed back with the next news page; fave mode always passes an
     * empty value.
     */
    private String endTime = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_list, container, false);
        // Any other or missing argument gives the news feed.
        fave = getArguments() != null && "fragment_favorites".equals(getArguments().getString("fragment"));
        getActivity().setTitle(fave ? "Закладки" : "Новости");

        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        // Starts empty; each page is appended through addData.
        adapter = new NewsFeedAdapter(new ArrayList<>(), false, false, llm);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!startFrom.isEmpty()) load();
            }
        });
        // Called directly because startFrom starts empty, which the scroll guard treats as "no
        // more pages".
        load();
        return view;
    }

    private void load() {
        // Captured so the fave offset is computed from the value this request was sent with.
        String from = startFrom;
        VKRequest request = fave
                ? new VKRequest("fave.getPosts", VKParameters.from("extended", 1, "count", COUNT, "offset", from))
                : new VKRequest("newsfeed.get", VKParameters.from("filters", "post", "count", COUNT, "start_from", from));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                new ParseData(getContext(), response).getFeed(fave ? "" : endTime, new ParseData.GetNewsFeedListener() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void getFeedCard(ArrayList<FeedCard> feedCards, String endTime, String startFrom) {
                        if (!isAdded()) return;
                        NewsFeedFragment.this.endTime = endTime;
                        // News uses the server's cursor, while fave adds the page's length to the
                        // offset: from "20", a page of 20 cards gives "40", and a page of 13 gives
                        // an empty cursor, ending paging.
                        NewsFeedFragment.this.startFrom = !fave ? startFrom : feedCards.size() < COUNT ? ""
                                : String.valueOf((from.isEmpty() ? 0 : Integer.parseInt(from)) + feedCards.size());
                        adapter.addData(feedCards);
                    }
                });
            }

            @Override
            public void onError(VKError error) {
                // Error code 6 means the request rate was exceeded; retry after a delay
                if (isAdded() && error.toString().contains("code: 6"))
                    new Handler().postDelayed(() -> load(), 500);
                // The listener's default error handling still runs, including when a retry has
                // been scheduled.
                super.onError(error);
            }
        });
    }
}
