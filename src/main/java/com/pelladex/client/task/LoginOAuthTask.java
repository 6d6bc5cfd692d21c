/*
 * Completes an OAuth authorization-code login: the code passed in is exchanged for a token, and
 * that token is then used to fetch the user account and the system configuration, each step
 * running only if the one before succeeded. The three results travel to the main thread in an
 * Object array inside the response, where onPostExecute stores the token pair, the user data and
 * an updated server data in the application. The grant type comes from a string resource and must
 * be "authorization_code"; client id and secret also come from resources and are decrypted before
 * use. Cancellation during the account or config request ends without any callback.
 */
package com.pelladex.client.task;

import android.os.AsyncTask;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.R;
import com.pelladex.client.model.ServerData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.util.CryptoUtils;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.client.util.StringUtils;
import com.pelladex.rest.PelladexResponse;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.KeyValueEntry;
import com.pelladex.rest.model.OAuthToken;
import com.pelladex.rest.model.SystemConfigList;
import com.pelladex.rest.model.UserAccount;
import com.pelladex.rest.parser.PelladexErrorParser;
import com.pelladex.rest.parser.OAuthErrorParser;

import java.io.IOException;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Response;

public class LoginOAuthTask extends AsyncTask<String, Void, PelladexResponse> {

    private static final String LOG_TAG = LoginOAuthTask.class.getSimpleName();

    private final PelladexApplication mApplication;
    private final PelladexService mService;

    private Callback mCallback;

    public interface Callback {
        void onSuccess();
        void onFailure(PelladexResponseCode status);
    }

    public LoginOAuthTask(PelladexApplication application) {
        mApplication = application;
        // Obtained once here and reused for all three requests.
        mService = mApplication.getPelladexService();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    @Override
    protected PelladexResponse doInBackground(String ... params) {
        // The authorization code is the only parameter read.
        String code = params[0];

        String grantType = mApplication.getResources().getString(R.string.oauth_grant_type);
        String eClientId = mApplication.getResources().getString(R.string.oauth_client_id);
        String eClientSecret = mApplication.getResources().getString(R.string.oauth_client_secret);

        String pClientId = CryptoUtils.decrypt(eClientId);
        String pClientSecret = CryptoUtils.decrypt(eClientSecret);

        PelladexResponse result;

        // A resource grant type other than "authorization_code" fails at once, with no network
        // call.
        if (!ObjectUtils.equals(grantType, "authorization_code")) {
            result = new PelladexResponse(PelladexResponseCode.OAUTH_GRANT_TYPE_NOT_SUPPORTED);
        }
        else{


            // request authentication token:
            String auth = Credentials.basic(pClientId, pClientSecret);
            // The client credentials go as an HTTP Basic header built from the decrypted id and
            // secret, with the code sent as the grant.
            Call<OAuthToken> tokenCall = mService.getOAuthToken(auth, "authorization_code", code);
            Response<OAuthToken> tokenResponse;
            try {
                // Executed directly rather than through HttpUtils, so only an IOException is
                // handled here and this step can never end in a cancellation code.
                tokenResponse = tokenCall.execute();
            } catch (IOException e) {
                return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            if (!tokenResponse.isSuccessful()) {
                result = new PelladexResponse(OAuthErrorParser.parseOAuthCompleteError(tokenResponse));
            }
            else {

                OAuthToken authToken = tokenResponse.body();
                // The account and config requests get the token with a "Bearer " prefix; the
                // stored token data keeps it without the prefix.
                String accessToken = "Bearer " + authToken.accessToken;

                // request userAccount:
                Call<UserAccount> uCall = mService.getUserAccount(accessToken);
                Response<UserAccount> uResponse;
                try {
                    // HttpUtils may throw InterruptedException, which becomes CANCELLATION so that
                    // onPostExecute skips the callback.
                    uResponse = HttpUtils.executeHttpRequest(LOG_TAG, uCall);
                } catch (InterruptedException e) {
                    return new PelladexResponse(PelladexResponseCode.CANCELLATION);
                } catch (IOException e) {
                    return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
                }

                if (!uResponse.isSuccessful()) {
                    result = new PelladexResponse(PelladexErrorParser.parseStandardError(uResponse));
                } else {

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
                    } else {

                        SystemConfigList systemConfigList = cResponse.body();

                        // The order here must match the casts in onPostExecute: token at index 0,
                        // account at 1, config at 2.
                        Object[] data = {authToken, userAccount, systemConfigList};
                        result = new PelladexResponse(PelladexResponseCode.AUTH_TOKEN_CREATED, data);
                    }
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
            OAuthToken authToken = (OAuthToken) data[0];
            UserAccount userAccount = (UserAccount) data[1];
            SystemConfigList systemConfigList = (SystemConfigList) data[2];

            boolean allowWeakPasswords = false;
            boolean eulaActive = false;
            // Both flags start false and stay false when their key is missing; if a key repeats,
            // the last entry wins, and StringUtils.isTrue decides which text counts as true.
            for (KeyValueEntry item : systemConfigList.items) {
                if (ObjectUtils.equals(item.key, "allow_system_global_weak_password")) {
                    allowWeakPasswords = StringUtils.isTrue(item.value);
                }
                else if (ObjectUtils.equals(item.key, "eula_active")) {
                    eulaActive = StringUtils.isTrue(item.value);
                }
            }

            // Unlike the password login, both the access token and the refresh token are kept.
            TokenData tokenData = new TokenData(authToken.accessToken, authToken.refreshToken);
            mApplication.storeTokenData(tokenData);

            // Each nullable Boolean of the account counts as false when it is null.
            UserData userData = new UserData(userAccount.id,
                    userAccount.firstName,
                    userAccount.lastName,
                    userAccount.email,
                    ((userAccount.needsToAcceptEULA != null) && userAccount.needsToAcceptEULA),
                    ((userAccount.needsToChangeUserName != null) && userAccount.needsToChangeUserName),
                    ((userAccount.needsToChangePassword != null) && userAccount.needsToChangePassword),
                    ((userAccount.isEncryptionEnabled != null) && userAccount.isEncryptionEnabled));
            mApplication.storeUserData(userData);

            // Expects server data already stored, as FetchServerDataTask does; its version and
            // auth methods are carried over and only the two config flags are replaced.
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
            // Cancellation is only logged; the callback hears nothing.
            if (response.wasCanceled()) {
                Log.d(LOG_TAG, "Authentication was canceled.");
                // no callback on cancellation
            }
            else {
                Log.d(LOG_TAG, "Authentication failed: Error " + response.getCode().name() + ".");
                if (mCallback != null) {
                    mCallback.onFailure(response.getCode());
                }
            }
        }
    }
}
