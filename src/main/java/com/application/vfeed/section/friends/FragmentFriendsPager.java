/*
 * Builds the friends tab pager: a ViewPager with two to four friend-list pages and a scrollable
 * tab strip whose labels are filled in later from counters. The shared request-hiding flag and the
 * optional owner id argument decide how many tabs exist and which word forms label them. On resume
 * it publishes the owner id to FriendsData for the list pages to read. It also registers the title
 * listener that FragmentFriends calls with fresh counts.
 */
package com.application.vfeed.section.friends;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.application.vfeed.R;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.EndOfWords;

import java.util.ArrayList;

public class FragmentFriendsPager extends Fragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private View v;
    /**
     * The tab count is 2 when FriendsData hides requests, otherwise 3, raised to 4 when no owner
     * id was passed. For example, no arguments with the flag cleared gives friends, online,
     * requests and your requests.
     */
    private int size = 3;
    /**
     * Holds four word forms per tab, indexed like the pages, which are handed to EndOfWords to
     * agree with a count.
     */
    private ArrayList<String[]> titleTab;
    public String ownerId;
    private Bundle bundle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("Друзья");

        if (FriendsData.isHideRequests()) size = 2;
        bundle = getArguments();
        AppBarLayout appBarLayout = getActivity().findViewById(R.id.appBar);
        // From API 21 the app bar loses its elevation and its elevation animation, and the tab
        // strip takes elevation 10 instead.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            appBarLayout.setElevation(0);
        }
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StateListAnimator stateListAnimator = new StateListAnimator();
            stateListAnimator.addState(new int[0],
                    ObjectAnimator.ofFloat(R.id.view, "elevation", 0));
            appBarLayout.setStateListAnimator(stateListAnimator);
        }
        v = inflater.inflate(R.layout.fragment_photo_main, null);

        ownerId = null;
        if (bundle != null) ownerId = bundle.getString("id");
        if (ownerId == null && size == 3) size = 4;
        setTitleTab();
        tabLayout = v.findViewById(R.id.tabs);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            tabLayout.setElevation(10);
        }
        viewPager = v.findViewById(R.id.viewpager);
        FragmentFriendsPager.MyAdapter adapter = new FragmentFriendsPager.MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);

        // Tabs are created from the adapter only when this posted task runs, so counters that
        // arrive earlier find no tab and are skipped by refreshTitleTab.
        tabLayout.post(() -> tabLayout.setupWithViewPager(viewPager));
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        if (DisplayMetrics.isNightMode()) {
            tabLayout.setBackgroundColor(ContextCompat.getColor(DisplayMetrics.getContext(),
                    R.color.night_mode_toolbar_background));
        }

        setCountersListener();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // FragmentFriends reads this owner id when it builds its requests, so it is set again
        // every time the pager resumes.
        FriendsData.setOwnerId(ownerId);
    }

    private void setTitleTab() {
        titleTab = new ArrayList<>();
        titleTab.add(new String[]{"друг", "друга", "друзей", "друзей"});
        titleTab.add(new String[]{"онлайн", "онлайн", "онлайн", "онлайн"});

        if (ownerId == null) {
            titleTab.add(new String[]{"заявка", "заявки", "заявок", "заявок"});
            titleTab.add(new String[]{"ваша заявка", "ваши заявки", "ваших заявок", "ваших заявок"});
        } else {
            titleTab.add(new String[]{"общий", "общих", "общих", "общих"});
        }
    }

    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions map to the four page fragments; getCount limits which of them are ever
            // requested.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = Fragment.instantiate(getActivity(), FragmentFriends.class.getName());
                    break;
                case 1:
                    fragment = Fragment.instantiate(getActivity(), FragmentFriendsOnline.class.getName());
                    break;
                case 2:
                    fragment = Fragment.instantiate(getActivity(), FragmentFriendsRequests.class.getName());
                    break;
                case 3:
                    fragment = Fragment.instantiate(getActivity(), FragmwntFriendsMyRequests.class.getName());
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return size;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Every label starts empty; the title listener writes the real text once counters
            // arrive.
            String title = null;
            switch (position) {
                case 0:
                    title = "";
                    break;
                case 1:
                    title = "";
                    break;
                case 2:
                    title = "";
                    break;
                case 3:
                    title = "";
                    break;
            }
            return title;
        }
    }

    private void setCountersListener() {
        // Runs for every name-ordered reply in FragmentFriends and does nothing once the pager is
        // detached.
        FriendsData.setTitleChageListener((allCounter, onlineCounter, reqCounter, mutualCount, outRequests) -> {
            if (isAdded()) {
                refreshTitleTab(0, allCounter);
                refreshTitleTab(1, onlineCounter);

                // For another user, this tab-2 text is replaced just below by the mutual count.
                if (!FriendsData.isHideRequests()) {
                    refreshTitleTab(2, reqCounter);
                }

                if (ownerId != null) {
                    refreshTitleTab(2, mutualCount);
                } else {
                    refreshTitleTab(3, outRequests);
                }

                // When the screen is opened for mutual friends, every counter update switches to
                // the third tab.
                if (getArguments() != null && getArguments().getBoolean("mutual")) {
                    viewPager.setCurrentItem(2);
                }
            }
        });
    }

    /**
     * Uses the word forms for that position: a positive count goes through EndOfWords, while 0 or
     * less gives "0 " plus the fourth form. For example, 0 at position 0 shows "0 друзей". A tab
     * that does not exist yet is left alone.
     */
    private void refreshTitleTab(int position, int counter) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null) {
            EndOfWords endOfWords = new EndOfWords(titleTab.get(position)[0],
                    titleTab.get(position)[1],
                    titleTab.get(position)[2],
                    titleTab.get(position)[3]);
            String title;
            if (counter > 0) {
                title = endOfWords.setEndOfWords(String.valueOf(counter));
            } else {
                title = "0 " + titleTab.get(position)[3];
            }
            tab.setText(title);
        }
    }
}
