/*
 * Pairs a key string with a value string, both null until assigned.
 */
package com.pelladex.rest.model;

public class AuthType {
    public String key;
    public String value;
}
