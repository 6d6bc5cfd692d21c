/*
 * Runs the PIN pad whose behaviour depends on the intent action. For unlock it compares the entry
 * with the stored PIN, or accepts a fingerprint, and then tells AppLockHelper. For deactivate it
 * compares the entry with the caller's "pin" extra and returns RESULT_OK. For activate it asks for
 * a new PIN twice and returns it in the "pin" extra. Any other action checks the current PIN and
 * then takes the two new-PIN steps. mStep and mNewPin survive recreation through the saved state,
 * and the fingerprint sensor runs only between onResume and onPause.
 */
package com.pelladex.client.activity.applock;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;

/**
 * PIN screen. Activates, changes and deactivates the PIN for the settings and unlocks the
 * secured screens.
 */
public class AppLockActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = AppLockActivity.class.getSimpleName();

    // Actions
    public static final String ACTION_ACTIVATE_PIN = "activate_pin";
    public static final String ACTION_DEACTIVATE_PIN = "deactivate_pin";
    public static final String ACTION_UNLOCK = "unlock";

    /**
     * An entry completes on its own at this many digits; there is no confirm button.
     */
    private static final int PIN_LENGTH = 4;

    // Steps
    private static final int STEP_CURRENT_PIN = 0;
    private static final int STEP_NEW_PIN = 1;
    private static final int STEP_REPEAT_NEW_PIN = 2;

    /**
     * onClick appends each button's text, so these buttons' labels must be exactly their digits.
     */
    private static final int[] DIGIT_BUTTON_IDS = {
            R.id.app_lock_button_0, R.id.app_lock_button_1, R.id.app_lock_button_2,
            R.id.app_lock_button_3, R.id.app_lock_button_4, R.id.app_lock_button_5,
            R.id.app_lock_button_6, R.id.app_lock_button_7, R.id.app_lock_button_8,
            R.id.app_lock_button_9};

    private PelladexApplication mApplication;

    private String mAction;
    private int mStep;
    private String mNewPin;
    /**
     * Digits typed so far. They are not saved in the instance state, so recreating the screen
     * starts the current entry over.
     */
    private StringBuilder mEnteredPin = new StringBuilder();

    private TextView mMessageView;
    private TextView mPinView;
    private TextView mErrorView;

    private CancellationSignal mFingerprintCancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_lock);

        mApplication = (PelladexApplication) getApplication();

        // A start without an action is treated as unlock, so it asks for the stored PIN.
        mAction = getIntent().getAction();
        if (mAction == null) {
            mAction = ACTION_UNLOCK;
        }

        mMessageView = (TextView) findViewById(R.id.app_lock_message);
        mPinView = (TextView) findViewById(R.id.app_lock_pin);
        mErrorView = (TextView) findViewById(R.id.app_lock_error);

        for (int id : DIGIT_BUTTON_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.app_lock_button_delete).setOnClickListener(this);

        // Restoring the step and the first new entry keeps a half-finished activation or change on
        // the same step after recreation.
        if (savedInstanceState != null) {
            mStep = savedInstanceState.getInt("step");
            mNewPin = savedInstanceState.getString("new_pin");
        } else {
            // Activation has no current PIN to check, so it starts at the new PIN; every other
            // action starts by checking the current one.
            mStep = ACTION_ACTIVATE_PIN.equals(mAction) ? STEP_NEW_PIN : STEP_CURRENT_PIN;
        }

        updateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fingerprint is offered only for unlock, and only when the setting is on and a finger is
        // enrolled. It is restarted on each resume because onPause cancels it.
        if (ACTION_UNLOCK.equals(mAction) && mApplication.getSettings().isFingerprintUnlockEnabled()
                && mApplication.getAppLockHelper().isFingerprintEnrolled()) {
            startFingerprintAuthentication();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling stops the sensor from listening while paused; null marks that no
        // authentication is running.
        if (mFingerprintCancellationSignal != null) {
            mFingerprintCancellationSignal.cancel();
            mFingerprintCancellationSignal = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("step", mStep);
        outState.putString("new_pin", mNewPin);
    }

    @Override
    public void onBackPressed() {
        if (ACTION_UNLOCK.equals(mAction)) {
            // The locked screens must not show: leave the app instead
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.app_lock_button_delete) {
            if (mEnteredPin.length() > 0) {
                mEnteredPin.deleteCharAt(mEnteredPin.length() - 1);
            }
            updatePinView();
            return;
        }

        // Every view reaching this line is a digit button, so its text is the digit to append.
        mEnteredPin.append(((TextView) view).getText());
        updatePinView();

        // On the fourth digit the entry is taken and the buffer is cleared before onPinEntered, so
        // the next entry starts empty whatever the outcome, including a wrong PIN.
        if (mEnteredPin.length() == PIN_LENGTH) {
            String pin = mEnteredPin.toString();
            mEnteredPin.setLength(0);
            onPinEntered(pin);
        }
    }

    private void onPinEntered(String pin) {
        mErrorView.setText(null);

        switch (mStep) {
            case STEP_CURRENT_PIN: {
                // Deactivate and change compare with the "pin" extra of the calling intent, so
                // callers must pass the current PIN there. Without it currentPin is null and every
                // entry is refused.
                String currentPin = ACTION_UNLOCK.equals(mAction)
                        ? mApplication.getSettings().getPinCode()
                        : getIntent().getStringExtra("pin");
                if (!pin.equals(currentPin)) {
                    mErrorView.setText(R.string.app_lock_error_wrong_pin);
                } else if (ACTION_UNLOCK.equals(mAction)) {
                    onUnlocked();
                } else if (ACTION_DEACTIVATE_PIN.equals(mAction)) {
                    // The empty result tells the caller that the current PIN was confirmed.
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else {
                    // Only the change flow gets here: after the current PIN is confirmed it goes
                    // on to the new one.
                    mStep = STEP_NEW_PIN;
                }
                break;
            }
            case STEP_NEW_PIN: {
                // The first entry is accepted as it is; it only has to match the repeat.
                mNewPin = pin;
                mStep = STEP_REPEAT_NEW_PIN;
                break;
            }
            case STEP_REPEAT_NEW_PIN: {
                if (pin.equals(mNewPin)) {
                    Intent data = new Intent();
                    // The confirmed PIN goes back to the caller in the "pin" extra; this screen
                    // does not store it itself.
                    data.putExtra("pin", mNewPin);
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // Start again with the first entry of the new PIN
                    mErrorView.setText(R.string.app_lock_error_pins_differ);
                    mNewPin = null;
                    mStep = STEP_NEW_PIN;
                }
                break;
            }
        }

        updateViews();
    }

    private void onUnlocked() {
        // Unlocking clears the helper's flag and resets the lock time before finishing, so the
        // secured screen that resumes next does not start the lock screen again.
        mApplication.getAppLockHelper().unlock();
        finish();
        // Zero animations let the secured content appear without a transition, matching
        // FLAG_ACTIVITY_NO_ANIMATION on the launch.
        overridePendingTransition(0, 0);
    }

    private void updateViews() {
        switch (mStep) {
            case STEP_CURRENT_PIN:
                mMessageView.setText(R.string.app_lock_enter_pin);
                break;
            case STEP_NEW_PIN:
                mMessageView.setText(R.string.app_lock_enter_new_pin);
                break;
            case STEP_REPEAT_NEW_PIN:
                mMessageView.setText(R.string.app_lock_repeat_new_pin);
                break;
        }
        updatePinView();
    }

    /**
     * One bullet per typed digit, so the digits themselves are never shown.
     */
    private void updatePinView() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < mEnteredPin.length(); i++) {
            dots.append('\u2022');
        }
        mPinView.setText(dots);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startFingerprintAuthentication() {
        FingerprintManager fingerprintManager = mApplication.getAppLockHelper().getFingerprintManager();
        // The manager is null below Android 6.0 or without the permission; the fingerprint icon
        // then stays hidden and only the PIN pad unlocks.
        if (fingerprintManager == null) {
            return;
        }

        findViewById(R.id.app_lock_fingerprint).setVisibility(View.VISIBLE);

        mFingerprintCancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(null, mFingerprintCancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        onUnlocked();
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // An unrecognised finger only shows an error; the running authentication
                        // is not cancelled here.
                        mErrorView.setText(R.string.app_lock_error_fingerprint);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Errors, including the cancellation sent by onPause, are only logged, and
                        // PIN entry stays available.
                        Log.d(LOG_TAG, "Fingerprint authentication error: " + errString);
                    }
                }, null);
    }
}
