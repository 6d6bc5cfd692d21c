/*
 * Checks how error responses map to response codes. In the standard format, a known errorCode in
 * the JSON body wins over the HTTP status; otherwise the status decides. The same status can mean
 * different codes depending on which call's parser handles it. Empty or non-JSON bodies fall back
 * on the status, and OAuth errors map by their error name.
 */
package com.pelladex.rest.parser;

import static org.junit.Assert.assertEquals;

import com.pelladex.rest.PelladexResponseCode;

import org.junit.Test;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Response;

public class PelladexErrorParserTest {

    private static Response<?> error(int status, String body) {
        // Builds a Retrofit error response labelled as JSON, whatever the body actually holds.
        return Response.error(status, ResponseBody.create(MediaType.parse("application/json"), body));
    }

    private static String errorBody(int status, int errorCode) {
        // The body shape the parser reads is status, message and errorCode; the tests pass -1 as
        // an errorCode that no code knows.
        return "{\"code\":" + status + ",\"message\":\"m\",\"errorCode\":" + errorCode + "}";
    }

    @Test
    public void knownErrorCodeDecidesBeforeStatus() {
        // Status 412 alone would give SERVER_PRECONDITION_FAILED, but errorCode -10103 is known
        // and wins.
        assertEquals(PelladexResponseCode.SERVER_USER_MUST_ACCEPT_EULA,
                PelladexErrorParser.parseStandardError(error(412, errorBody(412, -10103))));
        // an unknown errorCode falls back on the status
        assertEquals(PelladexResponseCode.SERVER_PRECONDITION_FAILED,
                PelladexErrorParser.parseStandardError(error(412, errorBody(412, -1))));
    }

    @Test
    public void statusMeansWhatTheCallMeans() {
        assertEquals(PelladexResponseCode.SERVER_NOT_FOUND,
                PelladexErrorParser.parseStandardError(error(404, errorBody(404, -1))));
        // A 404 from a nodes query means the node is missing, not a missing server path.
        assertEquals(PelladexResponseCode.NODE_NOT_FOUND,
                PelladexErrorParser.parseNodesQueryError(error(404, errorBody(404, -1))));
        assertEquals(PelladexResponseCode.NODE_FETCH_FAILED,
                PelladexErrorParser.parseNodesQueryError(error(400, errorBody(400, -1))));
        assertEquals(PelladexResponseCode.NODE_ALREADY_EXISTS,
                PelladexErrorParser.parseFolderCreationError(error(409, errorBody(409, -1))));
        assertEquals(PelladexResponseCode.NODE_NOT_PERMITTED,
                PelladexErrorParser.parseNodeDeletionError(error(403, errorBody(403, -1))));
        assertEquals(PelladexResponseCode.AUTH_UNAUTHORIZED,
                PelladexErrorParser.parseLoginError(error(401, errorBody(401, -1))));
        assertEquals(PelladexResponseCode.SERVER_UNAVAILABLE,
                PelladexErrorParser.parseUpdateFileError(error(503, errorBody(503, -1))));
        assertEquals(PelladexResponseCode.SERVER_ERROR,
                PelladexErrorParser.parseUploadError(error(502, errorBody(502, -1))));
        assertEquals(PelladexResponseCode.SERVER_BAD_REQUEST,
                PelladexErrorParser.parseStandardError(error(400, errorBody(400, -1))));
        // A status with no mapping of its own, such as 418, gives UNKNOWN.
        assertEquals(PelladexResponseCode.UNKNOWN,
                PelladexErrorParser.parseStandardError(error(418, errorBody(418, -1))));
    }

    @Test
    public void emptyOrNonJsonBodyFallsBackOnStatus() {
        assertEquals(PelladexResponseCode.SERVER_NOT_FOUND,
                PelladexErrorParser.parseStandardError(error(404, "")));
        // The HTML body cannot be parsed, so the status 500 alone gives SERVER_ERROR.
        assertEquals(PelladexResponseCode.SERVER_ERROR,
                PelladexErrorParser.parseStandardError(error(500, "<html>Bad Gateway</html>")));
    }

    @Test
    public void oauthErrorsByName() {
        assertEquals(PelladexResponseCode.OAUTH_AUTHORIZATION_INVALID,
                OAuthErrorParser.parseOAuthCompleteError(error(400,
                        "{\"error\":\"invalid_grant\",\"error_description\":\"d\"}")));
        assertEquals(PelladexResponseCode.OAUTH_SERVER_ERROR,
                OAuthErrorParser.parseOAuthCompleteError(error(500, "")));
        // An OAuth body that is not JSON gives the generic authorization failure.
        assertEquals(PelladexResponseCode.OAUTH_AUTHORIZATION_FAILED,
                OAuthErrorParser.parseOAuthCompleteError(error(400, "oops")));
        assertEquals(PelladexResponseCode.OAUTH_ACCESS_DENIED,
                OAuthErrorParser.parseOAuthInitError("access_denied", null));
        // The init parser takes the error name and description directly; an unrecognized name
        // gives the generic failure.
        assertEquals(PelladexResponseCode.OAUTH_AUTHORIZATION_FAILED,
                OAuthErrorParser.parseOAuthInitError("something_else", "x"));
    }
}
