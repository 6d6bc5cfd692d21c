// Stand-in for the maker's crypto library (com.pelladex.crypto), which cannot be had:
// a user's RSA private key: Base64(salt16 | iv12 | AES-256-GCM(PKCS#8)), sealed by the password.
package com.pelladex.crypto.model.model;

public class UserPrivateKey {

    private String version;
    private String privateKey;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
