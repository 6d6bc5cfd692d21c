/*
 * Describes one download share with its node, creator, access settings, notes and counters;
 * createdAt and expireAt are plain strings, not the Date that Expiration uses.
 */
package com.pelladex.rest.model;

public class DownloadShare {
    public Long id;
    public Long nodeId;
    public String nodePath;
    public String createdAt;
    public UserInfo createdBy;
    public String name;
    public String accessKey;
    public Boolean isProtected;
    public String expireAt;
    public Integer maxDownloads;
    public Boolean showCreatorName;
    public Boolean showCreatorUsername;
    public Boolean notifyCreator;
    public Integer cntDownloads;
    public String recipients;
    public String notes;
    public Integer classification;
    public Boolean isEncrypted;
}
