/*
 * Pairs an access token with an optional refresh token; both are fixed at construction.
 */
package com.pelladex.client.model;

/**
 * Immutable holder for the access token and, after an OAuth login, the refresh token.
 */
public class TokenData {

    private final String mAccessToken;
    private final String mRefreshToken;

    /**
     * Leaves the refresh token null, which getRefreshToken then returns.
     */
    public TokenData(String accessToken) {
        this(accessToken, null);
    }

    public TokenData(String accessToken, String refreshToken) {
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
