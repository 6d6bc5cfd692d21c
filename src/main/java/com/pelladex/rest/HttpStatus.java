package com.pelladex.rest;

/**
 * HTTP status codes the app tells apart.
 */
public enum HttpStatus {
    OK(200),
    NO_CONTENT(204),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    CONFLICT(409),
    PRECONDITION_FAILED(412),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503);

    private final int mValue;

    HttpStatus(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
