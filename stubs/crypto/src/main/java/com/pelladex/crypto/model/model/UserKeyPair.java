// Stand-in for the maker's crypto library (com.pelladex.crypto), which cannot be had:
// a user's key pair.
package com.pelladex.crypto.model.model;

public class UserKeyPair {

    private UserPrivateKey userPrivateKey;
    private UserPublicKey userPublicKey;

    public UserPrivateKey getUserPrivateKey() {
        return userPrivateKey;
    }

    public void setUserPrivateKey(UserPrivateKey userPrivateKey) {
        this.userPrivateKey = userPrivateKey;
    }

    public UserPublicKey getUserPublicKey() {
        return userPublicKey;
    }

    public void setUserPublicKey(UserPublicKey userPublicKey) {
        this.userPublicKey = userPublicKey;
    }
}
