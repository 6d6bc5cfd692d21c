/*
 * Holds an array of AuthType entries, each a key-value string pair.
 */
package com.pelladex.rest.model;

public class AuthResources {
    public AuthType[] authTypes;
}
