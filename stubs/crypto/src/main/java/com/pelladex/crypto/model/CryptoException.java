// Stand-in for the maker's crypto library (com.pelladex.crypto), which cannot be had:
// the exception its operations throw.
package com.pelladex.crypto.model;

public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
