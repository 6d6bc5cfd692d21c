/*
 * Decides whether secured screens must show the lock screen. It combines an in-memory lock flag
 * with the lock time kept in the app states and the timeout kept in the settings. Secured screens
 * call isLockRequired on resume and onSecuredActivityLeft on pause, and the lock screen calls
 * unlock. Because the lock time is refreshed only while unlocked, the timeout counts from the last
 * unlock or the last time an unlocked secured screen was left.
 */
package com.pelladex.client.activity.applock;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.PelladexSettings;
import com.pelladex.client.PelladexStates;
import com.pelladex.client.R;

/**
 * Decides when the app lock applies and offers fingerprint availability.
 */
public class AppLockHelper {

    private PelladexApplication mApplication;

    /**
     * Set while the lock screen is required. Kept in memory only: after a process restart the
     * stored lock time still lies beyond the timeout, so the lock applies again.
     */
    private boolean mIsLocked = false;

    public AppLockHelper(PelladexApplication application) {
        mApplication = application;
    }

    /**
     * The lock is on if the app allows it and a PIN is set.
     */
    private boolean isAppLockEnabled() {
        // Both the resource switch and a stored PIN are needed, so clearing the PIN turns the lock
        // off.
        return mApplication.getResources().getBoolean(R.bool.app_lock_enabled)
                && mApplication.getSettings().getPinCode() != null;
    }

    /**
     * Returns true if a secured screen must show the lock screen now. Once required, the lock
     * stays required until unlock() is called.
     */
    public boolean isLockRequired() {
        if (!isAppLockEnabled()) {
            // The flag is cleared so that turning the lock on later goes by elapsed time and not
            // by a stale flag.
            mIsLocked = false;
            return false;
        }

        if (!mIsLocked) {
            // The timeout is scaled by SECOND so it can be compared with millisecond differences.
            // Example: with a timeout of 30 and the lock time 40 s ago, 40 s > 30 s, so the lock
            // applies. At exactly 30 s the strict comparison keeps the app unlocked.
            long timeout = mApplication.getSettings().getPinCodeLockTimeout() * PelladexConstants.SECOND;
            long lockTime = mApplication.getStates().getLockTime();
            // Once set, the flag is not recomputed until unlock clears it.
            mIsLocked = System.currentTimeMillis() - lockTime > timeout;
        }

        return mIsLocked;
    }

    /**
     * Called when a secured screen is left. The time counts only while unlocked.
     */
    public void onSecuredActivityLeft() {
        // A secured screen also pauses when the lock screen covers it. Skipping the update while
        // locked keeps that pause from moving the lock time.
        if (!mIsLocked) {
            mApplication.getStates().setLockTime(System.currentTimeMillis());
        }
    }

    /**
     * Called by the lock screen after the right PIN or fingerprint.
     */
    public void unlock() {
        mIsLocked = false;
        // A fresh lock time starts the timeout anew from the moment of unlocking.
        mApplication.getStates().setLockTime(System.currentTimeMillis());
    }

    public boolean isFingerprintHardwareAvailable() {
        FingerprintManager fingerprintManager = getFingerprintManager();
        return fingerprintManager != null && fingerprintManager.isHardwareDetected();
    }

    public boolean isFingerprintEnrolled() {
        FingerprintManager fingerprintManager = getFingerprintManager();
        // Enrolled implies detected hardware, so both are checked.
        return fingerprintManager != null && fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * Returns the fingerprint manager, or null below Android 6.0 or without the permission.
     */
    FingerprintManager getFingerprintManager() {
        // The SDK check comes first, so the FingerprintManager service is never requested below
        // Android 6.0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(mApplication, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        return (FingerprintManager) mApplication.getSystemService(Context.FINGERPRINT_SERVICE);
    }
}
