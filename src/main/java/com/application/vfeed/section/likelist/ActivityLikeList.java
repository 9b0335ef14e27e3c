/*
 * Stores the item's owner, id and type in LikesData before the pager is built, so each tab
 * fragment finds them when it is created. The tab count is fixed when the adapter is made: two for
 * a comment, three otherwise. Tab titles come from titles by position.
 */
package com.application.vfeed.section.likelist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.application.vfeed.R;
import com.application.vfeed.activity.BaseActivity;

/**
 * Who liked an item: the "ownerId", "itemId" and "type" extras go to LikesData, which the three
 * tabs (all likes, friends' likes, shares) read when they are created. Comments have no shares
 * tab.
 */
public class ActivityLikeList extends BaseActivity {
    /**
     * Indexed by pager position, so its order must match getItem: likes, friends, shares.
     */
    private String[] titles = {"Понравилось", "Друзья", "Поделились"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_like_list);
        setTitle("Оценили");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        LikesData.setOwnerId(getIntent().getStringExtra("ownerId"));
        LikesData.setItemId(getIntent().getStringExtra("itemId"));
        LikesData.setType(getIntent().getStringExtra("type"));

        // The constant comes first, so a missing "type" extra compares as false and gives three
        // tabs. For "comment", the last title and FragmentShare are never reached.
        int size = "comment".equals(LikesData.getType()) ? 2 : 3;
        ViewPager viewPager = findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 1:
                        return new FragmentLikesFriends();
                    case 2:
                        return new FragmentShare();
                    default:
                        // Position 0, and any position not listed, gets the full likes list.
                        return new FragmentLikes();
                }
            }

            @Override
            public int getCount() {
                return size;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabs);
        // Builds the tabs from the pager's count and page titles.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up simply closes the screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
