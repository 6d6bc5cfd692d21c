/*
 * Carries a single login string for a password reset request.
 */
package com.pelladex.rest.model;

public class ResetPasswordRequest {
    public String login;
}
