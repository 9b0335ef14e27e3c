package com.application.vfeed.section.messenger.messenger;

import android.media.MediaRecorder;
import android.os.Environment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Records the microphone to one fixed file on external storage and reports a volume level every
 * 100 ms while recording.
 */
public class CustomRecordAudio {
    private MediaRecorder mediaRecorder;
    private String mFileName = Environment.getExternalStorageDirectory() + "/1.3gp";
    private Disposable volumeReader;
    private Disposable volumeR;
    private double volume;

    public void start(VolumeListener volumeListener) {
        try {
            // Each start reuses the same path, so any earlier recording is deleted first.
            File file = new File(mFileName);
            if (file.exists()) {
                file.delete();
            }
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setAudioEncodingBitRate(256);
            mediaRecorder.setAudioSamplingRate(8000);
            mediaRecorder.setOutputFile(mFileName);

            mediaRecorder.prepare();
            mediaRecorder.start();
            volumeLevel(volumeListener);
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
        }

    }

    private void volumeLevel(VolumeListener volumeListener) {
        volumeReader = Observable.interval(100, TimeUnit.MILLISECONDS)
                .timeInterval()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(longTimeInterval -> {
                    if (mediaRecorder != null) {
                        // Full scale 32767 gives 0 dB and a level of 5; 3277 gives -20 dB, and 20
                        // / 3 = 6 in integer division, so 5 - 6 = -1. The level drops by 1 for
                        // every 3 dB below full scale. An amplitude of 0 (silence, or the first
                        // read) counts as 1, the lowest level.
                        volume = 5 - (int) (20.0 * Math.log10(Math.max(1, mediaRecorder.getMaxAmplitude()) / 32767.0)) * -1 / 3;
                        volumeListener.onChange(volume);
                    }else {
                        volumeReader.dispose();
                        volumeR.dispose();
                    }
                });
    }

    private void releaseRecorder() {
        if (mediaRecorder != null)
            mediaRecorder.release();
        if (volumeReader != null)
            volumeReader.dispose();
        if (volumeR != null)
            volumeR.dispose();
    }

    public void stop() {
        try {
            // Ticking stops before the recorder does, so no amplitude read reaches a stopped
            // recorder. MediaRecorder.stop throws RuntimeException if nothing was captured; it is
            // caught here, and the recorder is released all the same.
            if (volumeReader != null)
                volumeReader.dispose();
            if (volumeR != null)
                volumeR.dispose();
            if (mediaRecorder != null)
                mediaRecorder.stop();
            releaseRecorder();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            releaseRecorder();
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            releaseRecorder();
        }
    }

    public interface VolumeListener {
        void onChange(double progress);
    }
}
