/*
 * Carries the old and new password strings as two public fields.
 */
package com.pelladex.rest.model;

public class ChangePasswordRequest {
    public String oldPassword;
    public String newPassword;
}
