/*
 * Sets up the app process: onCreate initializes Realm, Fresco, emoji, the VK SDK and Crashlytics
 * through initUI, then stores the screen size and context in DisplayMetrics. Static state shared
 * with activities counts resumed screens; the count starts the long-poll notification service at
 * one, stops it at zero, and clears the PIN-checked flag after 3 seconds at zero. A VK token
 * tracker sends the user to login when the token is dropped, and startRetryTimer polls every 5
 * seconds to wake the session once online.
 */
package com.application.vfeed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.application.vfeed.activity.LoginActivity;
import com.application.vfeed.section.newsFeed.AdService;
import com.application.vfeed.utils.DisplayMetrics;
import com.application.vfeed.utils.OnlineCheck;
import com.crashlytics.android.Crashlytics;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.ios.IosEmojiProvider;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKAccessTokenTracker;
import com.vk.sdk.VKSdk;

import io.fabric.sdk.android.Fabric;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.realm.Realm;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class VKinit extends MultiDexApplication {

    /**
     * Net count of resumed activities, changed only in setCountActivity, which resets any value
     * below one to zero.
     */
    private static int countActivity = 0;
    private TimerTask retryTask;
    private Timer retryTimer;

    /**
     * Adds number (+1 on resume, -1 on pause in BaseActivity) and reacts to the new count.
     * Switching from A to B gives A's pause (count 0: timer starts, service stops) then B's resume
     * (count 1: timer disposed, service started again), so the PIN flag survives; staying at zero
     * for 3 seconds clears it.
     */
    public static void setCountActivity(int number) {
        countActivity += number;

        if (countActivity < 1) {
            countActivity = 0;
            // The first tick, 3 seconds on, clears the flag and disposes the subscription; the
            // lambda reads the static timer when it runs, after this assignment.
            timer = Observable.interval(3, TimeUnit.SECONDS)
                    .timeInterval()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(longTimeInterval -> {
                        setPasswordChecked(false);
                        timer.dispose();
                    });
        } else {
            if (timer != null) {
                timer.dispose();
            }
        }
        // Starting and stopping use the context DisplayMetrics holds, so this relies on onCreate
        // having stored it.
        if (countActivity == 1) {
            DisplayMetrics.getContext().startService(new Intent(DisplayMetrics.getContext(), LongPollNotificationService.class));
        } else if (countActivity == 0) {
            DisplayMetrics.getContext().stopService(new Intent(DisplayMetrics.getContext(), LongPollNotificationService.class));
        }
    }

    public static int getCountActivity() {
        return countActivity;
    }

    public static boolean isPasswordChecked() {
        return passwordChecked;
    }


    public static void setPasswordChecked(boolean passwordChecked) {
        VKinit.passwordChecked = passwordChecked;
    }

    /**
     * Read by BaseActivity, which opens PinCodeActivity on resume while a pin is stored and this
     * is false.
     */
    private static boolean passwordChecked;
    private static boolean activityVisible;
    private static Disposable timer;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here so classes in the extra dex files can load before
        // onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initUI();
        DisplayMetrics.setHeight(getMetricsDisplay(this, true));
        DisplayMetrics.setWidth(getMetricsDisplay(this, false));
        // Stores this application as the context that setCountActivity later uses for the service
        // intents.
        DisplayMetrics.setContext(this);
        DisplayMetrics.setApplication(this);
        new AdService().start();
    }

    /**
     * Started in initUI; a null new token means the session ended, so login opens in a fresh task
     * with the back stack cleared.
     */
    VKAccessTokenTracker vkAccessTokenTracker = new VKAccessTokenTracker() {
        @Override
        public void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken) {
            if (newToken == null) {
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    };

    /**
     * Runs every 5 seconds after a 5-second delay on the Timer's own thread; while online it tries
     * to wake the VK session, re-running initUI on success (which cancels this timer) and
     * otherwise asking handlerToast to show the offline toast.
     */
    public void startRetryTimer() {
        try {
            retryTimer = new Timer(); // Создаем таймер
            retryTask = new TimerTask() { // Описываем задачу
                @Override
                public void run() {
                    if (OnlineCheck.isOnline(getApplicationContext())) {
                        boolean sessionRestored = VKSdk.wakeUpSession(getApplicationContext());
                        if (sessionRestored) {
                            initUI();
                        } else {
                            handlerToast.sendEmptyMessage(0);
                        }
                    }
                }
            };
            retryTimer.schedule(retryTask, 5000L, 5000L);
        } catch (IllegalStateException ignored) {

        }
    }

    /**
     * Bound to the looper of the thread that builds the application, so the toast is shown there
     * rather than on the Timer thread.
     */
    Handler handlerToast = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(getApplicationContext(), "Нет соединения интернет", Toast.LENGTH_LONG).show();
            super.handleMessage(msg);
        }
    };

    private void initUI() {
        Realm.init(this);
        Fresco.initialize(this);
        EmojiManager.install(new IosEmojiProvider());
        vkAccessTokenTracker.startTracking();
        VKSdk.customInitialize(getApplicationContext(), getResources().getInteger(R.integer.com_vk_sdk_AppId), getResources().getString(R.string.com_vk_sdk_version));

        // Stops a running retry loop once init succeeds; retryTimer is assigned together with
        // retryTask, so it is non-null here.
        if (retryTask != null) {
            retryTimer.cancel();
            retryTask.cancel();
        }

            Fabric.with(this, new Crashlytics());
    }

    /**
     * Reads the default display size in pixels; height true returns size.y, false returns size.x.
     */
    private int getMetricsDisplay(Context mContext, boolean height) {
        int result;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if (height)
            result = size.y;
        else
            result = size.x;

        return result;
    }
}
