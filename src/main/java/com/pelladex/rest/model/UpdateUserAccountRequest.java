/*
 * Carries user profile strings plus a boxed acceptEULA flag that may be left null.
 */
package com.pelladex.rest.model;

public class UpdateUserAccountRequest {
    public String firstName;
    public String lastName;
    public String email;
    public String login;
    public String gender;
    public String title;
    public Boolean acceptEULA;
}
