/*
 * Gathers share settings for one node plus optional mail details; every field is boxed, so any
 * option left unset stays null rather than false or zero.
 */
package com.pelladex.rest.model;

public class CreateDownloadShareRequest {
    public Long nodeId;
    public String name;
    public String password;
    public String notes;
    public Expiration expiration;
    public Integer maxDownloads;
    public Boolean showCreatorName;
    public Boolean showCreatorUsername;
    public Boolean notifyCreator;
    public Boolean sendMail;
    public String mailRecipients;
    public String mailSubject;
    public String mailBody;
}
