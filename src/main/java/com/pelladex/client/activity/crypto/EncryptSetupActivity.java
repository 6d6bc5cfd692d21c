/*
 * Stays bound to UserAccountService from each resume to the next pause, and registers its callback
 * once the connection arrives. A click validates the password and calls checkKeyPair. The check
 * result then finishes the screen, or, if the key pair is missing, calls generateKeyPair with the
 * same password, whose result finishes the screen or shows an error. mPassword carries the
 * password from the check to the generation.
 */
package com.pelladex.client.activity.crypto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelladex.client.R;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.rest.PelladexResponseCode;

/**
 * Asks for the encryption password and checks it against the user's key pair. A user without a
 * key pair gets a new one protected by the password. On success UserAccountService has stored the
 * password and the activity finishes; a wrong password is refused with an error on the field.
 */
public class EncryptSetupActivity extends AppCompatActivity {

    /**
     * Null until the connection arrives and again after pause; attemptSetup does nothing while it
     * is null.
     */
    private UserAccountService mUserAccountService;

    private EditText mPasswordView;
    private Button mButton;
    private View mProgressView;

    /**
     * The password of the running request; a missing key pair is then created with it.
     */
    private String mPassword;

    /**
     * The callback is set only on connection, so results arriving between onPause and the next
     * connection reach no callback here.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            UserAccountService.UserAccountServiceBinder binder = (UserAccountService.UserAccountServiceBinder) service;
            mUserAccountService = binder.getService();

            mUserAccountService.setCallback(new UserAccountService.Callback() {

                @Override
                public void onUserNameChanged(PelladexResponseCode responseCode) {
                    // Do nothing
                }

                @Override
                public void onPasswordChanged(PelladexResponseCode responseCode) {
                    // Do nothing
                }

                @Override
                public void onPasswordResetSend(PelladexResponseCode responseCode) {
                    // Do nothing
                }

                @Override
                public void onEulaAccepted(PelladexResponseCode responseCode) {
                    // Do nothing
                }

                @Override
                public void onKeyPairChecked(PelladexResponseCode responseCode) {
                    // On success the progress is left showing because the screen is leaving.
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        finish();
                    } else if (responseCode == PelladexResponseCode.CRYPTO_USER_KEY_PAIR_MISSING
                            && mPassword != null) {
                        // No key pair yet: create one protected by this password
                        mUserAccountService.generateKeyPair(mPassword);
                    } else {
                        onSetupError(responseCode);
                    }
                }

                @Override
                public void onKeyPairGenerated(PelladexResponseCode responseCode) {
                    // The screen finishes only after the generated key pair is confirmed.
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        finish();
                    } else {
                        onSetupError(responseCode);
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_encrypt_setup);
        setTitle(R.string.activity_title_encrypt_setup);

        mPasswordView = findViewById(R.id.view_encryption_password);
        mProgressView = findViewById(R.id.view_encrypt_setup_progress);
        mButton = findViewById(R.id.button_encrypt_setup);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSetup();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Started as well as bound, so a running request outlives a pause
        Intent intent = new Intent(this, UserAccountService.class);
        startService(intent);
        // Binding completes asynchronously, so a tap right after resume may find the service still
        // null.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mUserAccountService != null) {
            // The callback is cleared before unbinding so the service does not report into a
            // paused screen.
            mUserAccountService.setCallback(null);
            mUserAccountService = null;
        }
        // Unbinding always happens here, pairing with the bind made in every onResume.
        unbindService(mServiceConnection);
    }

    private void attemptSetup() {
        mPasswordView.setError(null);

        String password = mPasswordView.getText().toString();
        // An empty password is refused locally without a request.
        if (password.isEmpty()) {
            mPasswordView.setError(getString(R.string.encrypt_setup_error_empty_password));
            mPasswordView.requestFocus();
            return;
        }

        // A tap before the service connects is ignored without a message; the user must tap again.
        if (mUserAccountService == null) {
            return;
        }

        // Kept for the callback, which may need it for generateKeyPair.
        mPassword = password;
        showProgress(true);
        mUserAccountService.checkKeyPair(password);
    }

    private void onSetupError(PelladexResponseCode responseCode) {
        showProgress(false);
        // Cleared so a later missing-key-pair response does not generate with an old password.
        mPassword = null;

        // Network errors are shown as a toast because the password is not at fault; other errors
        // are set on the field.
        if (responseCode.isNetworkError()) {
            Toast.makeText(this, responseCode.getTextResId(), Toast.LENGTH_LONG).show();
        } else {
            mPasswordView.setError(getString(responseCode.getTextResId()));
            mPasswordView.requestFocus();
        }
    }

    private void showProgress(boolean show) {
        // Disabling the button and the field prevents a second request while one is running.
        mButton.setEnabled(!show);
        mPasswordView.setEnabled(!show);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
