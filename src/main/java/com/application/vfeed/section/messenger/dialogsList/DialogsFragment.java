/*
 * Shows the user's message dialogs as a paged list. Loading goes through a DialogsPresenter and
 * drawing through a DialogsAdapter. The list has three modes, all dialogs, important and
 * unanswered, stored as 0, 1 and 2 in FvdFlag's messages type. The mode is picked from a popup in
 * a custom action bar and decides what onResume, paging and the popup reload. When the arguments
 * carry an attachment or text to send, onResume titles the screen as a recipient picker and hands
 * that content to the presenter. Long polling starts in onResume and stops in onPause, and a
 * search field in the options menu swaps the list for search results.
 */
package com.application.vfeed.section.messenger.dialogsList;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.PlayerBaseActivity;
import com.application.vfeed.post.AttachmentModel;
import com.application.vfeed.section.messenger.messenger.GlobalMessageModel;
import com.application.vfeed.utils.EndlessRecyclerViewScrollListener;
import com.application.vfeed.utils.SetArrow;

import java.util.ArrayList;

public class DialogsFragment extends Fragment {
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager linearLayoutManager;
    private TextView noDataTextView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private DialogsAdapter adapter;
    /**
     * True only while search results fill the adapter; onLoadMore checks it so endless scrolling
     * doesn't append dialog pages under the results.
     */
    private boolean isSearch;
    /**
     * Set on any query change and cleared on close or collapse; while it is true, onResume doesn't
     * rebuild the custom action bar over the open search.
     */
    private boolean searchOpen;
    /**
     * Assigned only in setCustomActionBar, so it stays null until that first runs; every use
     * outside that method checks for null.
     */
    private ActionBar actionBar;
    private View customActionBarview;
    private DialogsPresenter presenter;
    /**
     * The parent passed to onCreateView, used only to get layout params when inflating the custom
     * action bar view (attachToRoot is false).
     */
    private ViewGroup container;
    private ProgressBar progressBar;

    /**
     * Key for the layout manager's scroll state, written in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private final String BUNDLE_RECYCLER_LAYOUT = "bundleRecyclerPosition";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appBar);
        // View.setElevation exists only from API 21, so older devices keep the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout.setElevation(10);
        }
        View v = inflater.inflate(R.layout.fragment_dialogs_list, null);
        showProgressBar(v.findViewById(R.id.pb));
        this.container = container;
        // Each new view starts in mode 0 (all dialogs) before init loads the first page.
        FvdFlag.setMessagesType(0);
        init(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without this flag onCreateOptionsMenu is never called, and the search field doesn't
        // appear.
        setHasOptionsMenu(true);
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(false);
        }
        // Drops any attachment left from an earlier visit before the arguments are checked again.
        presenter.setAttachmentModelFvdMessage(null);
        // && binds tighter than ||, so both sides need non-null arguments, which makes the
        // getArguments() calls below safe from null.
        if (getArguments() != null && FvdFlag.isFvd() || (getArguments() != null && getArguments().getString("actionTextSend") != null)) {
            getActivity().setTitle("Выберите получателя");
            // An attachment takes priority; otherwise the "actionTextSend" string is passed on,
            // and it can be null when only FvdFlag.isFvd() matched.
            if (getArguments().getSerializable("attachmentModel") != null) {
                presenter.setAttachmentModelFvdMessage((AttachmentModel) getArguments().getSerializable("attachmentModel"));
            } else {
                //if attachment null than some text
                presenter.setActionSendText(getArguments().getString("actionTextSend"));
            }
        } else {
            getActivity().setTitle("");
            if (!searchOpen)
                setCustomActionBar();
        }
        if (presenter != null) {
            // Modes 1 and 2 reload from offset 0; mode 0 only restarts the long-poll listener that
            // onPause stopped, and any other value does nothing.
            switch (FvdFlag.getMessagesType()) {
                case 1:
                    presenter.getImportant(0);
                    break;
                case 2:
                    presenter.getUnanswered(0);
                    break;
                case 0:
                    presenter.initLongPollListener();
                    break;
                default:
                    break;
            }
        } else {
            presenter = new DialogsPresenter();
            presenter.attachView(this);
            presenter.initLongPollListener();
        }
        // If the adapter reports it was destroyed, as onPause does to it, dialog mode reloads with
        // the current item count, the same one-argument form init uses with 20.
        if (adapter != null && adapter.isDestroy() && FvdFlag.getMessagesType() == 0) {
            presenter.loadDialogs(adapter.getItemCount());
        }
    }

    public int getAdapterCount() {
        // Returns 0 before the first adapter is created.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    public void setOnlineStatusLongPoll(int typeOnline, int userOrChatId) {
        // Codes 0 and 1 set a dialog's online flag to true or false, and 2 and 3 set its writing
        // flag the same way; any other code is ignored.
        switch (typeOnline) {
            case 0:
                adapter.setOnlineLongPoll(true, userOrChatId);
                break;
            case 1:
                adapter.setOnlineLongPoll(false, userOrChatId);
                break;
            case 2:
                adapter.setWriteLongPoll(true, userOrChatId);
                break;
            case 3:
                adapter.setWriteLongPoll(false, userOrChatId);
                break;
        }
    }

    @Override
    public void onStop() {
        // The custom bar is hidden on stop so it doesn't stay in the shared action bar; onResume
        // puts it back.
        super.onStop();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    private void setCustomActionBar() {
        customActionBarview = getActivity().getLayoutInflater().inflate(R.layout.attach_video_action_bar, container, false);
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setCustomView(customActionBarview);
        actionBar.setDisplayShowCustomEnabled(true);
        // Each list index equals a mode number (0, 1 or 2), so the current mode picks the label
        // and the popup item ids map straight to modes.
        ArrayList<String> text = new ArrayList<>(2);
        text.add("Сообщения");
        text.add("Избранное");
        text.add("Неотвеченные");
        new SetArrow(customActionBarview.findViewById(R.id.all_photo_button));
        ((TextView) customActionBarview.findViewById(R.id.all_photo_button)).setText(text.get(FvdFlag.getMessagesType()) + " ");
        View button = customActionBarview.findViewById(R.id.click_button_view);
        createPopupMenu(button, text);
    }

    private void createPopupMenu(View button, ArrayList<String> titles) {
        button.setOnClickListener(v -> {
            // Clicks that arrive after the fragment has been detached are ignored, since
            // getActivity() would no longer give a host.
            if (isAdded()) {
                PopupMenu popup = new PopupMenu(getActivity(), button);
                for (int i = 0; i < titles.size(); i++) {
                    // Each item id is its index, so the click listener below gets the mode number
                    // directly.
                    popup.getMenu().add(Menu.NONE, i, Menu.NONE, titles.get(i));
                }
                popup.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case 0: {
                            // Mode 0 builds a fresh adapter, which also loads the first 20
                            // dialogs; modes 1 and 2 ask the presenter for offset 0 and keep the
                            // current adapter.
                            startAdapter();
                            FvdFlag.setMessagesType(0);
                            break;
                        }
                        case 1: {
                            presenter.getImportant(0);
                            FvdFlag.setMessagesType(1);
                            break;
                        }
                        case 2: {
                            presenter.getUnanswered(0);
                            FvdFlag.setMessagesType(2);
                            break;
                        }
                    }
                    ((TextView) customActionBarview.findViewById(R.id.all_photo_button)).setText(titles.get(FvdFlag.getMessagesType()) + " ");
                    return true;
                });
                popup.show();
            }
        });
    }

    private void init(View v) {
        // The presenter is created first, because startAdapter at the end calls
        // presenter.loadDialogs.
        presenter = new DialogsPresenter();
        presenter.attachView(this);
        noDataTextView = v.findViewById(R.id.noOrdersText);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView = v.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(linearLayoutManager);
        mSwipeRefreshLayout = v.findViewById(R.id.swipe_container);
        // Pull-to-refresh always reloads 20 dialogs, whatever the mode; showDialogs then clears
        // the spinner.
        mSwipeRefreshLayout.setOnRefreshListener(() -> presenter.loadDialogs(20));
        startAdapter();
    }

    private void startAdapter() {
        // A new adapter drops every item the previous one held.
        adapter = new DialogsAdapter();
        recyclerView.setAdapter(adapter);
        // A new adapter replaces the paging listener of the one before.
        recyclerView.clearOnScrollListeners();
        // The cast needs the LinearLayoutManager created in init.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener((LinearLayoutManager) linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The next page starts at the item count; for example, with 20 items loaded the
                // request uses offset 20.
                if (!isSearch) {
                    switch (FvdFlag.getMessagesType()) {
                        case 0:
                            presenter.loadDialogs(20, adapter.getItemCount());
                            break;
                        case 1:
                            presenter.getImportant(adapter.getItemCount());
                            break;
                        case 2:
                            presenter.getUnanswered(adapter.getItemCount());
                            break;
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down (dy > 0) hides the host's floating button and any other movement
                // shows it; the host activity is cast to PlayerBaseActivity.
                if (dy > 0) {
                    ((PlayerBaseActivity) getActivity()).animateCloseFab();
                } else {
                    ((PlayerBaseActivity) getActivity()).animateOpenFab();
                }
            }
        });
        // Initial page of 20 dialogs; the adapter's click and long-click events below both go to
        // the presenter.
        presenter.loadDialogs(20);
        adapter.setItemClickListener(dialogsModel -> {
            presenter.itemClick(dialogsModel);
        });
        adapter.setItemLongClickListener(dialogsModel -> {
            presenter.itemLongClick(dialogsModel);
        });
    }

    public void showDialogs(ArrayList<DialogsModel> dialogsModels) {
        // A full replace ends any pull-to-refresh, then the empty-list text is updated for the new
        // count.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        adapter.setData(dialogsModels);
        noDataText();
    }

    public void addDialogs(ArrayList<DialogsModel> dialogsModels) {
        // Appends a page without touching the refresh spinner.
        adapter.addData(dialogsModels);
        noDataText();
    }

    public void addLongPollMessages(ArrayList<GlobalMessageModel> messageModels) {
        adapter.addLongPoll(messageModels);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is detached and the adapter destroyed before the custom bar's label is
        // cleared.
        presenter.detachView();
        adapter.destroy();
        try {
            // getCustomView() or findViewById can give null here; the resulting
            // NullPointerException is caught so teardown still hides the custom bar.
            TextView button = ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.all_photo_button);
            button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            button.setText("");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    /**
     * Messages picked to forward (MessengerPresenter's result 991) come back here, and onResume
     * then shows the list as a recipient picker for them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 991)
            getArguments().putAll(data.getExtras());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both are undone in onResume: the long-poll listener is restarted, and a destroyed
        // adapter triggers a reload in dialog mode.
        if (presenter != null) {
            presenter.destroyLongPoll();
        }
        if (adapter != null) {
            adapter.destroy();
        }
    }

    private void noDataText() {
        // The "no data" text is shown only when the adapter holds zero items.
        if (adapter.getItemCount() == 0) {
            noDataTextView.setVisibility(View.VISIBLE);
        } else {
            noDataTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is built only while attached, because the search service and inflater come from
        // the activity.
        if (isAdded()) {
            if (menu != null) {
                // Clearing first stops items from an earlier call or the activity from piling up
                // with the search item.
                menu.clear();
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
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false leaves submission to the SearchView's default handling.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        searchOpen = true;
                        if (newText.length() > 0) {
                            // The callback gives dialogs and messages; they are shown as dialogs
                            // first, then messages.
                            presenter.searchMessages(newText, (dialogs, messages) -> {
                                // A reply for a query that is no longer typed is dropped.
                                if (newText.equals(searchView.getQuery().toString())) {
                                    isSearch = true;
                                    adapter.setData(dialogs);
                                    adapter.addData(messages);
                                }
                            });
                        } else {
                            // Clearing the query ends search mode and reloads the first 20
                            // dialogs.
                            isSearch = false;
                            presenter.loadDialogs(20);
                        }
                        return false;
                    }

                });
                searchView.setOnCloseListener(() -> {
                    searchOpen = false;
                    return false;
                });
                // Touching the search field hides the custom bar, and returning true consumes the
                // touch.
                searchView.setOnTouchListener((v, event) -> {
                    if (actionBar != null) {
                        actionBar.setDisplayShowCustomEnabled(false);
                    }
                    return true;
                });
                MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // On collapse the custom bar is rebuilt with the current mode's label.
                        searchOpen = false;
                        setCustomActionBar();
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        // On expand the custom bar is hidden while the search field is open.
                        if (actionBar != null) {
                            actionBar.setDisplayShowCustomEnabled(false);
                        }
                        return true;
                    }
                });
                super.onCreateOptionsMenu(menu, inflater);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the list's scroll position so a recreated fragment can restore it.
        outState.putParcelable(BUNDLE_RECYCLER_LAYOUT, recyclerView.getLayoutManager().onSaveInstanceState());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // The bundle is null on a first creation, so nothing is restored then.
        if (savedInstanceState != null) {
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(BUNDLE_RECYCLER_LAYOUT);
            recyclerView.getLayoutManager().onRestoreInstanceState(savedRecyclerLayoutState);
        }
    }

    private void showProgressBar(ProgressBar progressBar) {
        // The bar is shown as soon as the view is inflated; the reference is kept so
        // hideProgressBar can hide it later.
        this.progressBar = progressBar;
        this.progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        // Safe to call before onCreateView has stored the bar.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
