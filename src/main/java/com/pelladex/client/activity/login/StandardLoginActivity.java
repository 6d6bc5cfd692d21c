package com.pelladex.client.activity.login;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.UserData;

/**
 * A standard login client activity.
 */
public class StandardLoginActivity extends LoginActivity {
    private static final String STATE_LAST_USER_NAME = "last_user_name";
    /**
     * mSteps is saved so that a recreated activity continues the same pending login steps.
     */
    private static final String STATE_STEPS = "steps";

    private static final String FRAGMENT_TAG_LOGIN = "login_fragment";
    private static final String FRAGMENT_TAG_SERVER = "server_fragment";
    private static final String FRAGMENT_TAG_RESET_PASS = "reset_pass_fragment";
    private static final String FRAGMENT_TAG_EULA = "eula_fragment";
    private static final String FRAGMENT_TAG_CHANGE_USER = "change_user_fragment";
    private static final String FRAGMENT_TAG_CHANGE_PASS = "change_pass_fragment";

    /**
     * User name of last login attempt.
     */
    private String mLastUserName;

    /**
     * Defines the steps required for logging in.
     */
    private boolean[] mSteps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (PelladexApplication) getApplication();
        if (savedInstanceState != null) {
            mLastUserName = savedInstanceState.getString(STATE_LAST_USER_NAME);
            mSteps = savedInstanceState.getBooleanArray(STATE_STEPS);
        }
        setContentView(R.layout.activity_login);
        // Only on first creation; after recreation the fragment manager restores the current
        // fragment.
        if (savedInstanceState == null) {
            // This resource decides whether the first screen lets the user pick a server or goes
            // straight to login.
            boolean isServerChangeable = getResources().getBoolean(R.bool.start_server_changeable);
            if (isServerChangeable) {
                showFragment(new ChangeServerFragment(), FRAGMENT_TAG_SERVER);
            } else {
                showFragment(new StandardLoginFragment(), FRAGMENT_TAG_LOGIN);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_LAST_USER_NAME, mLastUserName);
        outState.putBooleanArray(STATE_STEPS, mSteps);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up pops one fragment if the back stack has any; otherwise it navigates to the
                // parent activity.
                if (getSupportFragmentManager().popBackStackImmediate()) {
                    // Do nothing
                } else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Callback for starting reset password process.
     * @param userName    User name of last login attempt
     */
    public void onResetPassword(String userName) {
        showResetPasswordFragment(userName);
    }

    /**
     * Callback for successful password reset.
     * @param userName    User name of the password reset
     */
    public void onResetPasswordSuccess(String userName) {
        mLastUserName = userName;
        // Pops the reset password fragment and returns to the login fragment below it.
        getSupportFragmentManager().popBackStackImmediate();

        // Update user name in last standard login fragment
        updateLoginFragment(userName);
    }

    /**
     * Callback for successful login. Checks login steps and starts main activity.
     * @param userName    User name of last login attempt
     */
    public void onLoginSuccess(String userName) {
        ServerData serverData = mApplication.getServerData();
        UserData userData = mApplication.getUserData();

        // Define steps of login process
        if (mSteps == null || !userName.equals(mLastUserName)) {
            // Index 0 is the EULA, required only when the server has it active and the user must
            // accept it. Index 1 is change user name, index 2 is change password. Each later
            // callback checks only the indexes after its own, so the order matters.
            mSteps = new boolean[] {serverData.isEulaActive() && userData.needsToAcceptEula(),
                    userData.needsToChangeUserName(), userData.needsToChangePassword()};
        }

        mLastUserName = userName;
        if (mSteps[0]) { // EULA
            hideKeyboard();
            showEulaFragment();
        } else if (mSteps[1]) { // Change user name
            showChangeUserNameFragment();
        } else if (mSteps[2]) { // Change password
            showChangePasswordFragment();
        } else {
            hideKeyboard();
            startMainActivity();
        }
    }

    /**
     * Callback for successful EULA acceptance. Checks login steps and starts main activity.
     */
    public void onEulaAccepted() {
        // Relies on mSteps having been set by onLoginSuccess; index 0 is not checked again.
        if (mSteps[1]) { // Change user name
            showChangeUserNameFragment();
        } else if (mSteps[2]) { // Change password
            showChangePasswordFragment();
        } else {
            startMainActivity();
        }
    }

    /**
     * Callback for successful user name change. Checks login steps and starts main activity.
     * @param userName    Changed user name
     */
    public void onUserNameChanged(String userName) {
        if (mSteps[2]) { // Change password
            showChangePasswordFragment();
        } else {
            startMainActivity();
        }

        // Update user name in last standard login fragment
        mLastUserName = userName;
        updateLoginFragment(userName);
    }

    /**
     * Callback for successful password change. Starts main activity.
     */
    public void onPasswordChanged() {
        startMainActivity();
    }

    @Override
    protected void showLoginFragment() {
        showNextFragment(new StandardLoginFragment(), FRAGMENT_TAG_LOGIN);
    }

    /**
     * Updates user name in login fragment.
     * @param userName User name
     */
    private void updateLoginFragment(String userName) {
        // A null name leaves the login fragment unchanged, and so does a missing login fragment.
        if (userName != null) {
            StandardLoginFragment loginFragment = (StandardLoginFragment)
                    getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_LOGIN);
            if (loginFragment != null) {
                loginFragment.setUserName(userName);
            }
        }
    }

    private void showResetPasswordFragment(String userName) {
        Bundle args = new Bundle();
        // userName may be null, in which case ResetPasswordFragment leaves the field empty.
        args.putString(ResetPasswordFragment.BUNDLE_KEY_USER_NAME, userName);
        ResetPasswordFragment resetPasswordFragment = new ResetPasswordFragment();
        resetPasswordFragment.setArguments(args);
        showNextFragment(resetPasswordFragment, FRAGMENT_TAG_RESET_PASS);
    }

    private void showEulaFragment() {
        showNextFragment(new EulaFragment(), FRAGMENT_TAG_EULA);
    }

    private void showChangeUserNameFragment() {
        showNextFragment(new ChangeUserNameFragment(), FRAGMENT_TAG_CHANGE_USER);
    }

    private void showChangePasswordFragment() {
        showNextFragment(new ChangePasswordFragment(), FRAGMENT_TAG_CHANGE_PASS);
    }
}
