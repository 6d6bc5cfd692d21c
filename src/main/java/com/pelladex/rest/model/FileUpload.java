/*
 * Holds an upload id and a token string together in one object.
 */
package com.pelladex.rest.model;

public class FileUpload {
    public String uploadId;
    public String token;
}
