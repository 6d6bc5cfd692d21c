/*
 * Holds ten Boolean permission flags, from read through upload share management; each is boxed, so
 * an absent flag is null, not false.
 */
package com.pelladex.rest.model;

public class NodePermissions {
    public Boolean read;
    public Boolean create;
    public Boolean change;
    public Boolean delete;
    public Boolean manage;
    public Boolean readRecycleBin;
    public Boolean restoreRecycleBin;
    public Boolean deleteRecycleBin;
    public Boolean manageDownloadShare;
    public Boolean manageUploadShare;
}
