/*
 * Holds error details as two Integer codes, a message and debug text.
 */
package com.pelladex.rest.model;

public class ErrorResponse {

    public Integer code;
    public String message;
    public String debugInfo;
    public Integer errorCode;

    public ErrorResponse() {
    }

    @Override
    public String toString() {
        // Nulls print as the word null and strings are single-quoted, e.g. ErrorResponse{code=400,
        // message='x', debugInfo='null', errorCode=null}.
        return "ErrorResponse{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", debugInfo='" + debugInfo + '\'' +
                ", errorCode=" + errorCode +
                '}';
    }
}
