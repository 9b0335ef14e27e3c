/*
 * Picks a section from the launch intent and shows its fragment in frame_layout, while
 * setMenuTitle refreshes the signed-in user's data for the drawer header. sectionFragment maps a
 * section name either to a new fragment or, for sections that are screens of their own, to
 * launching that activity and closing this one. That second case is signalled by a null result, so
 * nothing is added. The fragment is committed only on a fresh start; after recreation the fragment
 * manager restores the one already present.
 */
package com.application.vfeed.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import butterknife.ButterKnife;

import com.application.vfeed.R;
import com.application.vfeed.section.change_account.ChangeAccountFragment;
import com.application.vfeed.section.friends.FragmentFriendsPager;
import com.application.vfeed.section.friends.FriendsData;
import com.application.vfeed.section.messenger.dialogsList.DialogsFragment;
import com.application.vfeed.utils.SharedHelper;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the drawer sections. The "fragment" extra names the section, as SlideMenuActivity's menu
 * sends it; without it the news feed opens. The other extras reach the section as its arguments,
 * so "actionTextSend" from SplashActivity turns the dialog list into a recipient picker.
 */
public class MainActivity extends SlideMenuActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        initSlideMenu(R.color.transparent, R.color.transparent);
        setMenuTitle();

        String section = getIntent().getStringExtra("fragment");
        // A share intent that names no section opens the dialog list, where the shared text is
        // sent.
        if (section == null && getIntent().getStringExtra("actionTextSend") != null)
            section = "fragment_message";
        // The null case is replaced here, so sectionFragment never switches on null.
        Fragment fragment = sectionFragment(section == null ? "fragment_newsfeed" : section);
        // Skipping the commit when state was saved keeps a second copy from stacking on the
        // restored fragment.
        if (fragment != null && savedInstanceState == null) {
            // The whole extras bundle passes through, which is how keys such as "actionTextSend"
            // reach the fragment.
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, fragment).commit();
        }
    }

    private Fragment sectionFragment(String section) {
        switch (section) {
            case "fragment_message":
            case "fragment_dialog":
                return new DialogsFragment();
            case "Friends":
                // The flag is reset to false on each entry to the friends pager, before the pager
                // is created.
                FriendsData.setHideRequests(false);
                return new FragmentFriendsPager();
            case "change_account_fragment":
                return new ChangeAccountFragment();
            case "fragment_settings":
                return new com.application.vfeed.section.settings.SettingsFragment();
            case "fragment_music":
                return new com.application.vfeed.section.music.main.MusicFragment();
            case "fragment_groups":
                return open(new Intent(this, com.application.vfeed.section.communities.GroupsActivity.class));
            case "Photos_all":
                return open(new Intent(this, com.application.vfeed.section.photo.PhotosActivity.class));
            case "fragmentVideo":
                return open(new Intent(this, com.application.vfeed.section.video.VideoActivity.class));
            case "fragment_docs":
                return open(new Intent(this, com.application.vfeed.section.docs.DocsActivity.class));
            case "fragment_reply":
                return open(new Intent(this, com.application.vfeed.section.notifications.NotificationsActivity.class));
            case "Like":
                return open(new Intent(this, com.application.vfeed.section.notifications.NotificationsActivity.class)
                        .putExtra("filters", "likes"));
            // "fragment_favorites" and any unrecognised name both fall through to the news feed.
            case "fragment_favorites":
            default:
                return new com.application.vfeed.section.newsFeed.NewsFeedFragment();
        }
    }

    /**
     * A section that is a drawer screen of its own opens in place of this one.
     */
    private Fragment open(Intent intent) {
        startActivity(intent);
        // Closing this activity keeps Back on the new screen from returning to an empty host.
        finish();
        return null;
    }

    /**
     * Loads the signed-in user's name and photos with users.get, stores them as the "owner"
     * values that the drawer header reads, and refills the header.
     */
    public void setMenuTitle() {
        // No user id is passed, so the call returns the signed-in user.
        VKRequest request = new VKRequest("users.get", VKParameters.from("fields", "photo_100,crop_photo,screen_name"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONObject user = response.json.getJSONArray("response").getJSONObject(0);
                    SharedHelper.set("ownerId", user.getString("id"));
                    SharedHelper.set("ownerName", user.getString("first_name") + " " + user.getString("last_name"));
                    SharedHelper.set("ownerPhoto", user.optString("photo_100"));
                    SharedHelper.set("screen_name", user.optString("screen_name"));
                    JSONObject crop = user.optJSONObject("crop_photo");
                    if (crop != null) {
                        JSONObject photo = crop.getJSONObject("photo");
                        // The 604-pixel crop photo is preferred, with the 130-pixel one as the
                        // fallback.
                        SharedHelper.set("cropPhoto", photo.optString("photo_604", photo.optString("photo_130")));
                        // The crop rectangle's top offset is stored as a float and becomes 0 when
                        // missing.
                        SharedHelper.set("cropPhotoY", (float) crop.getJSONObject("rect").optDouble("y", 0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This runs even after a JSONException, so the header is refilled with whatever
                // values were stored before.
                if (!isFinishing())
                    setAccountData();
            }
        });
    }
}
