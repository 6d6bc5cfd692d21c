/*
 * Holds a single token string in a public field that starts null.
 */
package com.pelladex.rest.model;

public class AuthToken {
    public String token;
}
