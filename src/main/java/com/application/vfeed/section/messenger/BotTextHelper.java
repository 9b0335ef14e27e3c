/*
 * Turns message text into spoken audio and saves it as a local file. setBot shows a two-choice
 * dialog, and a tap shows a progress dialog and calls init, which trims the text and starts
 * loadSpeechUrl. That chain builds a presigned Amazon Polly speech URL on a computation thread.
 * saveResult then downloads it on another computation thread and reports back on the main thread.
 * Failures only hide the progress dialog, while success calls the listener. The two Disposable
 * fields hold the running chains so destroy can stop them.
 */
package com.application.vfeed.section.messenger;

import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPollyPresigningClient;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.OutputFormat;
import com.amazonaws.services.polly.model.SynthesizeSpeechPresignRequest;
import com.amazonaws.services.polly.model.Voice;
import com.application.vfeed.R;
import com.application.vfeed.activity.BaseActivity;
import com.application.vfeed.utils.DisplayMetrics;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class BotTextHelper {
    private final String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";
    /**
     * Holds the URL-building chain so destroy can dispose it.
     */
    private Disposable getUrlDisposable;
    /**
     * Holds the download chain so destroy can dispose it.
     */
    private Disposable saveToFileDis;
    /**
     * Set only by setBot. The failure paths call hideProgressDialog on it, so setBot must run
     * before init starts a chain.
     */
    private BaseActivity view;
    private BotTextResultListener botTextResultListener;

    /**
     * Text longer than 750 characters is cut to its first 750, so a 900-character text sends
     * characters 0 to 749. A null text passes through unchanged. The listener is stored before the
     * chain starts because saveResult reads it later.
     */
    public void init(String text, boolean isMaxim, BotTextResultListener botTextResultListener) {
        if (text != null && text.length() > 750) {
            text = text.substring(0, 750);
        }
        this.botTextResultListener = botTextResultListener;
        loadSpeechUrl(text, isMaxim);
    }

    /**
     * Disposing stops pending callbacks, so neither the listener nor the progress dialog is
     * touched afterwards. Either field may still be null if no chain has started yet.
     */
    public void destroy() {
        if (getUrlDisposable != null) {
            getUrlDisposable.dispose();
        }
        if (saveToFileDis != null) {
            saveToFileDis.dispose();
        }
    }

    private void loadSpeechUrl(String text, boolean isMaxim) {
        // Observable.just(1) only triggers a single emission, and its value is ignored. getUrl
        // does the blocking network calls off the main thread, and its result reaches saveResult
        // on the main thread.
        getUrlDisposable = Observable.just(1)
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .map(v -> getUrl(text, isMaxim))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(url -> {
                    saveResult(url);
                }, throwable -> {
                    throwable.printStackTrace();
                    view.hideProgressDialog();
                });
    }

    /**
     * Builds a new credentials provider and presigning client on every call, lists the available
     * voices, and picks one by name.
     */
    private String getUrl(String text, boolean isMaxim) {
        // Initialize the Amazon Cognito credentials provider
        Regions MY_REGION = Regions.US_EAST_2;
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                DisplayMetrics.getContext(),
                COGNITO_POOL_ID,
                MY_REGION
        );

        AmazonPollyPresigningClient client = new AmazonPollyPresigningClient(credentialsProvider);


        DescribeVoicesRequest describeVoicesRequest = new DescribeVoicesRequest();
        DescribeVoicesResult describeVoicesResult = client.describeVoices(describeVoicesRequest);
        List<Voice> voices = describeVoicesResult.getVoices();

        // These are fallback list indices used when no voice name matches. A match overwrites
        // them, and if several names match, the last one in the list wins.
        int tatiana = 2;
        int maxim = 3;
        for (int i = 0; i < voices.size(); i++) {
            if (voices.get(i).getName().contains("Tatyana"))
                tatiana = i;
            if (voices.get(i).getName().contains("Maxim"))
                maxim = i;
        }

        int voiceNumber = tatiana;
        if (isMaxim)
            voiceNumber = maxim;

        // The returned URL carries its own signature, so fetching it in download needs no further
        // credentials.
        SynthesizeSpeechPresignRequest synthesizeSpeechPresignRequest =
                new SynthesizeSpeechPresignRequest()
                        // Set text to synthesize.
                        .withText(text)
                        // Set voice selected by the user.
                        .withVoiceId(voices.get(voiceNumber).getId())
                        // Set format to MP3.
                        .withOutputFormat(OutputFormat.Mp3);

        URL presignedSynthesizeSpeechUrl =
                client.getPresignedSynthesizeSpeechUrl(synthesizeSpeechPresignRequest);

        return presignedSynthesizeSpeechUrl.toString();
    }

    /**
     * Reuses the set-time dialog layout. The first two rows become the two voice choices and the
     * other two rows are hidden. Each choice shows the progress dialog and cancels this dialog
     * before calling init with its voice flag.
     */
    public void setBot(BaseActivity view, String text, BotTextResultListener botTextResultListener) {
        this.view = view;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view);
        // Get the layout inflater
        LayoutInflater inflater = view.getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dV = inflater.inflate(R.layout.chat_setting_dialog_set_time, null);
        dialogBuilder.setView(dV);

        TextView maxim = dV.findViewById(R.id.one_hour);
        TextView tatiana = dV.findViewById(R.id.one_day);
        dV.findViewById(R.id.one_week).setVisibility(View.GONE);
        dV.findViewById(R.id.forever).setVisibility(View.GONE);
        TextView title = dV.findViewById(R.id.title);
        title.setText("Озвучить сообщение");
        maxim.setText("Бот Максим");
        tatiana.setText("Бот Татьяна");

        AlertDialog alertDialog = dialogBuilder.create();

        maxim.setOnClickListener(v -> {
            view.showProgressDialog(true);
            alertDialog.cancel();
            init(text, true, botTextResultListener);
        });

        tatiana.setOnClickListener(v -> {
            view.showProgressDialog(true);
            alertDialog.cancel();
            init(text, false, botTextResultListener);
        });

        alertDialog.show();
    }

    /**
     * Runs download on a computation thread. A false result or an exception hides the progress
     * dialog. A true result calls onSuccess and leaves hiding the dialog to the listener.
     */
    private void saveResult(String url) {
        saveToFileDis = Observable.just(1)
                .subscribeOn(Schedulers.computation())
                .map(v -> download(url))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(downloaded -> {
                    if (downloaded) {
                        botTextResultListener.onSuccess();
                    } else {
                        view.hideProgressDialog();
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    view.hideProgressDialog();
                });
    }

    /**
     * Reads the whole response into memory in 50-byte chunks, then writes it in one go to a fixed
     * file name in the external storage root, replacing any earlier file. Any IOException,
     * including a malformed URL, makes it return false.
     */
    public boolean download(String urlStr) {
        try {
            String fileName = "/1.3gp";
            File root = Environment.getExternalStorageDirectory();
            File dir = new File(root.getAbsolutePath());
            URL url = new URL(urlStr);
            File file = new File(dir, fileName);

            /** Opening a connection for the given URL**/
            URLConnection uconn = url.openConnection();
            /** Define InputStreams to read from the URLConnection.**/
            InputStream is = uconn.getInputStream();

            BufferedInputStream bufferInputStream = new BufferedInputStream(is);
            /** Read bytes to the Buffer until there is nothing more to read(-1). **/
            BufferedInputStream bis = new BufferedInputStream(bufferInputStream);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            byte[] data = new byte[50];
            int current = 0;

            try {
                while ((current = bis.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, current);
                }
            } finally {
                // Closing bis closes bufferInputStream and is under it, also when a read fails.
                bis.close();
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(buffer.toByteArray());
            }
            buffer.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public interface BotTextResultListener {
        void onSuccess();
    }
}
