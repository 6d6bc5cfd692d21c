/*
 * Holds one node as Gson reads it from JSON. Every field is boxed or a reference, so a key the
 * server leaves out stays null instead of turning into 0 or false. One class covers all node
 * kinds; type tells them apart.
 */
package com.pelladex.rest.model;

/**
 * A room, folder or file (type "room", "folder" or "file"). parentId is null at the top level;
 * parentPath ends with "/". Dates are ISO 8601 strings.
 */
public class Node {
    public Long id;
    public String type;
    public String name;
    public Long size;
    public Long branchVersion;
    public Integer cntChildren;
    public Long parentId;
    public String parentPath;
    public String hash;
    public String createdAt;
    public UserInfo createdBy;
    public String updatedAt;
    public UserInfo updatedBy;
    public Integer classification;
    public String notes;
    public Integer cntUploadShares;
    public Integer cntDownloadShares;
    public Boolean isEncrypted;
    public Boolean isFavorite;
    public NodePermissions permissions;
}
