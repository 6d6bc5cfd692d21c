/*
 * Base for screens that can require unlocking. Each resume asks AppLockHelper whether the lock
 * applies; if it does, the window content is hidden and the lock screen starts with the unlock
 * action. Each pause reports leaving. Subclasses must keep the super calls in onResume and onPause
 * for this to work.
 */
package com.pelladex.client.activity.applock;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelladex.client.PelladexApplication;

/**
 * Base of the screens that show user data. After the lock timeout the lock screen is shown
 * before their content.
 */
public abstract class AppLockSecuredActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        super.onResume();

        AppLockHelper appLockHelper = ((PelladexApplication) getApplication()).getAppLockHelper();
        // When the lock screen finishes, this screen resumes again; unlock has cleared the flag by
        // then, so the content becomes visible.
        boolean isLocked = appLockHelper.isLockRequired();

        // Hide the content while the lock screen is up
        getWindow().getDecorView().setVisibility(isLocked ? View.INVISIBLE : View.VISIBLE);

        if (isLocked) {
            Intent intent = new Intent(this, AppLockActivity.class);
            intent.setAction(AppLockActivity.ACTION_UNLOCK);
            // The lock screen appears without a transition, so the hidden screen is not animated
            // away.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        ((PelladexApplication) getApplication()).getAppLockHelper().onSecuredActivityLeft();
    }
}
