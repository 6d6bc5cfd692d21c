/*
 * Entry screen: on creation it sends the user straight to the directory when a stored token and a
 * fully activated account exist, and otherwise shows a start layout with a login button and an
 * optional register link. The login button either opens a login activity at once, when a resource
 * marks the server as changeable, or first fetches server data for the configured server through
 * the bound AuthService. A successful fetch opens the login activity, and a failed one shows an
 * error dialog. While resumed, it runs an app update check when the application asks for one and
 * no update dialog is showing. onResume starts and binds the service; onPause cancels the update
 * check, clears the service callback and unbinds.
 */
package com.pelladex.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelladex.client.BuildConfig;
import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.task.CheckAppUpdateTask;
import com.pelladex.client.view.AppUpdateDialogFragment;
import com.pelladex.client.view.ErrorDialogFragment;
import com.pelladex.client.view.ProgressDialogFragment;
import com.pelladex.rest.PelladexResponseCode;

public class StartActivity extends AppCompatActivity implements CheckAppUpdateTask
        .CheckAppUpdateCallback, AppUpdateDialogFragment.UpdateDialogListener,
        ProgressDialogFragment.ProgressDialogListener, ErrorDialogFragment.ErrorDialogListener {

    /**
     * Tags let the dialogs be found again in the fragment manager after recreation, and let
     * onProgressDialogCancel tell which progress dialog was cancelled.
     */
    private static final String FRAGMENT_TAG_SERVER_PROGRESS = "server_progress_fragment";
    private static final String FRAGMENT_TAG_APP_UPDATE = "app_update_fragment";
    private static final String FRAGMENT_TAG_ERROR = "error_fragment";

    private PelladexApplication mApplication;

    private CheckAppUpdateTask mCheckAppUpdateTask;
    private AuthService mAuthService;

    /**
     * Holds the update dialog so it is reused instead of created again; after recreation it is
     * looked up by tag in onRestoreInstanceState.
     */
    private AppUpdateDialogFragment mAppUpdateDialogFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = (PelladexApplication) getApplication();

        TokenData tokenData = mApplication.getTokenData();
        UserData userData = mApplication.getUserData();
        ServerData serverData = mApplication.getServerData();
        boolean existsToken = tokenData != null;
        // An account counts as activated only when user data exists and no EULA (while the server
        // has it active, as the login asks for it), user name change or password change is pending.
        boolean userAccountActivated = userData != null
                && !(userData.needsToAcceptEula() && serverData != null && serverData.isEulaActive())
                && !userData.needsToChangeUserName()
                && !userData.needsToChangePassword();

        // When both hold, no layout is set and the activity finishes after starting the directory.
        // For example, a stored token with a pending password change still shows the start screen.
        if (existsToken && userAccountActivated) {
            startDirectoryActivity();
        } else {
            setContentView(R.layout.activity_start);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.setTitle("");
            }
            setSupportActionBar(toolbar);

            Button loginButton = (Button) findViewById(R.id.button);
            if (loginButton != null) {
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The resource is read on each click. A changeable server means the login
                        // screen is opened without fetching server data here.
                        final boolean isServerChangeable = getResources().getBoolean(R
                                .bool.start_server_changeable);

                        if (isServerChangeable) {
                            startLoginActivity();
                        } else {
                            fetchServerData();
                        }
                    }
                });
            }

            // The register text container is shown or hidden from a resource flag; the button
            // listener is attached in both cases.
            final boolean showRegisterViews = getResources().getBoolean(R.bool.start_register_enabled);

            View registerContainer = findViewById(R.id.container_register_text);
            if (registerContainer != null) {
                registerContainer.setVisibility(showRegisterViews ? View.VISIBLE : View.GONE);
            }

            TextView registerButton = (TextView) findViewById(R.id.button_register);
            if (registerButton != null) {
                registerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openRegisterWebPage();
                    }
                });
            }
        }
    }

    /**
     * Finds an update dialog added before recreation, so isAppUpdateDialogShown sees it and
     * onAppUpdateNeeded does not show a second one.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mAppUpdateDialogFragment = (AppUpdateDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_APP_UPDATE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check is skipped while the update dialog is on screen, so resuming over it does not
        // start another check.
        if (mApplication.isAppUpdateCheckNeeded() && !isAppUpdateDialogShown()) {
            executeAppUpdateCheck();
        }

        startService(new Intent(this, AuthService.class));
        bindService(new Intent(this, AuthService.class), mServiceConnection, Context
                .BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // mCheckAppUpdateTask is non-null only after a check has been started.
        // cancelAppUpdateCheck clears the task's callback before cancelling, so a late result
        // cannot show the dialog on a paused activity.
        if (mCheckAppUpdateTask != null) {
            cancelAppUpdateCheck();
        }

        if (mAuthService != null) {
            mAuthService.setCallback(null);
        }
        // The callback is cleared before unbinding so fetch results do not reach a paused
        // activity. The binding is released even when its connection has not arrived yet.
        unbindService(mServiceConnection);
    }

    @Override
    public void onUpdateDialogUpdate() {
        openPlayStore();
    }

    @Override
    public void onUpdateDialogCancel() {
        //Nothing to do
    }

    @Override
    public void onProgressDialogCancel(String fragmentTag) {
        // Only the server progress dialog acts on cancel, by asking the service to drop the fetch;
        // any other tag is ignored.
        switch (fragmentTag) {
            case FRAGMENT_TAG_SERVER_PROGRESS:
                mAuthService.cancelFetchServerData();
                break;

            default:
                break;
        }
    }

    @Override
    public void onErrorDialogOk(String fragmentTag) {
        //Nothing to do
    }

    /**
     * A new task is created for each check, with this activity as its callback, so a needed update
     * arrives in onAppUpdateNeeded.
     */
    private void executeAppUpdateCheck() {
        mCheckAppUpdateTask = new CheckAppUpdateTask(mApplication);
        mCheckAppUpdateTask.setCallback(this);
        mCheckAppUpdateTask.execute();
    }

    private void cancelAppUpdateCheck() {
        mCheckAppUpdateTask.setCallback(null);
        mCheckAppUpdateTask.cancel(true);
    }

    @Override
    public void onAppUpdateNeeded() {
        // Reuses the held dialog and shows it only when it is not already added, so repeated
        // reports show a single dialog.
        if (mAppUpdateDialogFragment == null) {
            mAppUpdateDialogFragment = AppUpdateDialogFragment.newInstance();
        }

        if (!mAppUpdateDialogFragment.isAdded()) {
            mAppUpdateDialogFragment.show(getSupportFragmentManager(),
                    FRAGMENT_TAG_APP_UPDATE);
        }
    }

    private void fetchServerData() {
        // Needs a bound service; a tap before its connection does nothing. The name comes from
        // the stored settings, not user input.
        if (mAuthService == null) {
            return;
        }
        showServerProgressDialog();
        mAuthService.fetchServerData(mApplication.getSettings().getServerName());
    }

    /**
     * The progress dialog is dismissed before moving on, so it does not stay over the login
     * screen.
     */
    private void onFetchServerDataSuccess() {
        hideServerProgressDialog();

        startLoginActivity();
    }

    private void onFetchServerDataFailure(
            PelladexResponseCode errorCode) {

        hideServerProgressDialog();

        showErrorDialog(errorCode);
    }

    private boolean isAppUpdateDialogShown() {
        return mAppUpdateDialogFragment != null && mAppUpdateDialogFragment.isAdded();
    }

    private void showServerProgressDialog() {
        ProgressDialogFragment
                .newInstance(getResources().getString(R.string.start_progress), true)
                .show(getSupportFragmentManager(), FRAGMENT_TAG_SERVER_PROGRESS);
    }

    /**
     * Looks the dialog up by tag instead of keeping a reference, so it also finds one restored
     * after recreation; it does nothing when no dialog is found.
     */
    private void hideServerProgressDialog() {
        ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag(FRAGMENT_TAG_SERVER_PROGRESS);

        if (fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * The title is a fixed string; the message comes from the response code's text resource.
     */
    private void showErrorDialog(PelladexResponseCode errorCode) {
        String title = getString(R.string.title_error);
        String message = getString(errorCode.getTextResId());

        ErrorDialogFragment.newInstance(title, message)
                .show(getSupportFragmentManager(), FRAGMENT_TAG_ERROR);
    }

    private void openRegisterWebPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getString(R.string.start_register_link_url)));
        startActivity(intent);
    }

    private void startLoginActivity() {
        // OAuth builds log in through the server's authorize page instead of the login form.
        startActivity(new Intent(this, BuildConfig.OAUTH_ENABLED ? OAuthLoginActivity.class
                : StandardLoginActivity.class));
    }

    /**
     * finish removes the start screen, so going back from the directory does not return to it.
     */
    private void startDirectoryActivity() {
        startActivity(new Intent(this, DirectoryActivity.class));
        finish();
    }

    /**
     * Opens the app's market details link with an ACTION_VIEW intent.
     */
    private void openPlayStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.pelladex"));
        startActivity(intent);
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            AuthService.AuthServiceBinder binder = (AuthService.AuthServiceBinder) iBinder;
            mAuthService = binder.getService();
            // Only server data results are acted on here: SUCCESS leads to the login activity, and
            // any other code goes to the error dialog.
            mAuthService.setCallback(new AuthService.Callback() {
                @Override
                public void onServerDataFetched(PelladexResponseCode responseCode) {
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onFetchServerDataSuccess();
                    } else {
                        onFetchServerDataFailure(responseCode);
                    }
                }

                @Override
                public void onStandardLoginCompleted(PelladexResponseCode responseCode) {
                    //Do nothing
                }

                @Override
                public void onOAuthLoginCompleted(PelladexResponseCode responseCode) {
                    //Do nothing
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
        }
    };
}
