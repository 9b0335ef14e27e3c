package com.application.vfeed.activity;

import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;

import butterknife.BindView;

import com.application.vfeed.R;

/**
 * Root of the app's activities. Lists call animateCloseFab while scrolling down and
 * animateOpenFab while scrolling up, so the screen's floating button moves out of the way. A
 * layout without the button leaves playerFab null and both calls do nothing.
 */
public class PlayerBaseActivity extends AppCompatActivity {

    @Nullable
    @BindView(R.id.player_fab)
    FloatingActionButton playerFab;

    public void animateOpenFab() {
        if (playerFab != null)
            playerFab.animate().translationY(0).setDuration(200).start();
    }

    public void animateCloseFab() {
        if (playerFab != null)
            playerFab.animate().translationY(playerFab.getHeight() * 2).setDuration(200).start();
    }
}
