/*
 * Holds what a server reported about itself (its version, the authentication methods it accepts
 * and two feature flags) as an immutable value. The auth-method array is stored and returned by
 * reference, so later changes to that array show through every getAuthMethods call.
 */
package com.pelladex.client.model;

public class ServerData {

    private final String mVersion;
    private final String[] mAuthMethods;
    private final boolean mAllowWeakPasswords;
    private final boolean mEulaActive;

    public ServerData(String version, String[] authMethods, boolean allowWeakPasswords, boolean eulaActive) {
        mVersion = version;
        mAuthMethods = authMethods;
        mAllowWeakPasswords = allowWeakPasswords;
        mEulaActive = eulaActive;
    }

    public String getVersion() {
        return mVersion;
    }

    public String[] getAuthMethods() {
        return mAuthMethods;
    }

    public boolean isAllowWeakPasswords() {
        return mAllowWeakPasswords;
    }

    public boolean isEulaActive() {
        return mEulaActive;
    }
}
