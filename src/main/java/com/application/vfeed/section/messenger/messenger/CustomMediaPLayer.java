/*
 * Process-wide audio player for message attachments, with all state held in static fields so only
 * one track is loaded at a time. setUrl must come first: it releases any previous player, tells
 * the old listener onPause, stores the address and builds a new prepared MediaPlayer. playButton
 * then toggles between playing and pausing, holding audio focus while playing and sending the
 * position to the listener every 100 ms. Pause, completion and focus loss all end in pause(), and
 * destroy releases the player.
 */
package com.application.vfeed.section.messenger.messenger;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

import com.application.vfeed.utils.DisplayMetrics;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class CustomMediaPLayer {
    private static MediaPlayer mediaPlayer;
    private static Disposable timer;
    public static MediaPlayerStatusListener mediaPlayerStatusListener;
    private static String url;
    private static AudioManager am;
    /**
     * Holds PLAY or PAUSE; playButton decides the toggle from this flag rather than from
     * isPlaying, and init resets it to PAUSE.
     */
    private static int mediaPlayerState = 0;
    public final static int PLAY = 1, PAUSE = 0;

    private static void init() {
        destroy();
        mediaPlayerState = PAUSE;
        am = (AudioManager) DisplayMetrics.getContext().getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        try {
            // prepare() blocks the calling thread until the source is ready, and an IOException is
            // only logged.
            url = changeurl(url);
            mediaPlayer.setDataSource(url);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String changeurl(String url) {
        // Example: "a/b.ogg" becomes "a/b.mp3". The check is case-sensitive and looks only at the
        // last three characters, so a bare three-character "ogg" stays as it is.
        if (url.length() > 3 && url.substring(url.length() - 3).equals("ogg")) {
            return url.substring(0, url.length() - 3) + "mp3";
        }
        return url;
    }

    public static void setUrl(String newUrl, MediaPlayerStatusListener newListener) {
        // The old listener is told onPause before it is replaced, so the previous item's UI leaves
        // its playing state before the new listener takes over.
        destroy();
        if (mediaPlayerStatusListener != null) {
            mediaPlayerStatusListener.onPause();
        }
        mediaPlayerStatusListener = newListener;
        url = newUrl;
        init();
    }

    /**
     * Compares with the stored url after the same ogg-to-mp3 rewrite.
     */
    public static boolean isNewUrl(String newUrl) {
        return url == null || !url.equals(changeurl(newUrl));
    }

    public static void playButton() {
        try {
            if (mediaPlayerState != PLAY) {
                int result = am.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                // Below API 23, playback starts even when focus is refused.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || Build.VERSION.SDK_INT < 23) {
                    // start() is skipped if the player is already running, for example after a
                    // focus gain restarted it.
                    if (!mediaPlayer.isPlaying())
                        mediaPlayer.start();
                    mediaPlayerState = PLAY;
                    mediaPlayerStatusListener.onPLay();
                    // timeInterval only wraps each tick. Each tick runs on the main thread and
                    // reports getCurrentPosition in milliseconds, and pause and destroy dispose
                    // this subscription.
                    timer = Observable.interval(100, TimeUnit.MILLISECONDS)
                            .timeInterval()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(longTimeInterval -> {
                                mediaPlayerStatusListener.onTime(mediaPlayer.getCurrentPosition());
                            });
                }
                // The completion listener is set even when focus was refused, so reaching the end
                // of the track goes through pause().
                mediaPlayer.setOnCompletionListener(mp -> pause());
            } else {
                pause();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void pause() {
        try {
            // Focus is abandoned and the timer stopped before the listener and the player are
            // touched. An IllegalStateException from the player is logged and leaves
            // mediaPlayerState unchanged.
            am.abandonAudioFocus(focusChangeListener);
            dispose(timer);
            mediaPlayerStatusListener.onPause();
            mediaPlayer.pause();
            mediaPlayerState = PAUSE;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private static void dispose(Disposable disposable) {
        if (disposable != null)
            disposable.dispose();
    }

    public static void destroy() {
        if (mediaPlayer != null) {
            // destroy keeps the released player in the static field and does not reset
            // mediaPlayerState; init creates a new player and resets the state.
            am.abandonAudioFocus(focusChangeListener);
            try {
                mediaPlayer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        dispose(timer);
    }

    /**
     * GAIN resumes at full volume; any loss, duckable or not, pauses rather than lowering volume.
     */
    private static AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    try {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                        mediaPlayer.start();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    break;

                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaPlayer != null) {
                        pause();
                    }
                    break;
            }
        }
    };

    public interface MediaPlayerStatusListener {
        void onPause();

        void onPLay();

        void onTime(long time);
    }

    public interface Result {
        void onResult();
    }

}
