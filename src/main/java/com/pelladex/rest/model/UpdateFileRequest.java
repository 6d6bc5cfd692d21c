/*
 * Carries a file's new name, expiration, notes and classification for an update.
 */
package com.pelladex.rest.model;

public class UpdateFileRequest {
    public String name;
    public Expiration expiration;
    public String notes;
    public Integer classification;
}
