/*
 * Holds a single token string, the same shape as AuthToken.
 */
package com.pelladex.rest.model;

public class DownloadToken {
    public String token;
}
