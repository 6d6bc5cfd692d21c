/*
 * Refreshes the stored login at most once per AUTH_CHECK_INTERVAL and then syncs account data.
 * refreshAuthentication skips the call if the last successful refresh was too recent. Otherwise it
 * takes the current service, asks the subclass's refreshAuthToken for a result and stores or
 * clears token data according to that result. It then broadcasts success or failure. Only on
 * success does it record the refresh time, reload the user account and check the saved encryption
 * password against the server key pair. mService is set in refreshAuthentication and read by
 * checkAuthToken and updateData.
 */
package com.pelladex.client;

import android.content.Intent;
import android.util.Log;

import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.model.UserKeyPair;
import com.pelladex.crypto.model.model.UserPrivateKey;
import com.pelladex.crypto.model.model.UserPublicKey;
import com.pelladex.rest.PelladexResponse;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.model.UserAccount;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import retrofit2.Call;
import retrofit2.Response;

public abstract class AuthCheckHelper
{
    private static final String LOG_TAG = AuthCheckHelper.class.getSimpleName();

    /**
     * Broadcast actions sent after each refresh attempt; the failure intent carries the numeric
     * result code under EXTRA_ERROR_CODE.
     */
    public static final String EVENT_AUTH_FAILED = "de.ima.sharev4.event.AUTH_FAILED";
    public static final String EVENT_AUTH_SUCCESS = "de.ima.sharev4.event.AUTH_SUCCESS";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private static final long AUTH_CHECK_INTERVAL = PelladexConstants.MINUTE;

    protected final PelladexApplication mApplication;

    /**
     * Null until refreshAuthentication first passes the interval check, so checkAuthToken and
     * updateData need that call to have happened first.
     */
    protected PelladexService mService;

    /**
     * Starts at 0 so the first call is never skipped, and it changes only on success, so a failed
     * attempt is not throttled.
     */
    private long mAuthTokenRefreshTime;

    public AuthCheckHelper(PelladexApplication application)
    {
        mApplication = application;
        mAuthTokenRefreshTime = 0;
    }

    public void refreshAuthentication(TokenData tokenData)
    {
        // If the last success was at time T, any call before T + AUTH_CHECK_INTERVAL returns
        // without contacting the server or broadcasting.
        if (mAuthTokenRefreshTime + AUTH_CHECK_INTERVAL > System.currentTimeMillis())
        {
            return;
        }

        mService = mApplication.getPelladexService();

        Log.d(LOG_TAG, "Trying to refresh auth token.");

        // A null tokenData makes the call a no-op: nothing is stored, broadcast or timed.
        if (tokenData != null)
        {
            PelladexResponse response = refreshAuthToken(tokenData);

            PelladexResponseCode code = response.getCode();

            if (code == PelladexResponseCode.AUTH_TOKEN_STILL_VALID)
            {
                Log.d(LOG_TAG, "Auth token was still valid.");
            } else if (code == PelladexResponseCode.AUTH_TOKEN_CREATED)
            {
                Log.d(LOG_TAG, "A new auth token was created.");
            } else if (code.isError())
            {
                Log.e(LOG_TAG, String.format("Authentication check failed! (Error %s)", code.name()));
            }

            // Storage is updated before the broadcast, so receivers already find the new token, or
            // find the auth data removed.
            updateAuthToken(response);

            notifyAuthToken(response);

            if (response.wasSuccessful())
            {
                updateRefreshTime();
            }

            if (response.wasSuccessful())
            {
                // updateData reads the token back from the application, so it uses the one just
                // stored by updateAuthToken.
                updateData();
            }
        }
    }

    // ************************************************************************
    // private methods
    // ************************************************************************

    private void updateRefreshTime()
    {
        mAuthTokenRefreshTime = System.currentTimeMillis();

    }

    // ************************************************************************
    // protected methods
    // ************************************************************************

    protected PelladexResponse checkAuthToken(String authToken)
    {
        // Exceptions become result codes rather than propagating; SSLHandshakeException is a
        // subclass of IOException, so its catch has to come before the general IOException one.
        Call<Void> call = mService.checkLogin(authToken);

        Response<Void> httpResponse;
        try
        {
            httpResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (InterruptedException e)
        {
            return new PelladexResponse(PelladexResponseCode.CANCELLATION);
        }
        catch (SSLHandshakeException sslException)
        {
            return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_INSECURE);
        }
        catch (IOException e)
        {
            return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        // Any 2xx means the token is still valid; 412 yields the server's own error code parsed
        // from the body; every other status counts as unauthorized.
        if (httpResponse.isSuccessful())
        {
            return new PelladexResponse(PelladexResponseCode.AUTH_TOKEN_STILL_VALID);
        }
        else
        {
            if (httpResponse.code() == HttpStatus.PRECONDITION_FAILED.value())
            {
                return new PelladexResponse(PelladexErrorParser.parseStandardError(httpResponse));
            }
            else
            {
                return new PelladexResponse(PelladexResponseCode.AUTH_UNAUTHORIZED);
            }
        }
    }

    /**
     * Implementations must put a TokenData in the response data when returning AUTH_TOKEN_CREATED,
     * because updateAuthToken casts it.
     */
    protected abstract PelladexResponse refreshAuthToken(TokenData tokenData);

    // ************************************************************************
    // private methods
    // ************************************************************************

    private void updateAuthToken(PelladexResponse response)
    {
        PelladexResponseCode code = response.getCode();

        if (code == PelladexResponseCode.AUTH_TOKEN_CREATED)
        {
            TokenData tokenData = (TokenData) response.getData();
            mApplication.storeTokenData(tokenData);
        }
        else if (code.isError() && code != PelladexResponseCode.NETWORK_COMMUNICATION_ERROR)
        {
            mApplication.removeAuthData();
            mApplication.removeTokenData();
        }

    }

    private void notifyAuthToken(PelladexResponse response)
    {
        PelladexResponseCode code = response.getCode();

        Intent intent;
        if (code.isSuccess())
        {
            intent = new Intent(EVENT_AUTH_SUCCESS);
        }
        else
        {
            intent = new Intent(EVENT_AUTH_FAILED).putExtra(EXTRA_ERROR_CODE, code.getNumber());
        }

        mApplication.sendBroadcast(intent);
    }

    /**
     * Fetches account and key pair in sequence with the current token; an interruption or I/O
     * failure on the first request also skips the second.
     */
    private void updateData()
    {
        final String authToken = mApplication.getAuthToken();

        // ************************************************************************
        // user account

        Call<UserAccount> userCall = mService.getUserAccount(authToken);
        Response<UserAccount> userHttpResponse;
        try
        {
            userHttpResponse = HttpUtils.executeHttpRequest(LOG_TAG, userCall);
        }
        catch (InterruptedException | IOException e)
        {
            return;
        }

        // A non-2xx account response leaves the stored user data unchanged.
        if (userHttpResponse.isSuccessful())
        {
            UserAccount body = userHttpResponse.body();
            updateUserData(body);
        }

        // ************************************************************************
        // user key pair

        Call<UserKeyPairContainer> userKeyPairCall = mService.getUserKeyPair(authToken);
        Response<UserKeyPairContainer> userKeyPairHttpResponse;
        try
        {
            userKeyPairHttpResponse = HttpUtils.executeHttpRequest(LOG_TAG, userKeyPairCall);
        }
        catch (InterruptedException | IOException e)
        {
            return;
        }

        // 404 is treated as "no key pair"; Retrofit returns a null body for non-2xx responses, so
        // in that case a saved encryption password is removed.
        if (userKeyPairHttpResponse.isSuccessful() || (userKeyPairHttpResponse.code() == HttpStatus.NOT_FOUND.value()))
        {
            UserKeyPairContainer body = userKeyPairHttpResponse.body();
            updateEncryptionPassword(body);
        }
    }

    private void updateUserData(UserAccount userAccount)
    {
        // Boolean flags missing from the server response are stored as false.
        UserData userData = new UserData(userAccount.id, userAccount.firstName, userAccount.lastName, userAccount.email,
                userAccount.needsToAcceptEULA != null && userAccount.needsToAcceptEULA,
                userAccount.needsToChangeUserName != null && userAccount.needsToChangeUserName,
                userAccount.needsToChangePassword != null && userAccount.needsToChangePassword,
                userAccount.isEncryptionEnabled != null && userAccount.isEncryptionEnabled);
        
        mApplication.storeUserData(userData);
    }

    private void updateEncryptionPassword(UserKeyPairContainer userKeyPairContainer)
    {
        String encryptionPassword = mApplication.getEncryptionPassword();
        
        // With no saved password there is nothing to validate.
        if (encryptionPassword != null)
        {
            boolean isValid = false;
            
            if (userKeyPairContainer != null)
            {
                UserPrivateKey userPrivateKey = new UserPrivateKey();
                // Both the private and public key containers are read without null checks.
                userPrivateKey.setVersion(userKeyPairContainer.privateKeyContainer.version);
                userPrivateKey.setPrivateKey(userKeyPairContainer.privateKeyContainer.privateKey);
                
                UserPublicKey userPublicKey = new UserPublicKey();
                userPublicKey.setVersion(userKeyPairContainer.publicKeyContainer.version);
                userPublicKey.setPublicKey(userKeyPairContainer.publicKeyContainer.publicKey);
                
                UserKeyPair userKeyPair = new UserKeyPair();
                userKeyPair.setUserPrivateKey(userPrivateKey);
                userKeyPair.setUserPublicKey(userPublicKey);
                
                CryptoWrapper cryptoWrapper = CryptoWrapper.getInstance();
                // A false result, or no key pair at all, removes the saved password.
                isValid = cryptoWrapper.checkUserKeyPair(userKeyPair, encryptionPassword);
            }
             
            if (!isValid)
            {
                Log.i(LOG_TAG, "Encryption password is invalid. Password is removed.");
                mApplication.removeEncryptionPassword();
            }
        }
    }

}
