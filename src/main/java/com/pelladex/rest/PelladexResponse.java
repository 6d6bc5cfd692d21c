/*
 * Immutable pair of a response code and an optional payload. Callers must know the payload's type
 * to cast getData(), and the constructor without data stores null.
 */
package com.pelladex.rest;

/**
 * Result of a task: a response code and optional data.
 */
public class PelladexResponse {

    private final PelladexResponseCode mCode;
    private final Object mData;

    public PelladexResponse(PelladexResponseCode code) {
        this(code, null);
    }

    public PelladexResponse(PelladexResponseCode code, Object data) {
        mCode = code;
        mData = data;
    }

    public PelladexResponseCode getCode() {
        return mCode;
    }

    public Object getData() {
        return mData;
    }

    /**
     * Delegates to the code, so every success kind counts, including AUTH_TOKEN_STILL_VALID.
     */
    public boolean wasSuccessful() {
        return mCode.isSuccess();
    }

    public boolean wasCanceled() {
        return mCode == PelladexResponseCode.CANCELLATION;
    }
}
