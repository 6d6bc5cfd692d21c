/*
 * Holds the version, key, iv and tag strings of a file key.
 */
package com.pelladex.rest.model;

public class FileKeyContainer {
    public String version;
    public String key;
    public String iv;
    public String tag;
}
