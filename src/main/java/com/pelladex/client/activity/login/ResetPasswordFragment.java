package com.pelladex.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelladex.client.R;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.rest.PelladexResponseCode;

/**
 * A fragment which allows user to enter his user name and request a password reset.
 */
public class ResetPasswordFragment extends AccountSetupFragment {
    /**
     * Argument key for prefilling the user name; set by
     * StandardLoginActivity.showResetPasswordFragment and may hold null.
     */
    public static final String BUNDLE_KEY_USER_NAME = "user_name";

    /**
     * Standard login activity, which hosts the fragment.
     */
    private StandardLoginActivity mActivity;

    /**
     * User name input view.
     */
    private EditText mUserNameView;

    /**
     * User account service.
     */
    private UserAccountService mUserAccountService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be a StandardLoginActivity, because results go to
            // onResetPasswordSuccess.
            mActivity = (StandardLoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    StandardLoginActivity.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        String userName = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            userName = bundle.getString(BUNDLE_KEY_USER_NAME);
        }
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);
        mUserNameView = (EditText) view.findViewById(R.id.view_user_name);
        // The field is prefilled and focused only on first creation, so restored text is not
        // overwritten after recreation.
        if (savedInstanceState == null) {
            if (userName != null) {
                mUserNameView.setText(userName);
                // Puts the cursor after the prefilled name.
                mUserNameView.setSelection(userName.length());
            }
            mUserNameView.requestFocus();
        }
        Button resetPasswordButton = (Button) view.findViewById(R.id.button_reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPasswordReset();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is started as well as bound, so a reset request survives the unbind in
        // onPause.
        mActivity.startService(new Intent(mActivity, UserAccountService.class));
        mActivity.bindService(new Intent(mActivity, UserAccountService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mUserAccountService is set only after a connection. The callback is cleared first, so
        // results that arrive while paused wait in the service until the next resume. The binding
        // is released even when its connection has not arrived yet.
        if (mUserAccountService != null) {
            mUserAccountService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    /**
     * Connect to user account service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UserAccountService.UserAccountServiceBinder binder =
                    (UserAccountService.UserAccountServiceBinder) service;
            mUserAccountService = binder.getService();
            // Only the password reset result is handled; the other results are ignored.
            mUserAccountService.setCallback(new UserAccountService.Callback() {
                @Override
                public void onEulaAccepted(PelladexResponseCode responseCode) {
                    // Ignore
                }

                @Override
                public void onUserNameChanged(PelladexResponseCode responseCode) {
                    // Ignore
                }

                @Override
                public void onPasswordChanged(PelladexResponseCode responseCode) {
                    // Ignore
                }

                @Override
                public void onPasswordResetSend(PelladexResponseCode responseCode) {
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onPasswordResetSuccess();
                    } else {
                        onPasswordResetError(responseCode);
                    }
                }

                @Override
                public void onKeyPairChecked(PelladexResponseCode responseCode) {
                    // Ignore
                }

                @Override
                public void onKeyPairGenerated(PelladexResponseCode responseCode) {
                    // Ignore
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Ignore
        }
    };

    /**
     * Starts password reset process.
     */
    private void attemptPasswordReset() {
        // Reset errors
        mUserNameView.setError(null);

        // Store values at the time of the password reset attempt
        String userName = mUserNameView.getText().toString().trim();

        // The name is trimmed, so input of only spaces counts as empty and is rejected before any
        // request.
        boolean cancel = false;
        View focusView = null;

        // Check for an empty user name
        if (userName.isEmpty()) {
            mUserNameView.setError(getResources().getString(R.string.login_error_empty_user_name));
            focusView = mUserNameView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else if (mUserAccountService != null) {
            // The progress dialog is shown before the request, which waits for the service
            // connection. The outcome arrives through onPasswordResetSend.
            showProgressDialog(false);
            mUserAccountService.resetPassword(userName);
        }
    }

    /**
     * Callback for successful password reset.
     */
    private void onPasswordResetSuccess() {
        hideProgressDialog();
        Toast.makeText(getContext(), R.string.pw_reset_message, Toast.LENGTH_LONG).show();
        // Reads the field again, trimmed as at submission, so the login screen receives the same
        // name.
        mActivity.onResetPasswordSuccess(mUserNameView.getText().toString().trim());
    }

    /**
     * Callback for unsuccessful password reset. Shows error dialog.
     * @param errorCode Response code of error
     */
    private void onPasswordResetError(PelladexResponseCode errorCode) {
        hideProgressDialog();
        showErrorDialog(errorCode);
    }
}
