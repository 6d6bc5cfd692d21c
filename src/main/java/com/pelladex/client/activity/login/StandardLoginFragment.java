/*
 * Shows the user name and password form and sends the entered credentials to a bound AuthService,
 * then reports the result to the hosting StandardLoginActivity. onCreateView fills the method
 * spinner from the auth methods the server data lists and prefills the user name from stored auth
 * data. onResume starts and binds the service, and the connection installs a callback that routes
 * standard login results to onLoginSuccess or onLoginFailure. attemptLogin checks the fields,
 * shows the progress dialog and calls executeStandardLogin only when mAuthService is set.
 * mAuthService is set by the connection and read by attemptLogin, onPause and the dialog cancel
 * handler.
 */
package com.pelladex.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.rest.PelladexResponseCode;

import java.util.ArrayList;
import java.util.List;

public class StandardLoginFragment extends AccountSetupFragment {
    /**
     * Pairs the key sent to the server with its localized label; toString returns the label, which
     * is what the ArrayAdapter displays in the spinner.
     */
    private static class AuthMethod {
        public final String key;
        public final String text;

        public AuthMethod(String key, String text) {
            this.key = key;
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private PelladexApplication mApplication;
    private StandardLoginActivity mActivity;
    private AuthService mAuthService;

    private EditText mUserNameView;
    private EditText mPasswordView;
    private Spinner mAuthMethodView;

    private ArrayAdapter<AuthMethod> mAuthMethodsAdapter;
    private View mResetPasswordContainer;

    /**
     * The host context must be a StandardLoginActivity, or the cast failure is rethrown with a
     * message naming that class. The application taken from it supplies the server and auth data
     * read in onCreateView.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActivity = (StandardLoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + StandardLoginActivity.class.getName());
        }

        mApplication = (PelladexApplication) mActivity.getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        ServerData serverData = mApplication.getServerData();

        View view = inflater.inflate(R.layout.fragment_standard_login, container, false);

        mUserNameView = (EditText) view.findViewById(R.id.view_user_name);

        mPasswordView = (EditText) view.findViewById(R.id.view_password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                boolean handled = false;

                // Runs for the form's login IME action id or for IME_NULL, such as Enter on a
                // hardware keyboard; returning true consumes the event, and any other action is
                // left to default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    handled = true;
                }

                return handled;
            }
        });

        //Setup versions of authentication
        List<AuthMethod> authMethods = new ArrayList<>();
        // Only the keys "sql", "active_directory" and "radius" become entries, in the server's
        // order; any other key is dropped, and a key listed twice gives two entries.
        for (String method: serverData.getAuthMethods()) {
            if (ObjectUtils.equals(method,"sql")) {
                authMethods.add(new AuthMethod(method, getString(R.string.login_method_sql)));
            }
            if (ObjectUtils.equals(method,"active_directory")) {
                authMethods.add(new AuthMethod(method, getString(R.string.login_method_ad)));
            }
            if (ObjectUtils.equals(method,"radius")) {
                authMethods.add(new AuthMethod(method, getString(R.string.login_method_radius)));
            }

        }

        mAuthMethodView = (Spinner) view.findViewById(R.id.view_method);
        // The spinner is hidden when there are zero or one methods. With one method it is still
        // selected, so attemptLogin sends its key; with none, the method stays null.
        mAuthMethodView.setVisibility(authMethods.size() > 1 ? View.VISIBLE : View.GONE);
        mAuthMethodsAdapter = new ArrayAdapter<>(getContext(), android.R.layout
                .simple_spinner_item, authMethods);
        mAuthMethodsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAuthMethodView.setAdapter(mAuthMethodsAdapter);
        mAuthMethodView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view,
                                       int position,
                                       long id) {
                // The reset password link is visible only while the selected method's key is
                // "sql". mResetPasswordContainer is assigned further down in this method, before
                // the view is returned.
                AuthMethod am = mAuthMethodsAdapter.getItem(position);
                mResetPasswordContainer.setVisibility(am != null && am.key.equals("sql")
                        ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button loginButton = (Button) view.findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        mResetPasswordContainer = view.findViewById(R.id.container_reset_password);

        // Initial visibility follows the first entry, which is the spinner's default selection.
        // With no entries the link is hidden. For example, a server list of "radius" then "sql"
        // starts on radius, so the link is hidden.
        AuthMethod am = mAuthMethodsAdapter.getCount() > 0 ? mAuthMethodsAdapter.getItem(0) : null;
        mResetPasswordContainer.setVisibility(
                am != null && am.key.equals("sql") ? View.VISIBLE : View.GONE
        );

        TextView resetPasswordButton = (TextView) view.findViewById(R.id.button_reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the typed user name, untrimmed, so the reset screen can start with it.
                mActivity.onResetPassword(mUserNameView.getText().toString());
            }
        });

        // Prefill happens only on first creation; on recreation the views restore their own text.
        // With a stored user name, the password field gets focus; without one, the user name field
        // does.
        if (savedInstanceState == null) {
            String userName = null;
            AuthData authData = mApplication.getAuthData();
            if (authData != null) {
                userName = authData.getUserName();
            }

            if (userName == null) {
                mUserNameView.requestFocus();
            } else {
                mUserNameView.setText(userName);
                mPasswordView.requestFocus();
            }

        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starting the service before binding keeps it running on its own, so unbinding in onPause
        // does not by itself stop it.
        mActivity.startService(new Intent(mActivity, AuthService.class));
        mActivity.bindService(new Intent(mActivity, AuthService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();

        // mAuthService is set only once a connection has happened. The callback is cleared first
        // so no result reaches a paused fragment. The binding is released even when its
        // connection has not arrived yet.
        if (mAuthService != null) {
            mAuthService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    /**
     * Does nothing before the view exists. With a non-null name, the cursor is moved to the end
     * with setSelection(length); for "abc" it lands at 3.
     */
    public void setUserName(String userName) {
        if (mUserNameView != null) {
            mUserNameView.setText(userName);

            if (userName != null) {
                //Move cursor to the end
                mUserNameView.setText(userName);
                mUserNameView.setSelection(userName.length());
            }
        }
    }

    /**
     * Cancelling the progress dialog asks the service to drop the pending standard login; the tag
     * argument is not used.
     */
    @Override
    public void onProgressDialogCancel(String fragmentTag) {
        mAuthService.cancelStandardLogin();
    }

    private void attemptLogin() {
        // Reset errors.
        mUserNameView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String userName = mUserNameView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // getSelectedItem returns null when the spinner has no entries, and the login is then sent
        // with a null method.
        AuthMethod authMethod = (AuthMethod) mAuthMethodView.getSelectedItem();
        String method = null;
        if (authMethod != null) {
            method = authMethod.key;
        }

        boolean cancel = false;
        View focusView = null;

        // Check that user name and password are not empty.
        if (userName.isEmpty()) {
            mUserNameView.setError(getResources().getString(R.string.login_error_empty_user_name));
            focusView = mUserNameView;
            cancel = true;

        } else if (password.isEmpty()) {
            mPasswordView.setError(getResources().getString(R.string.login_error_empty_password));
            focusView = mPasswordView;
            cancel = true;

        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();

        } else if (mAuthService != null) {
            // Nothing is sent before the service connection has delivered the service.
            showProgressDialog(true);

            AuthData authData = new AuthData(userName, password, method, null);
            mAuthService.executeStandardLogin(authData);
        }
    }

    /**
     * Reports the trimmed user name, the same value attemptLogin sent unless the field was edited
     * meanwhile.
     */
    public void onLoginSuccess() {
        hideProgressDialog();

        mActivity.onLoginSuccess(mUserNameView.getText().toString().trim());
    }

    public void onLoginFailure(PelladexResponseCode errorCode) {
        hideProgressDialog();

        // AUTH_UNAUTHORIZED is shown inline on the password field; any other code is shown as a
        // long toast. Both use the code's own text resource.
        switch (errorCode) {
            case AUTH_UNAUTHORIZED:
                mPasswordView.setError(getResources().getString(errorCode.getTextResId()));
                break;

            default:
                Toast.makeText(getContext(), errorCode.getTextResId(), Toast.LENGTH_LONG).show();
                break;
        }
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Expects the binder returned by AuthService. Setting the callback replaces any
            // earlier one; only standard login results are acted on here.
            AuthService.AuthServiceBinder binder = (AuthService.AuthServiceBinder) iBinder;
            mAuthService = binder.getService();
            mAuthService.setCallback(new AuthService.Callback() {
                @Override
                public void onServerDataFetched(PelladexResponseCode responseCode) {
                    //Do nothing
                }

                @Override
                public void onStandardLoginCompleted(PelladexResponseCode responseCode) {
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onLoginSuccess();
                    } else {
                        onLoginFailure(responseCode);
                    }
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
