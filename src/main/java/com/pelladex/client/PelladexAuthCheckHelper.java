/*
 * Supplies the token-refresh step that AuthCheckHelper calls. It checks the stored access token
 * with the server. If the server answers unauthorized, it logs in again with the stored
 * credentials and checks the new token. It relies on the inherited mApplication for credentials
 * and mService for the login call.
 */
package com.pelladex.client;

import com.pelladex.client.model.AuthData;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.PelladexResponse;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.model.AuthToken;
import com.pelladex.rest.model.LoginRequest;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class PelladexAuthCheckHelper extends AuthCheckHelper {

    private static final String LOG_TAG = PelladexAuthCheckHelper.class.getSimpleName();

    public PelladexAuthCheckHelper(PelladexApplication application) {
        super(application);
    }

    @Override
    protected PelladexResponse refreshAuthToken(TokenData tokenData) {
        // tokenData must be non-null, because its access token is read before any check.
        String authToken = tokenData.getAccessToken();
        PelladexResponse response = checkAuthToken(authToken);

        // Check whether the current authentication token is still valid
        if (response.getCode() == PelladexResponseCode.AUTH_UNAUTHORIZED) {
            // Try to log in with the stored credentials to get a new token
            response = tryAutoLogin();
            // A failed login response is returned as is, carrying the code that tryAutoLogin
            // chose.
            if (response.wasSuccessful()) {
                // A new token was generated and needs to be checked
                tokenData = (TokenData) response.getData();
                authToken = tokenData.getAccessToken();
                PelladexResponse checkResponse = checkAuthToken(authToken);
                // If the new token checks out, the login response is kept. It carries
                // AUTH_TOKEN_CREATED and the new TokenData, so the caller receives the fresh
                // token.
                if (!checkResponse.wasSuccessful()) {
                    response = checkResponse;
                }
            }
        }

        return response;
    }

    private PelladexResponse tryAutoLogin() {
        // Retrieve stored user credentials
        AuthData authData = mApplication.getAuthData();

        PelladexResponse response;

        // Without stored credentials, the result is AUTH_UNKNOWN_ERROR and no request is made.
        if (authData == null) {
            response = new PelladexResponse(PelladexResponseCode.AUTH_UNKNOWN_ERROR);
        } else {
            LoginRequest loginRequest = new LoginRequest();
            loginRequest.login = authData.getUserName();
            loginRequest.password = authData.getPassword();
            loginRequest.authType = authData.getAuthMethod();
            loginRequest.language = authData.getLanguage();

            Call<AuthToken> call = mService.login(loginRequest);

            Response<AuthToken> resp;
            try {
                // An interruption maps to CANCELLATION and any IOException maps to
                // NETWORK_COMMUNICATION_ERROR, so the caller never sees an exception.
                resp = HttpUtils.executeHttpRequest(LOG_TAG, call);
            } catch (InterruptedException e) {
                return new PelladexResponse(PelladexResponseCode.CANCELLATION);
            } catch (IOException e) {
                return new PelladexResponse(PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            }

            if (!resp.isSuccessful()) {
                response = new PelladexResponse(PelladexErrorParser.parseLoginError(resp));
            } else {
                // Success case: A token was returned which has to be stored
                TokenData tokenData = new TokenData(resp.body().token);
                response = new PelladexResponse(PelladexResponseCode.AUTH_TOKEN_CREATED, tokenData);
            }
        }

        return response;
    }
}
