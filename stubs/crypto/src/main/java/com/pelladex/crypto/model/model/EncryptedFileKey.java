// Stand-in for the maker's crypto library (com.pelladex.crypto), which cannot be had:
// a file key wrapped for one user: key = Base64 RSA-OAEP(raw AES key); iv, tag and version as in the plain key.
package com.pelladex.crypto.model.model;

public class EncryptedFileKey {

    private String key;
    private String iv;
    private String tag;
    private String version;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIv() {
        return iv;
    }

    public void setIv(String iv) {
        this.iv = iv;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
