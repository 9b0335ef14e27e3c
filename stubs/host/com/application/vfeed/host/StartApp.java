package com.application.vfeed.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.application.vfeed.R;
import com.application.vfeed.activity.LoginActivity;
import com.application.vfeed.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (see README): launches the app as Android would, taps through sign-in with
 * the stand-in server when there is no session, and prints each screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.startServer();
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println(Host.describe(screen));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            screen = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
            System.out.println(Host.describe(screen));
            screen.findViewById(R.id.login_button).performClick();
            Host.signIn(screen);
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        Host.idleUntil(() -> ((TextView) main.findViewById(R.id.name)).length() > 0, 20);
        System.out.println(Host.describe(main));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Host.idleUntil(() -> false, 1);
        System.out.println("-- drawer opened\n" + Host.describe(main));
    }
}
