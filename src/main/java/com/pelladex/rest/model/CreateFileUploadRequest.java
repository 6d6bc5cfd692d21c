/*
 * Describes a file to upload: parent, name, size, expiration, notes and classification.
 */
package com.pelladex.rest.model;

public class CreateFileUploadRequest {
    public Long parentId;
    public String name;
    public Long size;
    public Expiration expiration;
    public String notes;
    public Integer classification;
}
