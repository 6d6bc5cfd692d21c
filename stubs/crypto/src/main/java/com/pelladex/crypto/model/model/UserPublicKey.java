// Stand-in for the maker's crypto library (com.pelladex.crypto), which cannot be had:
// a user's RSA public key: Base64 X.509 DER.
package com.pelladex.crypto.model.model;

public class UserPublicKey {

    private String version;
    private String publicKey;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
