/*
 * Shows the player's current track list, marking the playing track and playing another one on tap.
 * setData reads the list and current position from DeezerHelper and replaces all adapter rows.
 * Every tap restarts playback of the same list at the tapped index and then rebuilds the rows, so
 * the marker moves. The title comes from the stored playlist, with a fallback label.
 */
package com.application.vfeed.section.music;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.application.vfeed.R;
import com.application.vfeed.activity.BaseActivity;
import com.application.vfeed.post.util.DurationChange;
import com.application.vfeed.section.SectionListAdapter;
import com.application.vfeed.section.music.data.PlaylistDataHelper;
import com.application.vfeed.section.music.deezer.DeezerHelper;
import com.deezer.sdk.model.Track;

import java.util.ArrayList;

/**
 * The track list that the player is playing now; the current track is marked, and a tap plays
 * another track of the list.
 */
public class MusicCurrentPlaylistActivity extends BaseActivity {
    /**
     * One adapter for the activity's lifetime; setData swaps its rows rather than creating a new
     * adapter.
     */
    private SectionListAdapter adapter = new SectionListAdapter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_current_playlist);
        // Falls back to a fixed label when no playlist with tracks has been stored.
        setTitle(PlaylistDataHelper.getPlayListWithTracksModel() != null
                ? PlaylistDataHelper.getPlayListWithTracksModel().getTitle() : "Текущий плейлист");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        setData();
    }

    /**
     * Rebuilds every row from DeezerHelper's state; a null track list shows an empty list.
     */
    private void setData() {
        ArrayList<Track> tracks = DeezerHelper.getCurrentTrackList();
        ArrayList<SectionListAdapter.Row> rows = new ArrayList<>();
        if (tracks != null) {
            for (int i = 0; i < tracks.size(); i++) {
                Track track = tracks.get(i);
                // Copy of the loop index that the click lambda can capture, since i itself
                // changes.
                int position = i;
                // Only the row at DeezerHelper's current position gets the play marker, e.g.
                // position 2 marks the third track.
                String title = (i == DeezerHelper.getCurrentTrackPosition() ? "▶ " : "") + track.getTitle();
                String subtitle = (track.getArtist() != null ? track.getArtist().getName() + " · " : "")
                        + new DurationChange().get(track.getDuration());
                rows.add(new SectionListAdapter.Row(track.getAlbum() != null ? track.getAlbum().getCoverUrl() : null,
                        title, subtitle, v -> {
                    // Replays the whole list from the tapped index, then redraws so the marker
                    // follows the position DeezerHelper now reports.
                    DeezerHelper.playTracks(tracks, position);
                    setData();
                }));
            }
        }
        adapter.setRows(rows);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
