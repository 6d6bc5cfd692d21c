/*
 * Lets the user enter a server URL, validates it while typing, and asks AuthService to fetch that
 * server's data before switching to it. The fragment is bound to AuthService between onResume and
 * onPause. Its callback reacts only to onServerDataFetched. The button starts the fetch behind a
 * cancelable progress dialog. On success the typed name goes to the activity's onChangeServer; on
 * failure the response code's error text is shown. Cancelling the progress dialog asks the service
 * to stop the fetch.
 */
package com.pelladex.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.util.ValidationUtils;
import com.pelladex.rest.PelladexResponseCode;

public class ChangeServerFragment extends AccountSetupFragment implements TextWatcher {

    // Member variables
    private LoginActivity mActivity;
    /**
     * Held so the stored server name can be read when the view is first built.
     */
    private PelladexApplication mApplication;

    // Data
    private AuthService mAuthService;
    /**
     * Only server-data results reach this fragment; both login results are dropped.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            AuthService.AuthServiceBinder binder = (AuthService.AuthServiceBinder) service;
            mAuthService = binder.getService();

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
                    // Do nothing
                }

                @Override
                public void onOAuthLoginCompleted(PelladexResponseCode responseCode) {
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
    private EditText mServerNameView;
    private Button mChangeServerButton;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mActivity = (LoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + LoginActivity.class.getName());
        }

        mApplication = (PelladexApplication) mActivity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_server, container, false);

        // Init views
        mServerNameView = view.findViewById(R.id.view_server_name);
        // The fragment is its own TextWatcher, so afterTextChanged sets the button state on every
        // edit, including the setText below.
        mServerNameView.addTextChangedListener(this);

        mChangeServerButton = view.findViewById(R.id.button_change_server_name);
        mChangeServerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeFetchServerData(mServerNameView.getText().toString());
            }
        });

        // Init data
        if (savedInstanceState == null) {
            // On first creation the field is prefilled with the stored server name; on recreation
            // the EditText restores its own text.
            String serverName = mApplication.getSettings().getServerName();

            // Init focus
            mServerNameView.requestFocus();

            // Set server name and cursor position
            mServerNameView.setText(serverName);
            // Puts the cursor after the last character; for example, a 20-character name gets
            // selection index 20.
            mServerNameView.setSelection(serverName.length());
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Start service and add callback
        Intent service = new Intent(mActivity, AuthService.class);
        // Starting the service as well as binding it keeps it alive after unbinding, so a fetch
        // can finish while the fragment is paused.
        mActivity.startService(service);

        Intent intent = new Intent(mActivity, AuthService.class);
        mActivity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove callback
        if (mAuthService != null) {
            // The callback is cleared before unbinding, once a connection has delivered the
            // service. The binding is released even when the connection has not arrived yet.
            mAuthService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Do nothing
    }

    @Override
    public void afterTextChanged(Editable s) {
        String serverUrl = s.toString();

        // Three cases: an empty field disables the button without an error; a non-empty text that
        // fails the URL check shows the error and disables it; any other text enables it.
        if (serverUrl.length() == 0) {
            mChangeServerButton.setEnabled(false);
        } else if (!ValidationUtils.checkIsValidServerUrl(serverUrl)) {
            mServerNameView.setError(getResources().getString(R.string.message_e_invalid_server_url));
            mChangeServerButton.setEnabled(false);
        } else {
            mChangeServerButton.setEnabled(true);
        }
    }

    @Override
    public void onProgressDialogCancel(String fragmentTag) {
        // The fetch being cancelled is the one started in executeFetchServerData, the only place a
        // cancelable progress dialog is shown.
        mAuthService.cancelFetchServerData();
    }

    private void executeFetchServerData(String serverUrl) {
        // Nothing is sent before the service connection has delivered the service
        if (mAuthService == null) {
            return;
        }
        showProgressDialog(true);
        // The result comes back through onServerDataFetched in the callback set on connection.
        mAuthService.fetchServerData(serverUrl);
    }

    public void onFetchServerDataSuccess() {
        hideProgressDialog();

        // The name is read from the field when the result arrives, not taken from the URL passed
        // to the fetch.
        String serverName = mServerNameView.getText().toString();
        mActivity.onChangeServer(serverName);
    }

    public void onFetchServerDataFailure(PelladexResponseCode responseCode) {
        hideProgressDialog();
        showErrorDialog(responseCode);
    }
}
