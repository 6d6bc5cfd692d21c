/*
 * Logs in with user name and password: the AuthData passed in is sent as a login request, and the
 * returned token is used to fetch the user account and then the system configuration, each request
 * made only after the previous one succeeded. All requests go through HttpUtils, whose
 * interruption becomes a cancellation code and whose IOException becomes a network error;
 * unsuccessful HTTP replies are turned into codes by the error parser. On success the main thread
 * stores the login data, the token, the user data and server data updated with two config flags,
 * then calls the optional callback.
 */
package com.pelladex.client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.client.util.StringUtils;
import com.pelladex.rest.PelladexResponse;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.AuthToken;
import com.pelladex.rest.model.KeyValueEntry;
import com.pelladex.rest.model.LoginRequest;
import com.pelladex.rest.model.SystemConfigList;
import com.pelladex.rest.model.UserAccount;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class LoginTask extends AsyncTask<AuthData, Void, PelladexResponse> {

    private static final String LOG_TAG = LoginTask.class.getSimpleName();

    private final PelladexApplication mApplication;
    private final PelladexService mService;

    private Callback mCallback;

    public interface Callback {
        void onSuccess();
        void onFailure(PelladexResponseCode status);
    }

    public LoginTask(PelladexApplication application) {
        mApplication = application;
        mService = mApplication.getPelladexService();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected PelladexResponse doInBackground(AuthData ... params) {
        // Only the first AuthData is used; callers must pass one.
        AuthData authData = params[0];

        // request authentication token:
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.login = authData.getUserName();
        loginRequest.password = authData.getPassword();
        // The chosen authentication method goes with the request, taken from the same AuthData as
        // the credentials.
        loginRequest.authType = authData.getAuthMethod();
        loginRequest.language = authData.getLanguage();


        Call<AuthToken> lCall = mService.login(loginRequest);
        Response<AuthToken> lResponse;
        try {
            lResponse = HttpUtils.executeHttpRequest(LOG_TAG, lCall);
        } catch (InterruptedException e) {
            return new PelladexResponse(PelladexResponseCode.CANCELLATION);
        } catch (IOException e) {
            return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        PelladexResponse result;
        if (!lResponse.isSuccessful()) {
            // Login failures use a dedicated parser, while the two later requests use the standard
            // one.
            result = new PelladexResponse(PelladexErrorParser.parseLoginError(lResponse));
        }
        else {

            AuthToken authToken = lResponse.body();
            // Sent to the account and config requests as it is, with no prefix.
            String accessToken = authToken.token;

            // request userAccount:
            Call<UserAccount> uCall = mService.getUserAccount(accessToken);
            Response<UserAccount> uResponse;
            try {
                uResponse = HttpUtils.executeHttpRequest(LOG_TAG, uCall);
            } catch (InterruptedException e) {
                return new PelladexResponse(PelladexResponseCode.CANCELLATION);
            } catch (IOException e) {
                return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            if (!uResponse.isSuccessful()) {
                result = new PelladexResponse(PelladexErrorParser.parseStandardError(uResponse));
            }
            else {

                UserAccount userAccount = uResponse.body();

                // request system config:
                Call<SystemConfigList> cCall = mService.getSystemConfig(accessToken);
                Response<SystemConfigList> cResponse;
                try {
                    cResponse = HttpUtils.executeHttpRequest(LOG_TAG, cCall);
                } catch (InterruptedException e) {
                    return new PelladexResponse(PelladexResponseCode.CANCELLATION);
                } catch (IOException e) {
                    return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                if (!cResponse.isSuccessful()) {
                    result = new PelladexResponse(PelladexErrorParser.parseStandardError(cResponse));
                }
                else {

                    SystemConfigList systemConfigList = cResponse.body();

                    // The AuthData rides along so that it is stored only after every request has
                    // succeeded; the casts in onPostExecute rely on this order of four.
                    Object[] data = {authData, authToken, userAccount, systemConfigList};
                    result = new PelladexResponse(PelladexResponseCode.AUTH_TOKEN_CREATED, data);
                }
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(PelladexResponse response) {
        if (response.wasSuccessful()) {
            Log.d(LOG_TAG, "Authentication was successful.");

            Object[] data = (Object[]) response.getData();
            AuthData authData = (AuthData) data[0];
            AuthToken authToken = (AuthToken) data[1];
            UserAccount userAccount = (UserAccount) data[2];
            SystemConfigList systemConfigList = (SystemConfigList) data[3];

            boolean allowWeakPasswords = false;
            boolean eulaActive = false;
            // A missing key leaves its flag false and a repeated key lets the last entry win;
            // which values count as true is left to StringUtils.isTrue.
            for (KeyValueEntry item : systemConfigList.items) {
                if (ObjectUtils.equals(item.key, "allow_system_global_weak_password")) {
                    allowWeakPasswords = StringUtils.isTrue(item.value);
                }
                else if (ObjectUtils.equals(item.key, "eula_active")) {
                    eulaActive = StringUtils.isTrue(item.value);
                }
            }

            // Login data and token are stored together, on the main thread, and only in this
            // success branch.
            mApplication.storeAuthData(authData);
            // This token data holds just the one token, with no refresh token.
            TokenData tokenData = new TokenData(authToken.token);
            mApplication.storeTokenData(tokenData);

            // A null Boolean from the account counts as false for each of the four flags.
            UserData userData = new UserData(userAccount.id,
                    userAccount.firstName,
                    userAccount.lastName,
                    userAccount.email,
                    ((userAccount.needsToAcceptEULA != null) && userAccount.needsToAcceptEULA),
                    ((userAccount.needsToChangeUserName != null) && userAccount.needsToChangeUserName),
                    ((userAccount.needsToChangePassword != null) && userAccount.needsToChangePassword),
                    ((userAccount.isEncryptionEnabled != null) && userAccount.isEncryptionEnabled));
            mApplication.storeUserData(userData);

            // Relies on server data stored earlier, such as by FetchServerDataTask; version and
            // auth methods are kept and only the two flags come from this config.
            ServerData oldServerData = mApplication.getServerData();
            ServerData newServerData = new ServerData(oldServerData.getVersion(),
                    oldServerData.getAuthMethods(),
                    allowWeakPasswords,
                    eulaActive);
            mApplication.storeServerData(newServerData);

            if (mCallback != null) {
                mCallback.onSuccess();
            }
        }
        else {
            // Cancellation is only logged; the callback gets neither success nor failure.
            if (response.wasCanceled()) {
                Log.d(LOG_TAG, "Authentication was canceled.");
                // no callback on cancellation
            }
            else {
                // Every other failure, network errors and parsed server errors alike, reaches
                // onFailure with its code.
                Log.e(LOG_TAG, "Authentication failed: Error " + response.getCode().name() + ".");
                if (mCallback != null) {
                    mCallback.onFailure(response.getCode());
                }
            }
        }
    }
}
