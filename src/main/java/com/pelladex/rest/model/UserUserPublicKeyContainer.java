/*
 * Pairs a Long id with one UserPublicKeyContainer.
 */
package com.pelladex.rest.model;

public class UserUserPublicKeyContainer {
    public Long id;
    public UserPublicKeyContainer publicKeyContainer;
}
