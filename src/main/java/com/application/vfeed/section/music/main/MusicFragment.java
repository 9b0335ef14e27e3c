/*
 * Builds a three-page pager whose pages are RecyclerViews over adapters held as fields. It asks
 * the presenter for radios, genres and user tracks, and the setData methods turn those lists into
 * rows. Each row click hands a list and an index to the presenter, so later next and previous
 * steps stay within that list. initUI wires the player bar, which lives in the host
 * PlayerBaseActivity, and points DeezerHelper's single static listener at that activity so every
 * track or play-state change redraws the bar. The presenter is attached in onCreateView and
 * detached in onDestroyView.
 */
package com.application.vfeed.section.music.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.application.vfeed.R;
import com.application.vfeed.activity.PlayerBaseActivity;
import com.application.vfeed.section.SectionListAdapter;
import com.application.vfeed.section.music.data.MusicPagerHelper;
import com.application.vfeed.section.music.data.PlaylistDataHelper;
import com.application.vfeed.section.music.deezer.DeezerHelper;
import com.application.vfeed.section.music.menu.PlayerDotMenu;
import com.application.vfeed.section.music.model.PlayListWithTracksModel;
import com.deezer.sdk.model.Genre;
import com.deezer.sdk.model.Radio;
import com.deezer.sdk.model.Track;
import com.google.gson.JsonArray;

import java.util.ArrayList;

/**
 * The drawer's music section: pages of top radios, genres with their radios and the user's
 * tracks, and the activity's player bar (play/pause, next, the dot menu, the current playlist),
 * all driven by MusicRadioPresenter.
 */
public class MusicFragment extends Fragment implements MusicRadioBaseView {
    private final MusicRadioBasePresenter presenter = new MusicRadioPresenter();
    /**
     * Tab titles in page order, matching adapters by index; titles[2] also names the track list
     * stored when a track row is clicked.
     */
    private final String[] titles = {"Радио", "Жанры", "Мои треки"};
    /**
     * One adapter per page, created with the fragment, so rows set before a page is instantiated,
     * or while it is destroyed and rebuilt, are kept.
     */
    private final SectionListAdapter[] adapters = {new SectionListAdapter(), new SectionListAdapter(), new SectionListAdapter()};
    private View v;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle("Музыка");
        // The layout must provide R.id.viewpager and R.id.tabs, which setAdapter looks up in v.
        v = inflater.inflate(R.layout.fragment_photo_main, container, false);
        // Attached before the loads below, so their results have a view to go to.
        presenter.attach(this);
        initUI();
        setAdapter();
        presenter.getRadios();
        presenter.getGenres();
        presenter.getUserTracks();
        return v;
    }

    @Override
    public void onDestroyView() {
        presenter.detach();
        super.onDestroyView();
    }

    @Override
    public void initUI() {
        // The cast requires the host to be a PlayerBaseActivity. The player controls are looked up
        // in that activity, not in v.
        PlayerBaseActivity activity = (PlayerBaseActivity) getActivity();
        activity.findViewById(R.id.player_fab).setOnClickListener(view -> presenter.playButton());
        activity.findViewById(R.id.player_next).setOnClickListener(view -> presenter.skipTrack());
        activity.findViewById(R.id.player_playlist).setOnClickListener(view -> presenter.playListButton(view.getContext()));
        activity.findViewById(R.id.player_dots).setOnClickListener(view -> new PlayerDotMenu(view, new PlayerDotMenu.PopupResult() {
            @Override
            public void onChangeRadio() {
                presenter.skipRadio();
            }

            @Override
            public void onSkipBack() {
                presenter.skipTrackBack();
            }

            @Override
            public void onAddToFavorites() {
                // With no current track the favorite action does nothing, whereas the playlist
                // action below shows an error.
                if (DeezerHelper.getCurrentTrack() != null)
                    presenter.likeTrack(DeezerHelper.getCurrentTrack());
            }

            @Override
            public void onAddToPLaylist() {
                if (DeezerHelper.getCurrentTrack() != null)
                    presenter.getPlaylists(DeezerHelper.getCurrentTrack());
                else
                    showError("Нет текущего трека");
            }
        }));
        // Replaces any earlier static listener, so this activity's bar follows every later start,
        // pause or skip.
        DeezerHelper.setPlayerListener(activity::showPlayer);
        // Draws the bar at once from state left by earlier playback, because the listener fires
        // only on changes.
        activity.showPlayer(DeezerHelper.getCurrentTrack(), DeezerHelper.isPlaying());
    }

    @Override
    public void setAdapter() {
        ViewPager viewPager = v.findViewById(R.id.viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is a bare RecyclerView bound to the fixed adapter for its index;
                // destroyItem removes only the view, and the adapter keeps its rows.
                RecyclerView recyclerView = new RecyclerView(container.getContext());
                recyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));
                recyclerView.setAdapter(adapters[position]);
                container.addView(recyclerView);
                return recyclerView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself, so an identity check is the match.
                return view == object;
            }
        });
        ((TabLayout) v.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        MusicPagerHelper.setViewPager(viewPager);
    }

    @Override
    public void setDataRadios(ArrayList<Radio> radios) {
        // Each row gets the whole list and its own index, so "next radio" continues from the
        // clicked radio within this top list.
        ArrayList<SectionListAdapter.Row> rows = new ArrayList<>();
        for (int i = 0; i < radios.size(); i++)
            rows.add(radioRow(radios.get(i), radios, i));
        adapters[0].setRows(rows);
    }

    @Override
    public void setDataGenres(ArrayList<Radio> radios, ArrayList<Genre> genres) {
        // The radios of all genres, without the header places, are what "next radio" moves along.
        ArrayList<Radio> all = new ArrayList<>();
        // radios and genres are read in parallel by index: a non-null genre makes that index a
        // header, otherwise the radio at that index becomes a row.
        for (Radio radio : radios)
            if (radio != null) all.add(radio);
        ArrayList<SectionListAdapter.Row> rows = new ArrayList<>();
        // Example: radios [null, r1, r2, null, r3] with genres [g1, null, null, g2, null] give
        // header g1, r1 (0), r2 (1), header g2, r3 (2), where each number is the radio's position
        // in all. Header rows get no click listener.
        for (int i = 0; i < radios.size(); i++) {
            if (genres.get(i) != null)
                rows.add(new SectionListAdapter.Row(null, genres.get(i).getName(), null, null));
            else
                rows.add(radioRow(radios.get(i), all, all.indexOf(radios.get(i))));
        }
        adapters[1].setRows(rows);
    }

    @Override
    public void setDataTracks(ArrayList<Track> tracks) {
        ArrayList<SectionListAdapter.Row> rows = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            int position = i;
            rows.add(new SectionListAdapter.Row(null, track.getTitle(),
                    track.getArtist() != null ? track.getArtist().getName() : null, view -> {
                // Records this list, with id 0 and the tab's title, as the current playlist model
                // before the presenter starts it; radio rows clear the model instead.
                PlaylistDataHelper.setPlayListWithTracksModel(new PlayListWithTracksModel(0, titles[2], tracks));
                presenter.startTracks(tracks, position);
            }).setLongClick(view -> {
                // A long press dislikes the track and returns true, so the press is consumed and
                // no click follows.
                presenter.dislikeTrack(track);
                return true;
            }));
        }
        adapters[2].setRows(rows);
    }

    @Override
    public void showPlaylists(Track track, JsonArray playlists) {
        // An empty answer shows an error instead of an empty dialog.
        if (playlists.size() == 0) {
            showError("Нет плейлистов");
            return;
        }
        // This local array shadows the titles field. Each playlist entry must carry "title" and
        // "id"; the dialog's index i picks the same entry, whose id goes to addToPlaylist.
        String[] titles = new String[playlists.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = playlists.get(i).getAsJsonObject().get("title").getAsString();
        new AlertDialog.Builder(getActivity()).setTitle("Добавить в плейлист").setItems(titles, (dialog, i) ->
                presenter.addToPlaylist(playlists.get(i).getAsJsonObject().get("id").getAsLong(), track)).show();
    }

    private SectionListAdapter.Row radioRow(Radio radio, ArrayList<Radio> radios, int position) {
        return new SectionListAdapter.Row(null, radio.getTitle(), radio.getDescription(), view -> {
            // A radio has no fixed track list, so the stored playlist model is cleared.
            PlaylistDataHelper.setPlayListWithTracksModel(null);
            presenter.startRadio(radio, radios, position);
        });
    }

    @Override
    public void showError(String error) {
        // Once the fragment is detached, getActivity is null and the message is dropped.
        if (getActivity() != null)
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
    }
}
