package com.application.vfeed.activity;

import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.application.vfeed.R;
import com.deezer.sdk.model.Track;

/**
 * Root of the app's activities, with the music player bar (layout player_bar: the track, the
 * play/pause button playerFab, next, the dot menu, the playlist). Lists call animateCloseFab
 * while scrolling down and animateOpenFab while scrolling up, so the bar moves out of the way. A
 * layout without the bar leaves it null and these calls do nothing.
 */
public class PlayerBaseActivity extends AppCompatActivity {

    @Nullable
    @BindView(R.id.player_fab)
    FloatingActionButton playerFab;

    @Nullable
    @BindView(R.id.player_bar)
    View playerBar;

    @Nullable
    @BindView(R.id.player_title)
    TextView playerTitle;

    public void animateOpenFab() {
        if (playerBar != null)
            playerBar.animate().translationY(0).setDuration(200).start();
    }

    public void animateCloseFab() {
        if (playerBar != null)
            playerBar.animate().translationY(playerBar.getHeight() * 2).setDuration(200).start();
    }

    /**
     * Shows the bar with the track and its play/pause state; no track hides it.
     */
    public void showPlayer(Track track, boolean playing) {
        if (playerBar == null) return;
        playerBar.setVisibility(track == null ? View.GONE : View.VISIBLE);
        if (track != null)
            playerTitle.setText((track.getArtist() != null ? track.getArtist().getName() + " — " : "") + track.getTitle());
        playerFab.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
