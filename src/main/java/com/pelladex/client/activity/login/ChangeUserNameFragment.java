/*
 * Lets the standard-login user set an e-mail address as user name, typed twice, or skip the step
 * when the account does not require a change. UserAccountService is bound in onResume and unbound
 * in onPause, and its callback acts only on onUserNameChanged. Valid input calls changeUserName
 * behind a non-cancelable progress dialog. Success shows an info dialog whose OK passes the
 * trimmed name to the activity's onUserNameChanged; failure shows the error dialog. Skip calls the
 * same activity method with null.
 */
package com.pelladex.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.rest.PelladexResponseCode;

public class ChangeUserNameFragment extends AccountSetupFragment {

    // Member variables
    private StandardLoginActivity mActivity;

    // Data
    private UserData mUserData;
    private UserAccountService mUserAccountService;
    /**
     * Each connection installs a callback that routes only user-name results here; the other
     * results are ignored.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            UserAccountService.UserAccountServiceBinder binder = (UserAccountService.UserAccountServiceBinder) service;
            mUserAccountService = binder.getService();

            mUserAccountService.setCallback(new UserAccountService.Callback() {

                @Override
                public void onUserNameChanged(PelladexResponseCode responseCode) {
                    // Any code other than SUCCESS shows that code's error text and leaves the
                    // fields as typed.
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onUserNameChangeSuccess();
                    } else {
                        onUserNameChangeError(responseCode);
                    }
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
    private EditText mUserNameView1;
    private EditText mUserNameView2;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast fails at attach time if the host is any other activity, since both buttons
            // and the info dialog call onUserNameChanged on it.
            mActivity = (StandardLoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + StandardLoginActivity.class.getName());
        }

        PelladexApplication application = (PelladexApplication) mActivity.getApplication();
        mUserData = application.getUserData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_user_name, container, false);

        // Init views
        mUserNameView1 = (EditText) view.findViewById(R.id.view_user_name_1);
        mUserNameView2 = (EditText) view.findViewById(R.id.view_user_name_2);
        Button changeUserNameButton = (Button) view.findViewById(R.id.button_change_user_name);
        changeUserNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptUserNameChange();
            }
        });
        Button skipButton = (Button) view.findViewById(R.id.button_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null instead of a name is how a skip is told apart from a completed
                // change.
                mActivity.onUserNameChanged(null);
            }
        });

        // Init data
        if (!mUserData.needsToChangeUserName() && savedInstanceState == null) {
            mUserNameView1.setText(mUserData.getEMail());
            mUserNameView2.setText(mUserData.getEMail());
        }

        // Enable skip button if the user name change is optional
        if(!mUserData.needsToChangeUserName()) {
            // The code only ever enables this button; when a change is required it keeps whatever
            // state the layout gives it.
            skipButton.setEnabled(true);
        }

        // Init focus
        if (savedInstanceState == null) {
            mUserNameView1.requestFocus();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start service and add callback
        Intent service = new Intent(mActivity, UserAccountService.class);
        // Starting the service as well as binding it keeps it alive after unbinding, so a pending
        // change can complete.
        mActivity.startService(service);

        Intent intent = new Intent(mActivity, UserAccountService.class);
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove callback
        if (mUserAccountService != null) {
            mUserAccountService.setCallback(null);
        }
        // Released even when the connection has not arrived yet
        mActivity.unbindService(mServiceConnection);
    }

    @Override
    public void onInfoDialogOk(String fragmentTag) {
        // The name is read from the first field when OK is pressed, and surrounding spaces are
        // trimmed before it goes to the activity.
        mActivity.onUserNameChanged(mUserNameView1.getText().toString().trim());
    }

    private void attemptUserNameChange() {

        // Reset errors.
        mUserNameView1.setError(null);
        mUserNameView2.setError(null);

        // Store values at the time of the change attempt.
        String userName1 = mUserNameView1.getText().toString();
        String userName2 = mUserNameView2.getText().toString();

        // Check user name 1
        if(userName1.isEmpty()) {
            mUserNameView1.setError(getResources().getString(R.string.login_error_empty_user_name));
            mUserNameView1.requestFocus();
            return;
        }

        if(!Patterns.EMAIL_ADDRESS.matcher(userName1).matches()) {
            mUserNameView1.setError(getResources().getString(R.string.login_error_invalid_user_name));
            mUserNameView1.requestFocus();
            return;
        }

        // Check user name 2
        if(userName2.isEmpty()) {
            mUserNameView2.setError(getResources().getString(R.string.login_error_empty_user_name));
            mUserNameView2.requestFocus();
            return;
        }

        // The second field is not pattern-checked on its own, because it must equal the first,
        // which already passed.
        if(!ObjectUtils.equals(userName1, userName2)) {
            mUserNameView2.setError(getResources().getString(R.string.login_error_compare_user_names));
            mUserNameView2.requestFocus();
            return;
        }

        // Nothing is sent before the service connection has delivered the service
        if (mUserAccountService == null) {
            return;
        }

        // Execute user name change
        showProgressDialog(false);
        // The progress dialog cannot be cancelled and closes only when onUserNameChanged delivers
        // a result.
        mUserAccountService.changeUserName(userName1);
    }

    private void onUserNameChangeSuccess() {
        hideProgressDialog();
        showInfoDialog();
    }

    private void onUserNameChangeError(PelladexResponseCode responseCode) {
        hideProgressDialog();
        showErrorDialog(responseCode);
    }

    /**
     * Fills the base class's info dialog with the texts for a changed user name.
     */
    protected void showInfoDialog() {
        String title = getString(R.string.login_message_title_user_name);
        String message = getString(R.string.login_message_content_user_name);

        showInfoDialog(title, message);
    }
}
