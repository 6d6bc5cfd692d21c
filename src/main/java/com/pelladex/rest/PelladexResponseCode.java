/*
 * Lists every outcome code with a stable number, a message resource and a kind. isSuccess, isError
 * and isNetworkError all compare only the kind, so moving a constant to another kind changes how
 * callers classify it without touching its number or text. getErrorCode turns a stored number back
 * into a constant. That needs each number used by one constant only, which holds for every
 * constant declared here.
 */
package com.pelladex.rest;

/**
 * Result codes of server calls and local work. The number is stable (it is passed in intents and
 * stored in the database); the text is a string resource of com.pelladex.rest.R.
 */
public enum PelladexResponseCode {

    // success
    SUCCESS(0, R.string.S1, Kind.SUCCESS),
    /**
     * Token outcomes count as success and reuse the SUCCESS text; only their number and name set
     * them apart.
     */
    AUTH_TOKEN_CREATED(10, R.string.S1, Kind.SUCCESS),
    AUTH_TOKEN_STILL_VALID(11, R.string.S1, Kind.SUCCESS),

    // neither success nor error
    CANCELLATION(20, R.string.C1, Kind.CANCELED),

    // general
    UNKNOWN(1, R.string.E1, Kind.ERROR),

    // network
    NETWORK_COMMUNICATION_ERROR(100, R.string.E100, Kind.NETWORK_ERROR),
    NETWORK_COMMUNICATION_INSECURE(101, R.string.E101, Kind.ERROR),

    // database
    DATABASE_UNKNOWN_ERROR(120, R.string.E120, Kind.ERROR),

    // authentication
    AUTH_UNAUTHORIZED(130, R.string.E130, Kind.ERROR),
    AUTH_UNKNOWN_ERROR(131, R.string.E131, Kind.ERROR),

    // OAuth
    OAUTH_GRANT_TYPE_NOT_SUPPORTED(150, R.string.E150, Kind.ERROR),
    OAUTH_AUTHORIZATION_FAILED(151, R.string.E151, Kind.ERROR),
    OAUTH_AUTHORIZATION_INVALID(152, R.string.E152, Kind.ERROR),
    OAUTH_CLIENT_UNAUTHORIZED(153, R.string.E153, Kind.ERROR),
    OAUTH_ACCESS_DENIED(154, R.string.E154, Kind.ERROR),
    OAUTH_SERVER_ERROR(155, R.string.E155, Kind.ERROR),
    OAUTH_REQUEST_INVALID(156, R.string.E156, Kind.ERROR),

    // device permissions
    PERMISSION_NO_READ_EXTERNAL(170, R.string.E170, Kind.ERROR),

    // encryption
    CRYPTO_COPY_MOVE_NOT_ALLOWED(190, R.string.E190, Kind.ERROR),
    CRYPTO_SHARE_LINK_NOT_SUPPORTED(191, R.string.E191, Kind.ERROR),
    CRYPTO_USER_KEY_PAIR_MISSING(192, R.string.E192, Kind.ERROR),
    CRYPTO_USER_KEY_PAIR_EXISTS(193, R.string.E193, Kind.ERROR),
    CRYPTO_FILE_KEY_MISSING(194, R.string.E194, Kind.ERROR),
    CRYPTO_PASSWORD_MISSING(195, R.string.E195, Kind.ERROR),
    CRYPTO_KEY_PAIR_INVALID_PASSWORD(196, R.string.E196, Kind.ERROR),
    CRYPTO_ERROR(197, R.string.E197, Kind.ERROR),
    CRYPTO_KEY_PAIR_GENERATION_FAILED(198, R.string.E198, Kind.ERROR),

    // media playback
    MEDIA_NOT_SUPPORTED(199, R.string.E199, Kind.ERROR),
    MEDIA_PLAYBACK_ERROR(210, R.string.E210, Kind.ERROR),
    MEDIA_UNSUPPORTED_DRM(211, R.string.E211, Kind.ERROR),
    MEDIA_DECODER_QUERY_FAILED(212, R.string.E212, Kind.ERROR),
    MEDIA_NO_SECURE_DECODER(213, R.string.E213, Kind.ERROR),
    MEDIA_NO_DECODER(214, R.string.E214, Kind.ERROR),
    MEDIA_DECODER_INSTANTIATING_FAILURE(215, R.string.E215, Kind.ERROR),
    MEDIA_FILE_DELETED(216, R.string.E216, Kind.ERROR),

    // server: by HTTP status
    SERVER_BAD_REQUEST(300, R.string.E300, Kind.ERROR),
    /**
     * Numbers here are not HTTP codes in general: SERVER_FORBIDDEN is 301 while HTTP 403 is
     * FORBIDDEN in HttpStatus. Only SERVER_ERROR and SERVER_UNAVAILABLE match 500 and 503.
     */
    SERVER_FORBIDDEN(301, R.string.E301, Kind.ERROR),
    SERVER_NOT_FOUND(302, R.string.E302, Kind.ERROR),
    SERVER_CONFLICT(303, R.string.E303, Kind.ERROR),
    SERVER_PRECONDITION_FAILED(304, R.string.E304, Kind.ERROR),
    SERVER_ERROR(500, R.string.E500, Kind.ERROR),
    SERVER_UNAVAILABLE(503, R.string.E503, Kind.ERROR),

    // server: user account
    SERVER_USER_MUST_ACCEPT_EULA(305, R.string.E305, Kind.ERROR),
    SERVER_USER_MUST_CHANGE_PASSWORD(306, R.string.E306, Kind.ERROR),
    SERVER_USER_MUST_CHANGE_USERNAME(307, R.string.E307, Kind.ERROR),
    SERVER_USER_ALREADY_APPROVED_EULA(320, R.string.E320, Kind.ERROR),
    SERVER_PASSWORD_WEAK(321, R.string.E321, Kind.ERROR),
    SERVER_PASSWORD_WRONG(322, R.string.E322, Kind.ERROR),
    SERVER_USER_NAME_TAKEN(323, R.string.E323, Kind.ERROR),

    // server: nodes
    NODE_FETCH_FAILED(330, R.string.E330, Kind.ERROR),
    NODE_NOT_FOUND(331, R.string.E331, Kind.ERROR),
    NODE_ALREADY_EXISTS(332, R.string.E332, Kind.ERROR),
    NODE_NOT_PERMITTED(333, R.string.E333, Kind.ERROR),
    NODE_TARGET_INVALID(334, R.string.E334, Kind.ERROR),

    // transfers (texts take the file name as %1$s)
    FILE_IO_ERROR(400, R.string.E400, Kind.ERROR),
    UPLOAD_FAILED(401, R.string.E401, Kind.ERROR),
    DOWNLOAD_FAILED(402, R.string.E402, Kind.ERROR);

    /**
     * CANCELED is neither success nor error. For CANCELLATION both isSuccess() and isError() are
     * false, so callers need wasCanceled or a direct comparison.
     */
    private enum Kind { SUCCESS, CANCELED, ERROR, NETWORK_ERROR }

    private final int mNumber;
    private final int mTextResId;
    private final Kind mKind;

    PelladexResponseCode(int number, int textResId, Kind kind) {
        mNumber = number;
        mTextResId = textResId;
        mKind = kind;
    }

    public int getNumber() {
        return mNumber;
    }

    public int getTextResId() {
        return mTextResId;
    }

    public boolean isSuccess() {
        return mKind == Kind.SUCCESS;
    }

    /**
     * NETWORK_ERROR also counts as an error. Only NETWORK_COMMUNICATION_ERROR has that kind, so
     * isNetworkError() separates failed communication from other errors such as
     * NETWORK_COMMUNICATION_INSECURE.
     */
    public boolean isError() {
        return mKind == Kind.ERROR || mKind == Kind.NETWORK_ERROR;
    }

    public boolean isNetworkError() {
        return mKind == Kind.NETWORK_ERROR;
    }

    /**
     * Returns the code with the given number; UNKNOWN for a number no code has. 0 is SUCCESS.
     */
    public static PelladexResponseCode getErrorCode(int number) {
        // Linear scan over values() in declaration order. With a duplicate number the first
        // declared constant would win, so a new constant needs an unused number.
        for (PelladexResponseCode code : values()) {
            if (code.mNumber == number) {
                return code;
            }
        }
        // UNKNOWN itself has number 1, so an unmatched number is not kept. For example, 999 comes
        // back as UNKNOWN, and getNumber() then returns 1.
        return UNKNOWN;
    }
}
