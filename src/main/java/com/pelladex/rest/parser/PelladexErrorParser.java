/*
 * Each public method picks the codes for 403, 404, 409 and other 4xx statuses and hands them to
 * parse, which applies the shared order of checks. Most methods just delegate to one of a few
 * shared profiles: standard, node change or file key query. Body error codes are translated by
 * fromErrorCode and override the status whenever they are known. readJson is package-private so
 * that OAuthErrorParser can read its own error shape with the same Gson instance.
 */
package com.pelladex.rest.parser;

import com.google.gson.Gson;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.model.ErrorResponse;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Turns a failed server response into a response code. A known errorCode in the ErrorResponse
 * body decides first; else the HTTP status decides, with the call's own meaning of 403, 404, 409
 * and other 4xx statuses. An empty or non-JSON body counts as a body without errorCode.
 */
public final class PelladexErrorParser {

    // errorCode values of ErrorResponse
    private static final int ERROR_EULA_NOT_ACCEPTED = -10103;
    /**
     * Listed codes map one to one in fromErrorCode; any other errorCode value is ignored and the
     * status decides.
     */
    private static final int ERROR_PASSWORD_CHANGE_REQUIRED = -10104;
    private static final int ERROR_USER_NAME_CHANGE_REQUIRED = -10106;
    private static final int ERROR_EULA_ALREADY_ACCEPTED = -10107;
    private static final int ERROR_PASSWORD_WEAK = -10108;
    private static final int ERROR_PASSWORD_WRONG = -10109;
    private static final int ERROR_USER_NAME_TAKEN = -10110;
    private static final int ERROR_TARGET_INVALID = -40001;
    private static final int ERROR_SHARE_ENCRYPTED = -50001;
    private static final int ERROR_KEY_PAIR_EXISTS = -70001;
    private static final int ERROR_KEY_PAIR_MISSING = -70002;
    private static final int ERROR_FILE_KEY_MISSING = -70003;

    /**
     * One shared instance; Gson is thread-safe, so concurrent parses may use it.
     */
    private static final Gson GSON = new Gson();

    private PelladexErrorParser() {
    }

    /**
     * Generic profile: 403, 404 and 409 get SERVER_ codes. With other null, 400 gives
     * SERVER_BAD_REQUEST and other 4xx statuses such as 405 give UNKNOWN.
     */
    public static PelladexResponseCode parseStandardError(Response<?> response) {
        return parse(response, PelladexResponseCode.SERVER_FORBIDDEN,
                PelladexResponseCode.SERVER_NOT_FOUND, PelladexResponseCode.SERVER_CONFLICT,
                null);
    }

    /**
     * Because other is set and checked before the 400 branch, every unlisted 4xx, 400 included,
     * becomes AUTH_UNAUTHORIZED. A 403 does too.
     */
    public static PelladexResponseCode parseLoginError(Response<?> response) {
        return parse(response, PelladexResponseCode.AUTH_UNAUTHORIZED,
                PelladexResponseCode.SERVER_NOT_FOUND, PelladexResponseCode.SERVER_CONFLICT,
                PelladexResponseCode.AUTH_UNAUTHORIZED);
    }

    // --- user account ---

    public static PelladexResponseCode parseUpdateUserAccountError(Response<?> response) {
        // Uses the standard rules, so only body error codes give account-specific results.
        return parseStandardError(response);
    }

    public static PelladexResponseCode parseChangePasswordError(Response<?> response) {
        return parseStandardError(response);
    }

    public static PelladexResponseCode parseResetPasswordError(Response<?> response) {
        return parseStandardError(response);
    }

    // --- nodes ---

    public static PelladexResponseCode parseNodesQueryError(Response<?> response) {
        // Queries have nothing to conflict with, so 409 and every other 4xx, 400 included, become
        // NODE_FETCH_FAILED.
        return parse(response, PelladexResponseCode.NODE_NOT_PERMITTED,
                PelladexResponseCode.NODE_NOT_FOUND, PelladexResponseCode.NODE_FETCH_FAILED,
                PelladexResponseCode.NODE_FETCH_FAILED);
    }

    public static PelladexResponseCode parseRoomCreationError(Response<?> response) {
        // Every node-changing call shares parseNodeChangeError, so a change there affects all nine
        // of them.
        return parseNodeChangeError(response);
    }

    public static PelladexResponseCode parseFolderCreationError(Response<?> response) {
        return parseNodeChangeError(response);
    }

    public static PelladexResponseCode parseUpdateRoomError(Response<?> response) {
        return parseNodeChangeError(response);
    }

    public static PelladexResponseCode parseUpdateFolderError(Response<?> response) {
        return parseNodeChangeError(response);
    }

    public static PelladexResponseCode parseUpdateFileError(Response<?> response) {
        return parseNodeChangeError(response);
    }

    public static PelladexResponseCode parseNodeCopyError(Response<?> response) {
        return parseNodeChangeError(response);
    }

    public static PelladexResponseCode parseNodeMoveError(Response<?> response) {
        return parseNodeChangeError(response);
    }

    public static PelladexResponseCode parseNodeDeletionError(Response<?> response) {
        return parseNodeChangeError(response);
    }

    public static PelladexResponseCode parseShareFileError(Response<?> response) {
        return parseNodeChangeError(response);
    }

    // --- transfers ---

    public static PelladexResponseCode parseUploadError(Response<?> response) {
        // A 409 means a node of that name already exists; any other 4xx, 400 included, gives
        // UPLOAD_FAILED.
        return parse(response, PelladexResponseCode.NODE_NOT_PERMITTED,
                PelladexResponseCode.NODE_NOT_FOUND, PelladexResponseCode.NODE_ALREADY_EXISTS,
                PelladexResponseCode.UPLOAD_FAILED);
    }

    public static PelladexResponseCode parseDownloadError(Response<?> response) {
        // A 409 and any other 4xx give DOWNLOAD_FAILED; only 403 and 404 get node codes.
        return parse(response, PelladexResponseCode.NODE_NOT_PERMITTED,
                PelladexResponseCode.NODE_NOT_FOUND, PelladexResponseCode.DOWNLOAD_FAILED,
                PelladexResponseCode.DOWNLOAD_FAILED);
    }

    // --- encryption ---

    public static PelladexResponseCode parseUserKeyPairQueryError(Response<?> response) {
        // A 404 here means the user has no key pair rather than a missing resource.
        return parse(response, PelladexResponseCode.SERVER_FORBIDDEN,
                PelladexResponseCode.CRYPTO_USER_KEY_PAIR_MISSING,
                PelladexResponseCode.SERVER_CONFLICT, null);
    }

    public static PelladexResponseCode parseSetUserKeyPairError(Response<?> response) {
        // A 409 here means the user already has a key pair.
        return parse(response, PelladexResponseCode.SERVER_FORBIDDEN,
                PelladexResponseCode.SERVER_NOT_FOUND,
                PelladexResponseCode.CRYPTO_USER_KEY_PAIR_EXISTS, null);
    }

    public static PelladexResponseCode parseFileKeyQueryError(Response<?> response) {
        // Node codes for 403 and 404, but 409 stays SERVER_CONFLICT; with other null, 400 gives
        // SERVER_BAD_REQUEST.
        return parse(response, PelladexResponseCode.NODE_NOT_PERMITTED,
                PelladexResponseCode.NODE_NOT_FOUND, PelladexResponseCode.SERVER_CONFLICT, null);
    }

    public static PelladexResponseCode parseMissingFileKeysQueryError(Response<?> response) {
        // Missing-key queries and key uploads share this table.
        return parseFileKeyQueryError(response);
    }

    public static PelladexResponseCode parseSetFileKeysError(Response<?> response) {
        return parseFileKeyQueryError(response);
    }

    // --- rules ---

    private static PelladexResponseCode parseNodeChangeError(Response<?> response) {
        // With other null, 400 gives SERVER_BAD_REQUEST and statuses like 405 give UNKNOWN.
        return parse(response, PelladexResponseCode.NODE_NOT_PERMITTED,
                PelladexResponseCode.NODE_NOT_FOUND, PelladexResponseCode.NODE_ALREADY_EXISTS,
                null);
    }

    /**
     * @param other code of a 4xx status that is none of 401, 403, 404, 409, 412; null: 400 is
     *              SERVER_BAD_REQUEST and the rest UNKNOWN
     */
    private static PelladexResponseCode parse(Response<?> response,
                                              PelladexResponseCode forbidden,
                                              PelladexResponseCode notFound,
                                              PelladexResponseCode conflict,
                                              PelladexResponseCode other) {
        // Body first: a known errorCode beats the status. For example, ERROR_KEY_PAIR_MISSING with
        // status 409 gives CRYPTO_USER_KEY_PAIR_MISSING, not the conflict code.
        ErrorResponse error = readJson(response, ErrorResponse.class);
        // The errorCode field is boxed, so a body without that key skips straight to the status.
        if (error != null && error.errorCode != null) {
            PelladexResponseCode code = fromErrorCode(error.errorCode);
            if (code != null) {
                return code;
            }
        }

        // The order matters. 401, 412 and 503 get fixed codes for every caller. 503 is tested
        // before the >= 500 range, so it is not reported as SERVER_ERROR. other is tested before
        // 400, so a non-null other also covers 400.
        int status = response.code();
        if (status == HttpStatus.UNAUTHORIZED.value()) {
            return PelladexResponseCode.AUTH_UNAUTHORIZED;
        } else if (status == HttpStatus.FORBIDDEN.value()) {
            return forbidden;
        } else if (status == HttpStatus.NOT_FOUND.value()) {
            return notFound;
        } else if (status == HttpStatus.CONFLICT.value()) {
            return conflict;
        } else if (status == HttpStatus.PRECONDITION_FAILED.value()) {
            return PelladexResponseCode.SERVER_PRECONDITION_FAILED;
        } else if (status == HttpStatus.SERVICE_UNAVAILABLE.value()) {
            return PelladexResponseCode.SERVER_UNAVAILABLE;
        } else if (status >= 500) {
            return PelladexResponseCode.SERVER_ERROR;
        } else if (status >= 400 && other != null) {
            return other;
        } else if (status == HttpStatus.BAD_REQUEST.value()) {
            return PelladexResponseCode.SERVER_BAD_REQUEST;
        }
        // Reached for statuses below 400, and, when other is null, for 4xx statuses that no branch
        // names, such as 405.
        return PelladexResponseCode.UNKNOWN;
    }

    /**
     * Returns null for unlisted codes so that parse falls back on the HTTP status.
     */
    private static PelladexResponseCode fromErrorCode(int errorCode) {
        switch (errorCode) {
            case ERROR_EULA_NOT_ACCEPTED:
                return PelladexResponseCode.SERVER_USER_MUST_ACCEPT_EULA;
            case ERROR_PASSWORD_CHANGE_REQUIRED:
                return PelladexResponseCode.SERVER_USER_MUST_CHANGE_PASSWORD;
            case ERROR_USER_NAME_CHANGE_REQUIRED:
                return PelladexResponseCode.SERVER_USER_MUST_CHANGE_USERNAME;
            case ERROR_EULA_ALREADY_ACCEPTED:
                return PelladexResponseCode.SERVER_USER_ALREADY_APPROVED_EULA;
            case ERROR_PASSWORD_WEAK:
                return PelladexResponseCode.SERVER_PASSWORD_WEAK;
            case ERROR_PASSWORD_WRONG:
                return PelladexResponseCode.SERVER_PASSWORD_WRONG;
            case ERROR_USER_NAME_TAKEN:
                return PelladexResponseCode.SERVER_USER_NAME_TAKEN;
            case ERROR_TARGET_INVALID:
                return PelladexResponseCode.NODE_TARGET_INVALID;
            case ERROR_SHARE_ENCRYPTED:
                return PelladexResponseCode.CRYPTO_SHARE_LINK_NOT_SUPPORTED;
            case ERROR_KEY_PAIR_EXISTS:
                return PelladexResponseCode.CRYPTO_USER_KEY_PAIR_EXISTS;
            case ERROR_KEY_PAIR_MISSING:
                return PelladexResponseCode.CRYPTO_USER_KEY_PAIR_MISSING;
            case ERROR_FILE_KEY_MISSING:
                return PelladexResponseCode.CRYPTO_FILE_KEY_MISSING;
            default:
                return null;
        }
    }

    /**
     * Reads the error body as the given type; null if there is none or it is no JSON object.
     */
    static <T> T readJson(Response<?> response, Class<T> type) {
        // Retrofit gives no error body for a successful response, so that case returns null too.
        ResponseBody body = response.errorBody();
        if (body == null) {
            return null;
        }
        try {
            // body.string() reads the whole body. Gson returns null for empty input and throws on
            // malformed JSON or a non-object, and both cases end as null.
            return GSON.fromJson(body.string(), type);
        } catch (Exception e) {
            // empty, unreadable or no JSON object
            return null;
        }
    }
}
