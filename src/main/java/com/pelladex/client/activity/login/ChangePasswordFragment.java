/*
 * Lets the user of the standard login flow choose a new password, check it locally and send it to
 * UserAccountService. The fragment binds to the service in onResume and unbinds in onPause. On
 * connection it stores the service and installs a callback in which only onPasswordChanged acts. A
 * button tap runs attemptPasswordChange, which shows a non-cancelable progress dialog and calls
 * changePassword. The callback later hides that dialog and shows either an info or an error
 * dialog. OK on the info dialog hands control back to the activity.
 */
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

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.client.util.ValidationUtils;
import com.pelladex.rest.PelladexResponseCode;

public class ChangePasswordFragment extends AccountSetupFragment {

    // Member variables
    private StandardLoginActivity mActivity;

    // Data
    private ServerData mServerData;
    /**
     * Null until the binding connects; attemptPasswordChange checks it before sending anything.
     */
    private UserAccountService mUserAccountService;
    /**
     * Each new connection replaces the service's callback with one that routes password-change
     * results here; all other results are ignored.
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
                    // Any code other than SUCCESS goes to the error dialog, which shows that
                    // code's own text.
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onPasswordChangeSuccess();
                    } else {
                        onPasswordChangeError(responseCode);
                    }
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
                    // Do nothing
                }

                @Override
                public void onKeyPairGenerated(PelladexResponseCode responseCode) {
                    // Do nothing
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Do nothing
        }
    };

    // Views
    private EditText mPasswordView1;
    private EditText mPasswordView2;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast fails at attach time if the host is any other activity, because later steps
            // call onPasswordChanged on it.
            mActivity = (StandardLoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + StandardLoginActivity.class.getName());
        }

        PelladexApplication application = (PelladexApplication) mActivity.getApplication();
        // Read once here; attemptPasswordChange uses it to decide whether the stricter password
        // check applies.
        mServerData = application.getServerData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        // Init views
        mPasswordView1 = view.findViewById(R.id.view_password_1);
        mPasswordView2 = view.findViewById(R.id.view_password_2);
        Button changePasswordButton = view.findViewById(R.id.button_change_password);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPasswordChange();
            }
        });

        // Init focus
        if (savedInstanceState == null) {
            // Focus is requested only on first creation, so a recreated view does not pull focus
            // away from the field the user was in.
            mPasswordView1.requestFocus();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start service and add callback
        Intent service = new Intent(mActivity, UserAccountService.class);
        // A started service is not destroyed when its last client unbinds, so a request in flight
        // can finish while this fragment is paused.
        mActivity.startService(service);

        Intent intent = new Intent(mActivity, UserAccountService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives later on
        // the main thread, so the service field can still be null right after this call.
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove callback
        if (mUserAccountService != null) {
            // The callback is cleared before unbinding, once a connection has delivered the
            // service. The binding is released even when the connection has not arrived yet.
            mUserAccountService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    @Override
    public void onInfoDialogOk(String fragmentTag) {
        // This fragment shows an info dialog only after a successful change, so OK here means the
        // new password is set and the activity may move on.
        mActivity.onPasswordChanged();
    }

    /**
     * The checks run in order and stop at the first failure, which marks and focuses that field.
     * For example, a valid first password with an empty second field reports only the empty second
     * field.
     */
    private void attemptPasswordChange() {

        // Reset errors.
        mPasswordView1.setError(null);
        mPasswordView2.setError(null);

        // Store values at the time of the change attempt.
        String password1 = mPasswordView1.getText().toString();
        String password2 = mPasswordView2.getText().toString();

        // Check password 1
        if(password1.isEmpty()) {
            mPasswordView1.setError(getResources().getString(R.string.login_error_empty_password));
            mPasswordView1.requestFocus();
            return;
        }

        // The check with false always runs; the check with true is added only when the server data
        // does not allow weak passwords.
        if(!ValidationUtils.checkIsPasswordSecure(password1, false)) {
            mPasswordView1.setError(getResources().getString(R.string.login_error_invalid_password));
            mPasswordView1.requestFocus();
            return;
        }

        if(!mServerData.isAllowWeakPasswords() && !ValidationUtils.checkIsPasswordSecure(password1, true)) {
            mPasswordView1.setError(getResources().getString(R.string.login_error_invalid_strong_password));
            mPasswordView1.requestFocus();
            return;
        }

        // Check password 2
        if(password2.isEmpty()) {
            mPasswordView2.setError(getResources().getString(R.string.login_error_empty_password));
            mPasswordView2.requestFocus();
            return;
        }

        // This is reached only after the first field passed every check, so a mismatch is always
        // reported on the second field.
        if(!ObjectUtils.equals(password1, password2)) {
            mPasswordView2.setError(getResources().getString(R.string.login_error_compare_passwords));
            mPasswordView2.requestFocus();
            return;
        }

        // Nothing is sent before the service connection has delivered the service
        if (mUserAccountService == null) {
            return;
        }

        // Execute password change
        showProgressDialog(false);
        // The progress dialog cannot be cancelled and closes only when onPasswordChanged delivers
        // a result.
        mUserAccountService.changePassword(password1);
    }

    private void onPasswordChangeSuccess() {
        hideProgressDialog();
        showInfoDialog();
    }

    private void onPasswordChangeError(PelladexResponseCode responseCode) {
        hideProgressDialog();
        showErrorDialog(responseCode);
    }

    /**
     * Fills the base class's info dialog with the texts for a changed password.
     */
    protected void showInfoDialog() {
        String title = getString(R.string.login_message_title_password);
        String message = getString(R.string.login_message_content_password);

        showInfoDialog(title, message);
    }
}
