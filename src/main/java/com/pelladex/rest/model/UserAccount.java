/*
 * Holds the account as Gson reads it; field names match the JSON keys, and an omitted key leaves
 * its field null.
 */
package com.pelladex.rest.model;

/**
 * The logged-in user. The Boolean flags are boxed; a null flag counts as false.
 */
public class UserAccount {
    public Long id;
    public String firstName;
    public String lastName;
    public String email;
    public Boolean needsToAcceptEULA;
    public Boolean needsToChangeUserName;
    public Boolean needsToChangePassword;
    public Boolean isEncryptionEnabled;
}
