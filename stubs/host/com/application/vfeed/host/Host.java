package com.application.vfeed.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * The host's part in tests and in the start command: it starts the stand-in server, plays the
 * VK sign-in page that the SDK would show, lets the main looper run while the app waits for the
 * network, and reads a screen back as text. It does nothing that the app's own code does.
 */
public final class Host {

    private Host() {
    }

    public static void startServer() {
        StubServer.start();
    }

    /**
     * Answers the sign-in screen that the VK SDK started for a result from the given activity:
     * loads the stand-in's OAuth page as the SDK's WebView would, and hands the token part of the
     * redirect back to the activity as the SDK's own screen does.
     */
    public static void signIn(Activity activity) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        HttpURLConnection connection = (HttpURLConnection) new URL("https://oauth.vk.com/authorize?client_id=6000000"
                + "&redirect_uri=https://oauth.vk.com/blank.html&display=mobile&response_type=token").openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        Intent data = new Intent().putExtra("extra-token-data", redirect.substring(redirect.indexOf('#') + 1));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    /** Runs the main looper until the condition holds or the seconds pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /** The activity's class, title and every shown text, in layout order. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName()
                + " \"" + activity.getTitle() + "\"\n");
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("   ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
