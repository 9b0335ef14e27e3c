package com.application.vfeed.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.application.vfeed.utils.OnlineCheck;
import com.application.vfeed.utils.ParcelToShared;
import com.application.vfeed.utils.TimeFormatter;
import com.vk.sdk.VKSdk;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Routes on launch. A restored VK session goes to MainActivity; no session goes to LoginActivity.
 * NEW_TASK with CLEAR_TASK drops the splash from the back stack.
 */
public class SplashActivity extends AppCompatActivity {

    private static final String NIGHT_MODE = "nightMode";

    private Timer retryTimer;
    private TimerTask retryTask;


    /**
     * Created on the main thread when the activity is built. Timer ticks post here so their toast
     * is shown from that thread.
     */
    Handler handlerToast = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(),
                    "Нет соединения интернет", Toast.LENGTH_LONG).show();

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initUI();
    }

    private void initUI() {
        if (VKSdk.wakeUpSession(getApplicationContext())) {
            // Only the online path clears ParcelToShared before starting. Offline starts
            // MainActivity at once.
            if (OnlineCheck.isOnline()) {

                Intent intent = new Intent(this, MainActivity.class);

                // Text shared into the app is forwarded to MainActivity as "actionTextSend". The
                // login path does not forward it.
                if (getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT) != null)
                    intent.putExtra("actionTextSend", getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                new ParcelToShared().clear(() -> startActivity(intent));

            } else {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                if (getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT) != null)
                    intent.putExtra("actionTextSend", getIntent().getStringExtra(android.content.Intent.EXTRA_TEXT));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }

        } else {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        // Routing has happened, so any retry timer is stopped.
        if (retryTask != null) {
            retryTimer.cancel();
            retryTask.cancel();
        }
        new TimeFormatter(0L).setTimeCorrection();
    }




    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        // Stops retries once the splash is no longer in front.
        if (retryTask != null) {
            retryTimer.cancel();
            retryTask.cancel();
        }
        super.onPause();
    }

    /**
     * Each tick runs on the Timer's own thread. Online, it retries routing; offline, it posts a
     * long toast.
     */
    public void startRetryTimer() {

        // Timer.schedule throws IllegalStateException for a cancelled timer or an already
        // scheduled task; it is ignored here.
        try {
            retryTimer = new Timer();
            retryTask = new TimerTask() {
                public void run() {
                    if (OnlineCheck.isOnline()) {
                        initUI();
                    } else {
                        handlerToast.sendEmptyMessage(0);
                    }
                }
            };
            retryTimer.schedule(retryTask, 5000, 5000); // задержка и интервал - 5000 мс
        } catch (IllegalStateException e) {

        }
    }


}
