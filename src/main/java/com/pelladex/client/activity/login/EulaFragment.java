/*
 * Shows the EULA text and, on Accept, asks UserAccountService to record the acceptance. The
 * service is bound in onResume and unbound in onPause. On connection the fragment installs a
 * callback in which only onEulaAccepted acts. SUCCESS and SERVER_USER_ALREADY_APPROVED_EULA are
 * both treated as success, which hides the progress dialog and calls the activity's
 * onEulaAccepted. Any other code shows the error dialog and leaves the user on this screen.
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
import android.widget.TextView;

import com.pelladex.client.R;
import com.pelladex.client.service.user.UserAccountService;
import com.pelladex.rest.PelladexResponseCode;

public class EulaFragment extends AccountSetupFragment {

    // Member variables
    private StandardLoginActivity mActivity;

    // Data
    private UserAccountService mUserAccountService;
    /**
     * Each connection replaces the service's callback; only EULA results are handled here.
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
                    // An acceptance reported as already approved moves on the same way as a fresh
                    // one, so repeating the step does not end in an error.
                    if (responseCode == PelladexResponseCode.SUCCESS ||
                            responseCode == PelladexResponseCode.SERVER_USER_ALREADY_APPROVED_EULA) {
                        onEulaApprovalSuccess();
                    } else {
                        onEulaApprovalError(responseCode);
                    }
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The cast fails at attach time if the host is any other activity, because a
            // successful approval calls onEulaAccepted on it.
            mActivity = (StandardLoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + StandardLoginActivity.class.getName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eula, container, false);

        // Init views
        Button acceptEulaButton = (Button) view.findViewById(R.id.button_accept_eula);
        acceptEulaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptEulaApproval();
            }
        });

        // Init data
        TextView eulaView = (TextView) view.findViewById(R.id.view_eula);
        // The agreement text is a string resource, so it follows the device's resource
        // configuration like other texts.
        eulaView.setText(R.string.eula);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start service and add callback
        Intent service = new Intent(mActivity, UserAccountService.class);
        // Starting the service as well as binding it keeps it alive after unbinding, so a pending
        // approval can complete.
        mActivity.startService(service);

        Intent intent = new Intent(mActivity, UserAccountService.class);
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

    private void attemptEulaApproval() {
        // The service reference is assigned in onServiceConnected; a tap before it does nothing.
        // The progress dialog cannot be cancelled and closes on either result.
        if (mUserAccountService == null) {
            return;
        }
        showProgressDialog(false);
        mUserAccountService.acceptEula();
    }

    private void onEulaApprovalSuccess() {
        hideProgressDialog();
        // The activity decides the next step; this fragment only reports that the EULA is
        // accepted.
        mActivity.onEulaAccepted();
    }

    private void onEulaApprovalError(PelladexResponseCode responseCode) {
        hideProgressDialog();
        showErrorDialog(responseCode);
    }
}
