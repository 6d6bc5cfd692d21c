package com.pelladex.client.activity.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.service.user.AuthService;
import com.pelladex.client.util.CryptoUtils;
import com.pelladex.client.util.StringUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.parser.OAuthErrorParser;

/**
 * A OAuth login client fragment. Shows the OAuth authorize page in a web view.
 */
public class OAuthLoginFragment extends AccountSetupFragment {
    /**
     * Filled by startOAuthAuthorization with the server URL, response type, client ID and state,
     * in that order.
     */
    private static final String OAUTH_AUTHORIZE_URL_TEMPLATE =
            "%s/oauth/authorize?response_type=%s&client_id=%s&state=%s";

    private static final String LOG_TAG = OAuthLoginFragment.class.getSimpleName();

    /**
     * Key that keeps the pending state across recreation, so a redirect arriving after a rotation
     * can still pass the state check.
     */
    private static final String STATE_OAUTH_STATE = "oauth_state";

    /**
     * OAuth login activity, which hosts the fragment.
     */
    private OAuthLoginActivity mActivity;

    /**
     * Application context.
     */
    private PelladexApplication mApplication;

    /**
     * Redirect scheme, used to identify the OAuth redirect URL.
     */
    private String mOAuthRedirectScheme;

    /**
     * OAuth authorize state parameter.
     */
    private String mOAuthState;

    /**
     * Web view, used to show login page to user.
     */
    private WebView mWebView;

    /**
     * Authentication service.
     */
    private AuthService mAuthService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must be an OAuthLoginActivity; the rethrown cast error names the required
            // class.
            mActivity = (OAuthLoginActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement " +
                    OAuthLoginActivity.class.getName());
        }
        mApplication = (PelladexApplication) mActivity.getApplication();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOAuthRedirectScheme = getResources().getString(R.string.oauth_redirect_scheme);
        if (savedInstanceState != null) {
            // Restores the state sent with the authorize request, so the redirect can still be
            // matched after recreation.
            mOAuthState = savedInstanceState.getString(STATE_OAUTH_STATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oauth_login, container, false);
        mWebView = (WebView) view.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A redirect is recognised by its prefix alone. Returning true keeps the web view
                // from loading the custom-scheme URL, while every other URL loads normally.
                boolean isOAuthRedirectUrl = url.startsWith(mOAuthRedirectScheme);
                if (isOAuthRedirectUrl) {
                    completeOAuthAuthorization(url);
                }
                return isOAuthRedirectUrl;
            }
        });
        // Authorization starts only on first creation, so a rotation does not replace the restored
        // state with a new one; the web view gets back the page it showed.
        if (savedInstanceState == null) {
            startOAuthAuthorization();
        } else {
            mWebView.restoreState(savedInstanceState);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service is started as well as bound, so it keeps running while unbound between
        // onPause and onResume.
        mActivity.startService(new Intent(mActivity, AuthService.class));
        mActivity.bindService(new Intent(mActivity, AuthService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // mAuthService is set only after a connection. The callback is cleared before unbinding,
        // so results that arrive while paused do not reach this fragment. The binding is released
        // even when its connection has not arrived yet.
        if (mAuthService != null) {
            mAuthService.setCallback(null);
        }
        mActivity.unbindService(mServiceConnection);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_OAUTH_STATE, mOAuthState);
        mWebView.saveState(outState);
    }

    /**
     * Connect to login service.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AuthService.AuthServiceBinder binder = (AuthService.AuthServiceBinder) service;
            mAuthService = binder.getService();
            // Only the OAuth login result is handled here; the other results are ignored.
            mAuthService.setCallback(new AuthService.Callback() {
                @Override
                public void onServerDataFetched(PelladexResponseCode responseCode) {
                    // Ignore
                }

                @Override
                public void onStandardLoginCompleted(PelladexResponseCode responseCode) {
                    // Ignore
                }

                @Override
                public void onOAuthLoginCompleted(PelladexResponseCode responseCode) {
                    if (responseCode == PelladexResponseCode.SUCCESS) {
                        onOAuthAuthorizationSuccess();
                    } else {
                        onOAuthAuthorizationError(responseCode);
                    }
                }

            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Ignore
        }
    };

    /**
     * Starts the OAuth authorization process by showing authorize URL to the user.
     */
    private void startOAuthAuthorization() {
        // Each attempt, including a retry from the error dialog, gets a fresh random 8-character
        // state that the redirect must echo back.
        mOAuthState = StringUtils.generateRandomString(8);
        String serverUrl = mApplication.getSettings().getServerName();
        String encryptedClientId = mApplication.getResources().getString(R.string.oauth_client_id);
        // The resource holds the client ID in encrypted form, and it is decrypted only when the
        // URL is built.
        String clientId = CryptoUtils.decrypt(encryptedClientId);
        String url = String.format(OAUTH_AUTHORIZE_URL_TEMPLATE, serverUrl,
                "code", clientId, mOAuthState);
        mWebView.loadUrl(url);
    }

    /**
     * Completes the OAuth authorization process by handling OAuth redirect response.
     * @param url    OAuth redirect response URL
     */
    private void completeOAuthAuthorization(String url) {
        Uri uri = Uri.parse(url);
        String error = uri.getQueryParameter("error");
        String errorDescription = uri.getQueryParameter("error_description");
        String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        // Checks run in this order: provider error, then missing code, then state mismatch. Only a
        // response that passes all three is exchanged. A provider error's parsed code is only
        // logged, and the dialog always shows OAUTH_AUTHORIZATION_FAILED.
        if (error != null) {
            PelladexResponseCode errorCode = OAuthErrorParser.parseOAuthInitError(error,
                    errorDescription);
            Log.i(LOG_TAG, String.format("OAuth authorization failed with '%d'!",
                    errorCode.getNumber()));
            onOAuthAuthorizationError(PelladexResponseCode.OAUTH_AUTHORIZATION_FAILED);
        } else if (code == null) {
            Log.e(LOG_TAG, "OAuth authorization invalid! Authorization response missing code!");
            onOAuthAuthorizationError(PelladexResponseCode.OAUTH_AUTHORIZATION_INVALID);
        } else if (state == null || !state.equals(mOAuthState)) {
            Log.e(LOG_TAG, "OAuth authorization invalid! Authorization response contains " +
                    "invalid state!");
            onOAuthAuthorizationError(PelladexResponseCode.OAUTH_AUTHORIZATION_INVALID);
        } else {
            // The result comes back through onOAuthLoginCompleted.
            mAuthService.executeOAuthLogin(code);
        }
    }

    @Override
    public void onErrorDialogOk(String fragmentTag) {
        // Dismissing the error dialog restarts authorization with a new state.
        startOAuthAuthorization();
    }

    /**
     * Callback for successful OAuth authorization. Notifies the activity and clears cookies.
     */
    private void onOAuthAuthorizationSuccess() {
        // The state is cleared so that a repeated redirect with the same values fails the state
        // check.
        mOAuthState = null;
        mActivity.onLoginSuccess();
        // Cookies are cleared after both success and failure, so the next authorize page starts
        // without the previous web session.
        clearCookies();
    }

    /**
     * Callback for unsuccessful OAuth authorization. Shows error dialog and clears cookies.
     * @param errorCode Response code of error
     */
    private void onOAuthAuthorizationError(PelladexResponseCode errorCode) {
        mOAuthState = null;
        showErrorDialog(errorCode);
        clearCookies();
    }

    /**
     * Clears all cookies.
     */
    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies exists only from API 21. The null callback means completion is not
        // reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }
}
