/*
 * Deezer API calls all go through get, which fetches a path on an io thread, parses the body as
 * JSON and hands its "data" array to a parser lambda on the main thread. Each public loader turns
 * that array into SDK model objects for its callback. Playback here is only bookkeeping in static
 * fields: start sets the list, the position and the playing flag, then tells the single
 * PlayerListener, which is how the UI learns of every change. A non-null currentRadioList marks
 * radio mode, in which running off the end of the track list fetches more tracks of the same radio
 * instead of wrapping. playRadio changes this state only once its response arrives.
 */
package com.application.vfeed.section.music.deezer;

import android.widget.Toast;

import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.SharedHelper;
import com.deezer.sdk.model.Genre;
import com.deezer.sdk.model.Radio;
import com.deezer.sdk.model.Track;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static access to the Deezer API (radios, genres, the user's tracks, search) and the state of
 * the one player: the current track list, the radio list it came from, the position and whether
 * it plays. Callbacks run on the main thread; a failed request is only printed.
 */
public class DeezerHelper {
    /**
     * Every request URL is this prefix plus a path that may carry its own query string, as in
     * "user/me/tracks?access_token=...".
     */
    private static final String BASE_URL = "https://api.deezer.com/";
    /**
     * One client is shared by all requests, so OkHttp reuses its connection pool across them.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * start assigns the caller's list without copying it, so this field and the caller hold the
     * same object; the identity check in playTracks relies on that.
     */
    private static ArrayList<Track> currentTrackList;
    /**
     * Non-null only while a radio plays: playRadio sets it, and playTracks with a different list
     * clears it.
     */
    private static ArrayList<Radio> currentRadioList;
    /**
     * start can leave this at or past the list's size (for example 0 in an empty list);
     * getCurrentTrack is then null and playing is false.
     */
    private static int currentTrackPosition;
    /**
     * Index of the playing radio in currentRadioList; skipNextTrack refetches that radio and
     * skipNextRadio steps on from it.
     */
    private static int currentRadioPosition;
    /**
     * Only a flag passed to the listener; nothing in this class drives audio.
     */
    private static boolean playing;
    /**
     * Only one listener is held: setting a new one drops the old, and null silences notifications.
     */
    private static PlayerListener playerListener;

    public interface RadiosResult {
        void onResult(ArrayList<Radio> radios);
    }

    public interface GenresResult {
        void onResult(ArrayList<Genre> genres);
    }

    public interface TracksResult {
        void onResult(ArrayList<Track> tracks);
    }

    /**
     * Told whenever the current track or the play state changes.
     */
    public interface PlayerListener {
        void onChange(Track track, boolean playing);
    }

    public static void setPlayerListener(PlayerListener listener) {
        playerListener = listener;
    }

    /**
     * Empty when nothing has been stored under "deezerAccessToken"; getUserTracks then sends an
     * empty access_token.
     */
    public static String getAccessToken() {
        return SharedHelper.getString("deezerAccessToken", "");
    }

    /**
     * The callback gets an empty list when the response has no "data" array, and is not called at
     * all when the request fails.
     */
    public static void getRadiosTop(RadiosResult result) {
        get("radio/top", data -> {
            ArrayList<Radio> radios = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) radios.add(new Radio(data.getJSONObject(i)));
            result.onResult(radios);
        });
    }

    public static void getGenres(GenresResult result) {
        get("genre", data -> {
            ArrayList<Genre> genres = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) genres.add(new Genre(data.getJSONObject(i)));
            result.onResult(genres);
        });
    }

    /**
     * The path is built from the genre's id, so genre id 5 gives "genre/5/radios".
     */
    public static void getRadiosFromGenre(Genre genre, RadiosResult result) {
        get("genre/" + genre.getId() + "/radios", data -> {
            ArrayList<Radio> radios = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) radios.add(new Radio(data.getJSONObject(i)));
            result.onResult(radios);
        });
    }

    public static void getUserTracks(TracksResult result) {
        get("user/me/tracks?access_token=" + getAccessToken(), data -> result.onResult(tracks(data)));
    }

    /**
     * Plays the tracks of the radio at pos of radios; skipNextRadio then moves along radios.
     */
    public static void playRadio(Radio radio, ArrayList<Radio> radios, int pos) {
        get("radio/" + radio.getId() + "/tracks", data -> {
            // Radio state is set only when the tracks arrive, so until then skipNextTrack and
            // skipNextRadio still act on the old radio; a failed request leaves everything
            // unchanged.
            currentRadioList = radios;
            currentRadioPosition = pos;
            // A radio always starts at its first track; an empty batch leaves no current track and
            // playing false.
            start(tracks(data), 0);
        });
    }

    /**
     * A list other than the current one ends the radio; the radio's own list keeps it.
     */
    public static void playTracks(ArrayList<Track> tracks, int pos) {
        // This is a reference comparison: only the very list now playing keeps the radio, so an
        // equal copy still ends it. skipNextTrack and skipBackTrack call start directly and keep
        // the radio.
        if (tracks != currentTrackList)
            currentRadioList = null;
        start(tracks, pos);
    }

    /**
     * Searches "artist title" and plays the first track found. With showNotFound a toast tells
     * when nothing matched.
     */
    public static void playSearchedTrack(String artist, String title, boolean showNotFound) {
        // Null parts are dropped and the result trimmed: ("A", null) gives "A", (null, "T") gives
        // "T", and both null give an empty query.
        String query = ((artist == null ? "" : artist + " ") + (title == null ? "" : title)).trim();
        String encoded;
        try {
            // URL-encoding turns spaces into "+" and other reserved characters into %XX escapes,
            // so the query fits in the URL.
            encoded = URLEncoder.encode(query, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this branch does not run in practice; if it did,
            // the raw query would be sent.
            encoded = query;
        }
        get("search?q=" + encoded, data -> {
            ArrayList<Track> tracks = tracks(data);
            if (tracks.size() > 0) {
                // Only the first hit is played, and it goes into a new one-element list, so
                // playTracks always ends any radio here.
                ArrayList<Track> one = new ArrayList<>();
                one.add(tracks.get(0));
                playTracks(one, 0);
            } else if (showNotFound) {
                Toast.makeText(DisplayMetrics.getContext(), "Трек не найден", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Play/pause toggle of the current track.
     */
    public static void pausePlayer() {
        // Without a current track there is nothing to toggle, and the listener is not told.
        if (getCurrentTrack() == null) return;
        playing = !playing;
        notifyListener();
    }

    public static void skipNextTrack() {
        if (currentTrackList == null || currentTrackList.size() == 0) return;
        // Example with 3 tracks: from position 0 or 1 playback moves on by one. At position 2 a
        // radio fetches its next batch; otherwise playback wraps to position 0.
        if (currentTrackPosition + 1 < currentTrackList.size()) {
            start(currentTrackList, currentTrackPosition + 1);
        } else if (currentRadioList != null) {
            // A radio never ends: its next batch of tracks follows.
            playRadio(currentRadioList.get(currentRadioPosition), currentRadioList, currentRadioPosition);
        } else {
            start(currentTrackList, 0);
        }
    }

    public static void skipBackTrack() {
        if (currentTrackList == null || currentTrackList.size() == 0) return;
        // At the first track this replays position 0 rather than wrapping to the end.
        start(currentTrackList, Math.max(currentTrackPosition - 1, 0));
    }

    public static void skipNextRadio() {
        if (currentRadioList == null || currentRadioList.size() == 0) return;
        // Wraps around: with 5 radios, position 4 goes to 0.
        int next = (currentRadioPosition + 1) % currentRadioList.size();
        playRadio(currentRadioList.get(next), currentRadioList, next);
    }

    public static ArrayList<Track> getCurrentTrackList() {
        return currentTrackList;
    }

    public static ArrayList<Radio> getCurrentRadioList() {
        return currentRadioList;
    }

    public static int getCurrentTrackPosition() {
        return currentTrackPosition;
    }

    public static Track getCurrentTrack() {
        // Null with no list, or when start left the position at or past the end, as with an empty
        // list.
        if (currentTrackList == null || currentTrackPosition >= currentTrackList.size()) return null;
        return currentTrackList.get(currentTrackPosition);
    }

    public static boolean isPlaying() {
        return playing;
    }

    private static void start(ArrayList<Track> tracks, int pos) {
        currentTrackList = tracks;
        currentTrackPosition = pos;
        // False when pos does not index a track (for example 0 in an empty list), so the listener
        // then receives (null, false).
        playing = tracks.size() > pos;
        notifyListener();
    }

    private static void notifyListener() {
        // Runs on the calling thread; the network paths reach it from get's main-thread callback.
        if (playerListener != null)
            playerListener.onChange(getCurrentTrack(), playing);
    }

    /**
     * An exception from any single entry stops the whole conversion; no entry is skipped.
     */
    private static ArrayList<Track> tracks(JSONArray data) throws Exception {
        ArrayList<Track> tracks = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) tracks.add(new Track(data.getJSONObject(i)));
        return tracks;
    }

    private interface DataResult {
        /**
         * Allowed to throw, so parsers can call the checked JSON and SDK constructors directly.
         */
        void onData(JSONArray data) throws Exception;
    }

    /**
     * GETs a Deezer API path and hands its "data" array to result on the main thread.
     */
    @SuppressWarnings("CheckResult")
    private static void get(String path, DataResult result) {
        // The blocking call runs inside fromCallable on an io thread; try-with-resources closes
        // the response once its body has been read.
        Single.fromCallable(() -> {
            Request request = new Request.Builder().url(BASE_URL + path).build();
            try (okhttp3.Response response = client.newCall(request).execute()) {
                // The whole body must parse as one JSON object; otherwise the Single fails and
                // result is never called.
                return new JSONObject(response.body().string());
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(json -> result.onData(json.optJSONArray("data") == null
                        ? new JSONArray() : json.getJSONArray("data")), Throwable::printStackTrace);
    }
}
