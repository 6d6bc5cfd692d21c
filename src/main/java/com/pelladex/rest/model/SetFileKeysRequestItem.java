/*
 * Pairs a user id and a file id with one FileKeyContainer.
 */
package com.pelladex.rest.model;

public class SetFileKeysRequestItem {
    public Long userId;
    public Long fileId;
    public FileKeyContainer fileKey;
}
