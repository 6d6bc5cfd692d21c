/*
 * Maps OAuth failures to response codes through two entry points that share one name table,
 * fromError. The token endpoint path reads the error field from the JSON error body with
 * PelladexErrorParser.readJson and falls back on the HTTP status. The redirect path gets the error
 * name as a string and falls back on OAUTH_AUTHORIZATION_FAILED. A null name and an unlisted name
 * both reach the fallback.
 */
package com.pelladex.rest.parser;

import com.google.gson.annotations.SerializedName;
import com.pelladex.rest.PelladexResponseCode;

import retrofit2.Response;

/**
 * Turns OAuth 2.0 errors (RFC 6749 error names) into response codes.
 */
public final class OAuthErrorParser {

    /**
     * Only the error key is mapped; Gson skips any other keys in the body.
     */
    private static class OAuthError {
        @SerializedName("error")
        String error;
    }

    private OAuthErrorParser() {
    }

    /**
     * Parses the token endpoint's error body. Without a known error name the status decides.
     */
    public static PelladexResponseCode parseOAuthCompleteError(Response<?> response) {
        OAuthError error = PelladexErrorParser.readJson(response, OAuthError.class);
        // A missing or unreadable body gives a null error object, handled here like a body without
        // an error name.
        PelladexResponseCode code = fromError(error != null ? error.error : null);
        if (code != null) {
            return code;
        }
        // Example: an unknown name with status 503 gives OAUTH_SERVER_ERROR, and with status 400
        // it gives OAUTH_AUTHORIZATION_FAILED.
        if (response.code() >= 500) {
            return PelladexResponseCode.OAUTH_SERVER_ERROR;
        }
        return PelladexResponseCode.OAUTH_AUTHORIZATION_FAILED;
    }

    /**
     * Parses the error of the authorization redirect.
     */
    public static PelladexResponseCode parseOAuthInitError(String error, String errorDescription) {
        PelladexResponseCode code = fromError(error);
        return code != null ? code : PelladexResponseCode.OAUTH_AUTHORIZATION_FAILED;
    }

    /**
     * Returns null for null or unlisted names, so each caller picks its own fallback.
     */
    private static PelladexResponseCode fromError(String error) {
        if (error == null) {
            return null;
        }
        switch (error) {
            case "invalid_grant":
                return PelladexResponseCode.OAUTH_AUTHORIZATION_INVALID;
            case "invalid_client":
            case "unauthorized_client":
                return PelladexResponseCode.OAUTH_CLIENT_UNAUTHORIZED;
            case "unsupported_grant_type":
                return PelladexResponseCode.OAUTH_GRANT_TYPE_NOT_SUPPORTED;
            case "invalid_request":
            case "invalid_scope":
            case "unsupported_response_type":
                return PelladexResponseCode.OAUTH_REQUEST_INVALID;
            case "access_denied":
                return PelladexResponseCode.OAUTH_ACCESS_DENIED;
            case "server_error":
            case "temporarily_unavailable":
                return PelladexResponseCode.OAUTH_SERVER_ERROR;
            default:
                return null;
        }
    }
}
