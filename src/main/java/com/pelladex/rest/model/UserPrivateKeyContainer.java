/*
 * Holds a private key string together with its version string.
 */
package com.pelladex.rest.model;

public class UserPrivateKeyContainer {
    public String version;
    public String privateKey;
}
