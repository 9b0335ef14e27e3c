/*
 * Runs the start flow against the stub server. With no session, Splash opens Login. After a login
 * click and Host.signIn, MainActivity is started; it shows the user's name and starts
 * LongPollNotificationService. Each step is checked by popping the next intent from Robolectric's
 * queue of started activities or services. A second Splash launch then has to go straight to
 * MainActivity, which shows that the sign-in left a session that survives a restart.
 */
package com.application.vfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.application.vfeed.activity.LoginActivity;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.activity.SplashActivity;
import com.application.vfeed.host.Host;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: a fresh install signs in, and a saved session goes straight to the feed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once per class, so every test in the class talks to the same stub server.
        Host.startServer();
    }

    private static Intent nextStarted() {
        // Each call removes one intent from the queue, so it returns the started activities in
        // order and null once the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void freshInstallSignsInThenSessionOpensMainDirectly() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent login = nextStarted();
        // On a fresh install, Splash must start LoginActivity before anything else.
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        Activity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        loginActivity.findViewById(R.id.login_button).performClick();
        // The next started activity is checked only after Host.signIn, not directly after the
        // click.
        Host.signIn(loginActivity);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        TextView name = mainActivity.findViewById(R.id.name);
        // The name arrives from the server asynchronously, so the test polls for up to 20 seconds
        // before comparing it.
        assertTrue(Host.idleUntil(() -> name.length() > 0, 20));
        assertEquals("Иван Петров", name.getText().toString());
        // The service is checked after the name, so its start is looked for once MainActivity has
        // loaded.
        assertEquals(LongPollNotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Splash may route later, so this polls for up to 10 seconds. Each poll pops one intent,
        // and null means nothing has started yet.
        assertTrue(Host.idleUntil(() -> {
            Intent next = nextStarted();
            return next != null && next.getComponent().getClassName().equals(MainActivity.class.getName());
        }, 10));
    }
}
