// Stand-in for the maker's crypto library (com.pelladex.crypto), which cannot be had:
// a file's AES-256-GCM key: key = Base64 raw key, iv = Base64 12 bytes, tag = Base64 GCM tag of the content.
package com.pelladex.crypto.model.model;

public class PlainFileKey {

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
