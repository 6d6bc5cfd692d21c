/*
 * Hosts the OAuth login flow. On first creation a boolean resource decides whether the user starts
 * at the server-change step or directly at the OAuth login fragment. Later, showLoginFragment
 * pushes the login fragment through showNextFragment. Up navigation first pops the fragment back
 * stack and leaves for the parent only when nothing can be popped. A successful login hides the
 * keyboard and starts the main activity.
 */
package com.pelladex.client.activity.login;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;

public class OAuthLoginActivity extends LoginActivity {

    // Constants
    private static final String FRAGMENT_TAG_SERVER = "server_fragment";
    private static final String FRAGMENT_TAG_LOGIN = "login_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init application
        mApplication = (PelladexApplication) getApplication();

        // Set content view
        setContentView(R.layout.activity_login);

        // Init data
        if (savedInstanceState == null) {

            // Init view with first fragment
            boolean isServerChangeable = getResources().getBoolean(R.bool.start_server_changeable);
            // Only on first creation; after recreation the fragment manager restores the fragment
            // that was showing.
            if (isServerChangeable) {
                showFragment(new ChangeServerFragment(), FRAGMENT_TAG_SERVER);
            } else {
                showFragment(new OAuthLoginFragment(), FRAGMENT_TAG_LOGIN);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isItemSelected;

        int id = item.getItemId();
        switch(id) {
            case android.R.id.home:

                // Up navigation
                if(!getSupportFragmentManager().popBackStackImmediate()) {
                    NavUtils.navigateUpFromSameTask(this);
                }

                isItemSelected = true;
                break;

            default:
                isItemSelected = super.onOptionsItemSelected(item);
                break;
        }

        return isItemSelected;
    }

    @Override
    protected void showLoginFragment() {
        showNextFragment(new OAuthLoginFragment(), FRAGMENT_TAG_LOGIN);
    }

    public void onLoginSuccess() {
        hideKeyboard();
        startMainActivity();
    }
}
