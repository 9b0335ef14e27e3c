/*
 * Hosts the friends pager in the slide-menu layout and sets the shared FriendsData request-hiding
 * flag before the pager reads it. With no owner id extra, the flag is set and the pager gets no
 * arguments. With an owner id, the id and the mutual flag are passed as arguments, and the flag is
 * set only when that id equals the stored own id. onResume sets the flag again from whether any id
 * was passed, and onPause clears it.
 */
package com.application.vfeed.section.friends;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.application.vfeed.R;
import com.application.vfeed.activity.SlideMenuActivity;
import com.application.vfeed.utils.SharedHelper;

public class ActivityFriendsAttach extends SlideMenuActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        initSlideMenu(R.color.transparent, R.color.transparent);

        FriendsData.setHideRequests(getIntent().getStringExtra("ownerId") == null);
        setTitle("Друзья");
        Fragment fragment = new FragmentFriendsPager();
        if (getIntent().getStringExtra("ownerId") != null) {
            Bundle bundle = new Bundle();
            bundle.putString("id", getIntent().getStringExtra("ownerId"));
            bundle.putBoolean("mutual", getIntent().getBooleanExtra("mutual", false));
            fragment.setArguments(bundle);
            FriendsData.setHideRequests(getIntent().getStringExtra("ownerId").equals(SharedHelper.getString("ownerId", "")));
        }

        FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
        fTrans.replace(R.id.frame_layout, fragment);
        fTrans.commit();
    }

    @Override
    protected void onResume() {
        FriendsData.setHideRequests(getIntent().getStringExtra("ownerId") == null);
        super.onResume();
    }

    @Override
    protected void onPause() {
        FriendsData.setHideRequests(false);
        super.onPause();
    }
}
