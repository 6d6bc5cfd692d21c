/*
 * Names a folder and its parent; parentId is a primitive, so it defaults to 0 instead of null.
 */
package com.pelladex.rest.model;

public class CreateFolderRequest {
    public String name;
    public long parentId;
}
