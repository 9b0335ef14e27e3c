package com.application.vfeed.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.application.vfeed.R;
import com.application.vfeed.activity.LoginActivity;
import com.application.vfeed.activity.MainActivity;
import com.vk.sdk.VKServiceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * The host's part in tests and in the start command: it starts the stand-in server, plays the
 * VK sign-in page that the SDK would show, lets the main looper run while the app waits for the
 * network, and reads a screen back as text. It does nothing that the app's own code does.
 */
public final class Host {

    private Host() {
    }

    public static void startServer() throws Exception {
        StubServer.start();
    }

    /**
     * Plays the user and the WebView on the sign-in screen that the VK SDK started for a result
     * from the given activity: the SDK's own screen opens its OAuth page, the page is loaded from
     * the stand-in, its redirect goes back to the SDK's page client, and the SDK's result is handed
     * back to the activity.
     */
    public static void signIn(Activity activity) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity sdkScreen = Robolectric.buildActivity(VKServiceActivity.class, started.intent).setup().get();
        WebView page = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(page).getWebViewClient().onPageStarted(page, redirect, null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).receiveResult(started.intent, shadowOf(sdkScreen).getResultCode(),
                shadowOf(sdkScreen).getResultIntent());
    }

    /**
     * Signs in as a fresh install does (LoginActivity and the SDK's sign-in screen) and opens
     * MainActivity as LoginActivity starts it, on the given "fragment" section (null: the feed).
     */
    public static MainActivity signedIn(String section) throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        signIn(login);
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (section != null) main.putExtra("fragment", section);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** The first view of the given type in the tree, depth first. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Runs the main looper (its clock too, so frames and delayed tasks run) until the condition holds or the seconds pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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
