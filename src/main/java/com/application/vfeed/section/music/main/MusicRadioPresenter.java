/*
 * Presenter for the music radio screen. It turns view requests into calls on DeezerHelper for
 * loading and playback, and on the Deezer REST client for favorites and playlists. Results reach
 * the view only while one is attached, so attach must come before requests; after detach, late
 * callbacks do nothing. Genre radios are built once by a chain of requests and cached in
 * RadioDataHelper for later calls.
 */
package com.application.vfeed.section.music.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.application.vfeed.section.music.MusicCurrentPlaylistActivity;
import com.application.vfeed.section.music.api.Provider;
import com.application.vfeed.section.music.data.RadioDataHelper;
import com.application.vfeed.section.music.deezer.DeezerHelper;
import com.deezer.sdk.model.Genre;
import com.deezer.sdk.model.Radio;
import com.deezer.sdk.model.Track;
import com.google.gson.JsonArray;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class MusicRadioPresenter implements MusicRadioBasePresenter {
    /**
     * Null before attach and after detach, and every callback checks it before use.
     */
    private MusicRadioBaseView view;

    @Override
    public void attach(MusicRadioBaseView view) {
        this.view = view;
    }

    @Override
    public void detach() {
        view = null;
    }

    @SuppressLint("CheckResult")
    @Override
    public void getRadios() {
        DeezerHelper.getRadiosTop(radios -> {
           if (view != null) {
               view.setDataRadios(radios);
           }
        });
    }

    @SuppressLint("CheckResult")
    @Override
    public void getGenres() {
        // The genre list is fetched on every call. The cached genre radios are reused only if they
        // exist and a view is attached; otherwise the chain rebuilds them starting at index 1, so
        // genres before that index are not requested.
        DeezerHelper.getGenres(genres -> {
            if (RadioDataHelper.getRadiosWithGenres() != null && view != null) {
                view.setDataGenres(RadioDataHelper.getRadiosWithGenres().getRadios(),
                        RadioDataHelper.getRadiosWithGenres().getGenres());
            }
            else
                addRadiosFromGenre(genres, new ArrayList<>(), new ArrayList<>(), 1);
        });
    }

    @SuppressLint("CheckResult")
    @Override
    public void getUserTracks() {

        DeezerHelper.getUserTracks(tracks -> {
            if (view != null) {
                view.setDataTracks(tracks);
            }
        });
    }


    //Рекурсия получения радио из жанров: следующий жанр запрашивается только после ответа на предыдущий

    private void addRadiosFromGenre(ArrayList<Genre> genres, ArrayList<Genre> genreResult,
                                    ArrayList<Radio> radiosResult, int genreIndex) {
        // If the view is gone, the chain ends here without caching, so a partial result is never
        // stored.
        if (view != null) {
            if (genreIndex < genres.size()) {
                DeezerHelper.getRadiosFromGenre(genres.get(genreIndex), radios -> {
                    int i;
                    // The two lists grow in step and stay equal in length. For example, a genre
                    // with radios r0 and r1 adds [genre, null, null] to genreResult and [null, r0,
                    // r1] to radiosResult, giving a header row followed by one row per radio. A
                    // genre with no radios adds nothing.
                    for (i = 0; i < radios.size(); i++) {
                        if (i==0) {
                            genreResult.add(genres.get(genreIndex));
                            radiosResult.add(null);
                            genreResult.add(null);
                            radiosResult.add(radios.get(i));
                        }
                        else {
                            genreResult.add(null);
                            radiosResult.add(radios.get(i));
                        }
                    }
                    // The same lists are passed on, so each step appends to what earlier genres
                    // added.
                    addRadiosFromGenre(genres, genreResult, radiosResult,genreIndex+1);
                });
            } else {
                // The result is cached before it is displayed, so getGenres can reuse it without
                // repeating the requests.
                RadioDataHelper.setRadiosWithGenres(radiosResult, genreResult);
                if (view != null)
                    view.setDataGenres(radiosResult, genreResult);
            }
        }
    }

    @Override
    public void startRadio(Radio radio, ArrayList<Radio> radios, int pos) {
        DeezerHelper.playRadio(radio, radios, pos);
    }

    @Override
    public void startTracks(ArrayList<Track> tracks, int pos) {
        DeezerHelper.playTracks(tracks, pos);
    }

    @Override
    public void playButton() {
        DeezerHelper.pausePlayer();
    }

    @Override
    public void playListButton(Context context) {
        // The current-playlist screen opens only when a track list exists and is non-empty;
        // otherwise the tap does nothing.
        if (DeezerHelper.getCurrentTrackList() != null && DeezerHelper.getCurrentTrackList().size() > 0) {
            context.startActivity(new Intent(context, MusicCurrentPlaylistActivity.class));
        }
    }

    @Override
    public void likeTrack(Track track) {
        // Sends the token and track id as form fields.
        showWhenTrue(Provider.get().likeTrack(DeezerHelper.getAccessToken(), track.getId()), "Добавлено в избранное");
    }

    @Override
    public void dislikeTrack(Track track) {
        // The DELETE carries the token and track id as query parameters.
        showWhenTrue(Provider.get().dislikeTrack(DeezerHelper.getAccessToken(), track.getId()), "Удалено из избранного");
    }

    /**
     * Only a body equal to "true" shows the message. Other bodies are ignored, and errors are
     * only printed.
     */
    @SuppressLint("CheckResult")
    private void showWhenTrue(Observable<String> request, String message) {
        request.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(s -> {
                    if (s != null && !s.isEmpty() && s.equals("true")) {
                        if (view != null)
                            view.showError(message);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                });
    }

    @SuppressLint("CheckResult")
    @Override
    public void getPlaylists(Track track) {
        // A response without a data member gives the view an empty array rather than null.
        // Failures only print the stack trace, and the view receives nothing.
        Provider.get().getPlaylists(DeezerHelper.getAccessToken()).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> {
                    if (view != null)
                        view.showPlaylists(track, json.has("data") ? json.getAsJsonArray("data") : new JsonArray());
                }, throwable -> {
                    throwable.printStackTrace();
                });
    }

    @Override
    public void addToPlaylist(long playlistId, Track track) {
        // The track id is sent as the songs field, so each call adds one track.
        showWhenTrue(Provider.get().addToPlaylist(playlistId, DeezerHelper.getAccessToken(), track.getId()), "Добавлено в плейлист");
    }

    @Override
    public void skipTrack() {
        DeezerHelper.skipNextTrack();
    }

    @Override
    public void skipTrackBack() {
        DeezerHelper.skipBackTrack();
    }

    @Override
    public void skipRadio() {
        DeezerHelper.skipNextRadio();
    }
}
