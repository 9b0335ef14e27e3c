/*
 * Exercises the settings section under Robolectric. One part is the messenger read-mode screen,
 * whose choices are stored through SettingsShared and read back by the chat screen and by later
 * visits. The other part is the PIN lock, which is created, checked, refused and removed through
 * PinCodeActivity and guarded by VKinit's password-checked flag. Screens are reached by tapping a
 * row of the settings section that Host.signedIn opens, then building the intent that the tap
 * started. Preferences in SharedHelper and VKinit's static flags outlive a single test, which is
 * why freshProcess resets the process-wide parts before each one.
 */
package com.application.vfeed.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.application.vfeed.R;
import com.application.vfeed.VKinit;
import com.application.vfeed.activity.MainActivity;
import com.application.vfeed.host.Host;
import com.application.vfeed.section.messenger.messenger.MessengerActivity;
import com.application.vfeed.section.settings.PinCodeActivity;
import com.application.vfeed.section.settings.SettingsOnlineActivity;
import com.application.vfeed.section.settings.SettingsPinActivity;
import com.application.vfeed.section.settings.SettingsShared;
import com.application.vfeed.utils.SharedHelper;

import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The settings section: the messenger settings screen and the PIN lock. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void server() throws Exception {
        // Started once for the class, because every test signs in through Host.
        Host.startServer();
    }

    /**
     * Screens of earlier tests in this class were never paused, and their long polls hold the
     * computation threads: the app starts as a fresh process, with no screen visible and no work left.
     */
    @Before
    public void freshProcess() {
        VKinit.setCountActivity(-VKinit.getCountActivity());
        // Shutting the schedulers down releases the threads that earlier polls hold, and starting
        // them again gives this test fresh pools.
        Schedulers.shutdown();
        Schedulers.start();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The settings section's row tapped: the screen it starts. */
    private static <T extends Activity> ActivityController<T> open(MainActivity main, int row, Class<T> screen) {
        while (nextStarted() != null) ;
        // The preceding drain makes sure the intent read next is the one this tap started. Its
        // class is checked against the expected screen before it is built.
        main.findViewById(row).performClick();
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The controller is returned rather than the activity, so tests can pause and resume the
        // screen later.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    private static void type(Activity pinScreen, String code) {
        ((EditText) pinScreen.findViewById(R.id.pin_input)).setText(code);
    }

    private static String title(Activity pinScreen) {
        return ((TextView) pinScreen.findViewById(R.id.pin_title)).getText().toString();
    }

    @Test
    public void readModeAndSwitchesAreStoredAndTheMessengerReadsThem() throws Exception {
        MainActivity main = Host.signedIn("fragment_settings");
        SettingsOnlineActivity online = open(main, R.id.settings_online, SettingsOnlineActivity.class).get();
        RadioButton whenOpen = online.findViewById(R.id.read_when_open_radio_button);
        RadioButton notRead = online.findViewById(R.id.not_read_radio_button);
        // Read-when-open is the stored default here. Tapping the not-read row stores NOT_READ and
        // moves the check, so the three buttons behave as one group.
        assertTrue(whenOpen.isChecked());
        online.findViewById(R.id.not_read_layout).performClick();
        assertEquals(SettingsShared.NOT_READ, SettingsShared.getMarkMessagesAsRead());
        assertTrue(notRead.isChecked());
        assertFalse(whenOpen.isChecked());

        CompoundButton readReply = online.findViewById(R.id.read_reply_switch);
        // The test toggles from whatever state earlier tests left and asserts the inverse of the
        // stored value, not a fixed one.
        boolean was = SettingsShared.isReadReply();
        online.findViewById(R.id.read_reply_layout).performClick();
        assertEquals(!was, SettingsShared.isReadReply());
        assertEquals(!was, readReply.isChecked());

        // The chat screen, opened from the dialog list, offers the "mark read" button in this mode.
        MainActivity dialogs = Host.signedIn("fragment_message");
        RecyclerView list = dialogs.findViewById(R.id.recycler);
        assertTrue(Host.idleUntil(() -> list.getChildCount() > 0, 20));
        while (nextStarted() != null) ;
        list.getChildAt(0).performClick();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(dialogs); // the chat covers the list
        ActivityController<MessengerActivity> chat = Robolectric.buildActivity(MessengerActivity.class, nextStarted()).setup();
        // With NOT_READ stored earlier in this test, the chat shows its mark-read layout.
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.read_message_layout).getVisibility());
        // The chat is taken through pause, stop and destroy, so its background work ends before
        // the next test.
        chat.pause().stop().destroy();
    }

    @Test
    public void readModeShowsAgainOnTheNextVisit() throws Exception {
        MainActivity main = Host.signedIn("fragment_settings");
        open(main, R.id.settings_online, SettingsOnlineActivity.class).get()
                .findViewById(R.id.read_when_close_layout).performClick();
        // Opening the screen again must rebuild the radio state from the stored value, with only
        // the read-when-close button checked.
        assertEquals(SettingsShared.READ_WHEN_DIALOG_CLOSE, SettingsShared.getMarkMessagesAsRead());
        SettingsOnlineActivity again = open(main, R.id.settings_online, SettingsOnlineActivity.class).get();
        assertTrue(((RadioButton) again.findViewById(R.id.read_when_close_radio_button)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.read_when_open_radio_button)).isChecked());
        assertFalse(((RadioButton) again.findViewById(R.id.not_read_radio_button)).isChecked());
    }

    @Test
    public void pinLocksAfterThreeSecondsInBackgroundUntilTheRightCode() throws Exception {
        MainActivity main = Host.signedIn("fragment_settings");
        ActivityController<SettingsPinActivity> settings = open(main, R.id.settings_pin, SettingsPinActivity.class);
        // Pausing main leaves the PIN settings screen as the only visible one. Pausing that screen
        // later therefore puts the whole app in the background.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Switch pin = settings.get().findViewById(R.id.pin);
        assertFalse(pin.isChecked());
        pin.performClick();
        // Turning the switch on starts PIN creation for a result. The same code entered twice
        // finishes that screen and stores 1234 under the pin key.
        ShadowActivity.IntentForResult create = shadowOf(settings.get()).getNextStartedActivityForResult();
        PinCodeActivity creating = Robolectric.buildActivity(PinCodeActivity.class, create.intent).setup().get();
        type(creating, "1234");
        type(creating, "1234");
        assertTrue(creating.isFinishing());
        assertEquals("1234", SharedHelper.getString("pin", null));
        // The creation screen's result is handed back by hand, because Robolectric does not route
        // it. Only after that does the switch stay on.
        shadowOf(settings.get()).receiveResult(create.intent, shadowOf(creating).getResultCode(), shadowOf(creating).getResultIntent());
        while (nextStarted() != null) ;
        // A pause followed at once by a resume is shorter than the lock delay, so no lock screen
        // starts.
        settings.pause().resume();
        assertNull(nextStarted()); // a short pause keeps the app unlocked
        assertTrue(pin.isChecked());

        settings.pause();
        // The test stays paused until the password-checked flag clears, which is the time spent in
        // the background. The resume that follows starts the lock screen.
        assertTrue(Host.idleUntil(() -> !VKinit.isPasswordChecked(), 10));
        settings.resume();
        Intent lock = nextStarted();
        assertEquals(PinCodeActivity.class.getName(), lock.getComponent().getClassName());
        PinCodeActivity check = Robolectric.buildActivity(PinCodeActivity.class, lock).setup().get();
        // A wrong code keeps the lock screen open, leaves the flag false and sets the title to the
        // error text. The right code finishes the screen and sets the flag.
        type(check, "4321");
        assertFalse(check.isFinishing());
        assertFalse(VKinit.isPasswordChecked());
        assertEquals("Неверный PIN-код", title(check));
        type(check, "1234");
        assertTrue(check.isFinishing());
        assertTrue(VKinit.isPasswordChecked());

        // Tapping the switch again deletes the stored pin. After that, the same background wait
        // and resume start nothing.
        pin.performClick();
        assertNull(SharedHelper.getString("pin", null));
        settings.pause();
        assertTrue(Host.idleUntil(() -> !VKinit.isPasswordChecked(), 10));
        settings.resume();
        assertNull(nextStarted());
    }

    @Test
    public void pinCreationRefusesAMismatchAndLeavingRollsTheSwitchBack() throws Exception {
        MainActivity main = Host.signedIn("fragment_settings");
        ActivityController<SettingsPinActivity> settings = open(main, R.id.settings_pin, SettingsPinActivity.class);
        Switch pin = settings.get().findViewById(R.id.pin);
        pin.performClick();
        ShadowActivity.IntentForResult create = shadowOf(settings.get()).getNextStartedActivityForResult();
        PinCodeActivity creating = Robolectric.buildActivity(PinCodeActivity.class, create.intent).setup().get();
        type(creating, "1111");
        type(creating, "2222");
        // The two entries differ, 1111 and then 2222, so the code is refused: the screen stays
        // open and no pin is stored.
        assertFalse(creating.isFinishing());
        assertNull(SharedHelper.getString("pin", null));
        // Backing out gives a result that, once handed back, turns the switch off again with no
        // pin stored.
        creating.onBackPressed();
        shadowOf(settings.get()).receiveResult(create.intent, shadowOf(creating).getResultCode(), shadowOf(creating).getResultIntent());
        assertFalse(pin.isChecked());
        assertNull(SharedHelper.getString("pin", null));
    }

    @Test
    public void fingerprintUnlockUsesTheReader() throws Exception {
        MainActivity main = Host.signedIn("fragment_settings");
        ActivityController<SettingsPinActivity> settings = open(main, R.id.settings_pin, SettingsPinActivity.class);
        // The pin is stored directly, and a pause and resume makes the screen read it again before
        // the fingerprint switch is tapped.
        SharedHelper.set("pin", "1234");
        settings.pause().resume();
        while (nextStarted() != null) ;
        ((Switch) settings.get().findViewById(R.id.fingerprint)).performClick();
        // Turning fingerprint unlock on first asks for the PIN. The correct code stores the
        // fingerprint flag as true.
        PinCodeActivity enable = Robolectric.buildActivity(PinCodeActivity.class, nextStarted()).setup().get();
        type(enable, "1234");
        assertTrue(SharedHelper.getBoolean("fingerprint", false));

        // Robolectric's shadow of the fingerprint service is set to report hardware and one
        // enrolled finger, so a new lock screen listens to the reader.
        ShadowFingerprintManager reader = Shadow.extract(main.getSystemService(Context.FINGERPRINT_SERVICE));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        VKinit.setPasswordChecked(false);
        // Built without an intent and with the checked flag cleared, the screen works as an unlock
        // check. A failed reading leaves it open, and a successful one finishes it and sets the
        // flag.
        PinCodeActivity check = Robolectric.buildActivity(PinCodeActivity.class).setup().get();
        reader.authenticationFails();
        assertFalse(check.isFinishing());
        reader.authenticationSucceeds();
        assertTrue(check.isFinishing());
        assertTrue(VKinit.isPasswordChecked());
    }
}
