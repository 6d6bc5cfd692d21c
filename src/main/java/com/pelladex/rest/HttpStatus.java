/*
 * Pairs each HTTP status the app distinguishes with its numeric code, read through value(); for
 * example, NOT_FOUND.value() gives 404.
 */
package com.pelladex.rest;

/**
 * HTTP status codes the app tells apart.
 */
public enum HttpStatus {
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    CONFLICT(409),
    PRECONDITION_FAILED(412),
    SERVICE_UNAVAILABLE(503);

    private final int mValue;

    HttpStatus(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
