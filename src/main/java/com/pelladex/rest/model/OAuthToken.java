/*
 * Gson fills both tokens from the snake_case JSON keys; a key that is missing leaves its field
 * null.
 */
package com.pelladex.rest.model;

import com.google.gson.annotations.SerializedName;

/**
 * Token endpoint answer, with the RFC 6749 names.
 */
public class OAuthToken {
    @SerializedName("access_token")
    public String accessToken;
    @SerializedName("refresh_token")
    public String refreshToken;
}
