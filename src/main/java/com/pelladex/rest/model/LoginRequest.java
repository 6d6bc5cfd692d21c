/*
 * Carries the login, password, auth type and language strings for a login.
 */
package com.pelladex.rest.model;

public class LoginRequest {
    public String login;
    public String password;
    public String authType;
    public String language;
}
