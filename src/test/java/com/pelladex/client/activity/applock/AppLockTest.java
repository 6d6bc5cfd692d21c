/*
 * Drives the PIN lock end to end in Robolectric. The settings screen starts the lock screen to
 * activate, change or deactivate a PIN, and the test types digits on its keypad. The lock screen's
 * result is then handed back to settings, which stores or clears the PIN. The first test also
 * checks that the browser locks after the inactivity timeout and stays hidden until the right PIN
 * is typed. Each test starts logged in as the seeded user, and a long absence is simulated by
 * moving the stored lock time back instead of waiting.
 */
package com.pelladex.client.activity.applock;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.pelladex.client.R;
import com.pelladex.client.ServerTestBase;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.activity.setting.SettingsActivity;
import com.pelladex.client.activity.setting.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest extends ServerTestBase {

    @Before
    public void setUp() {
        logIn("user", false);
    }

    /**
     * The array is indexed by digit value, so DIGITS[c - '0'] maps the character '7' to the 7
     * button. A character outside '0' to '9' would index out of range.
     */
    private static final int[] DIGITS = {R.id.app_lock_button_0, R.id.app_lock_button_1,
            R.id.app_lock_button_2, R.id.app_lock_button_3, R.id.app_lock_button_4,
            R.id.app_lock_button_5, R.id.app_lock_button_6, R.id.app_lock_button_7,
            R.id.app_lock_button_8, R.id.app_lock_button_9};

    /** Clicks a preference of the settings screen and opens the lock screen it starts. */
    private AppLockActivity clickPinPref(ActivityController<SettingsActivity> settings, String key) {
        // The settings screen holds its fragment under the tag "settings_fragment". Calling the
        // preference's own click listener starts the lock screen as an intent recorded by the
        // shadow. Settings is paused as it would be when the lock screen comes to the front.
        SettingsFragment fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentByTag("settings_fragment");
        Preference preference = fragment.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        settings.pause();
        return startLockScreen(settings.get());
    }

    private AppLockActivity startLockScreen(Activity from) {
        // Takes the next recorded intent and fails unless it targets the lock screen. Building the
        // activity from that same intent keeps its action, such as activate_pin or deactivate_pin.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(AppLockActivity.class, intent).setup().get();
    }

    private void type(AppLockActivity lock, String pin) {
        for (char c : pin.toCharArray()) {
            lock.findViewById(DIGITS[c - '0']).performClick();
        }
    }

    private String error(AppLockActivity lock) {
        return ((TextView) lock.findViewById(R.id.app_lock_error)).getText().toString();
    }

    /** Hands the finished lock screen's result back to the settings screen. */
    private void returnResult(ActivityController<SettingsActivity> settings, AppLockActivity lock) {
        // Only a finished lock screen has a result to deliver. receiveResult passes its result
        // code and data to the settings screen's onActivityResult. Resume and idle then let
        // settings apply the result, storing the PIN and retitling the preference, before the test
        // reads them.
        assertTrue(lock.isFinishing());
        shadowOf(settings.get()).receiveResult(lock.getIntent(), shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        settings.resume();
        idle();
    }

    @Test
    public void activatedPinLocksBrowserAfterTimeoutAndOnlyTheRightPinOpensIt() {
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();

        AppLockActivity lock = clickPinPref(settings, "pref_pin_code");
        assertEquals("activate_pin", lock.getIntent().getAction());
        // Activation asks for the PIN twice. A mismatch (1234, then 5678) keeps the screen open
        // with the pins-differ error. The matching pair that follows finishes the screen with
        // RESULT_OK.
        type(lock, "1234");
        type(lock, "5678");
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.app_lock_error_pins_differ), error(lock));
        type(lock, "1234");
        type(lock, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        returnResult(settings, lock);
        assertEquals("1234", mApp.getSettings().getPinCode());
        SettingsFragment fragment = (SettingsFragment) settings.get().getFragmentManager().findFragmentByTag("settings_fragment");
        assertEquals(lock.getString(R.string.pref_title_pin_code_deactivate), fragment.findPreference("pref_pin_code").getTitle());

        // Moving from the settings to the browser within the timeout does not lock
        settings.pause();
        // Opening the browser while the unlock is still fresh must start no lock screen, so no
        // intent is recorded.
        ActivityController<DirectoryActivity> browser = Robolectric.buildActivity(DirectoryActivity.class).setup();
        assertNull(shadowOf(browser.get()).getNextStartedActivity());

        // Left for longer than the timeout (5 minutes by default)
        browser.pause().stop();
        // 301 * 1000L is 301000 ms, one second past the five-minute timeout. The lock time
        // therefore lies just beyond the limit, and the restart must lock.
        mApp.getStates().setLockTime(System.currentTimeMillis() - 301 * 1000L);
        browser.restart().start().resume();
        lock = startLockScreen(browser.get());
        // While locked, the browser hides its content by making its decor view invisible.
        assertEquals(View.INVISIBLE, browser.get().getWindow().getDecorView().getVisibility());

        // A wrong PIN keeps the lock screen open and shows the wrong-pin error.
        type(lock, "9999");
        assertFalse(lock.isFinishing());
        assertEquals(lock.getString(R.string.app_lock_error_wrong_pin), error(lock));
        // Back leaves the app rather than the lock screen
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        // Back on the browser, the lock screen comes again
        browser.pause().resume();
        // The lock screen started again here is only checked. Typing continues on the earlier lock
        // instance.
        startLockScreen(browser.get());

        // The right PIN finishes the lock. A further pause and resume then starts nothing, and the
        // browser is visible again.
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        browser.pause().resume();
        assertNull(shadowOf(browser.get()).getNextStartedActivity());
        assertEquals(View.VISIBLE, browser.get().getWindow().getDecorView().getVisibility());
    }

    @Test
    public void pinIsChangedAndDeactivatedWithTheCurrentPin() {
        // The PIN and fingerprint unlock are set directly and the app is unlocked, so opening
        // settings must not start the lock screen.
        mApp.getSettings().setPinCode("1234");
        mApp.getSettings().setFingerprintUnlockEnabled(true);
        mApp.getAppLockHelper().unlock();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertNull(shadowOf(settings.get()).getNextStartedActivity());

        AppLockActivity lock = clickPinPref(settings, "pref_pin_code_change");
        // Changing the PIN first asks for the current one. 0000 is refused, 1234 is accepted, and
        // the new PIN 4321 is then entered twice.
        type(lock, "0000");
        assertEquals(lock.getString(R.string.app_lock_error_wrong_pin), error(lock));
        type(lock, "1234");
        type(lock, "4321");
        type(lock, "4321");
        returnResult(settings, lock);
        assertEquals("4321", mApp.getSettings().getPinCode());

        lock = clickPinPref(settings, "pref_pin_code");
        assertEquals("deactivate_pin", lock.getIntent().getAction());
        // Deactivation accepts only the current PIN: the old 1234 leaves the screen open and 4321
        // finishes it. Clearing the PIN also turns fingerprint unlock off.
        type(lock, "1234");
        assertFalse(lock.isFinishing());
        type(lock, "4321");
        returnResult(settings, lock);
        assertNull(mApp.getSettings().getPinCode());
        assertFalse(mApp.getSettings().isFingerprintUnlockEnabled());
    }
}
