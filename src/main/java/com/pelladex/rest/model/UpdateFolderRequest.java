/*
 * Carries a single name string for a folder update request.
 */
package com.pelladex.rest.model;

public class UpdateFolderRequest {
    public String name;
}
