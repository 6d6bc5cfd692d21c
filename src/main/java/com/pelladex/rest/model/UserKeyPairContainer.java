/*
 * Bundles one public key container and one private key container.
 */
package com.pelladex.rest.model;

public class UserKeyPairContainer {
    public UserPublicKeyContainer publicKeyContainer;
    public UserPrivateKeyContainer privateKeyContainer;
}
