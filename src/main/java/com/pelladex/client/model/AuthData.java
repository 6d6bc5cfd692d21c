/*
 * Carries one set of login inputs (user name, password, authentication method and language) as an
 * immutable value. The constructor stores each argument as given, with no checks, and the getters
 * return them unchanged.
 */
package com.pelladex.client.model;

public class AuthData {

    private final String mUserName;
    private final String mPassword;
    private final String mAuthMethod;
    private final String mLanguage;

    public AuthData(String userName, String password, String authMethod, String language) {
        mUserName = userName;
        mPassword = password;
        mAuthMethod = authMethod;
        mLanguage = language;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getAuthMethod() {
        return mAuthMethod;
    }

    public String getLanguage() {
        return mLanguage;
    }
}
