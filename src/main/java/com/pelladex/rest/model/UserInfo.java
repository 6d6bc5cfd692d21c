/*
 * Pairs a user's Long id with a display name string.
 */
package com.pelladex.rest.model;

public class UserInfo {
    public Long id;
    public String displayName;
}
