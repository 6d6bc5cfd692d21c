/*
 * Holds a public key string together with its version string.
 */
package com.pelladex.rest.model;

public class UserPublicKeyContainer {
    public String version;
    public String publicKey;
}
