/*
 * Pairs one user id with one FileKeyContainer.
 */
package com.pelladex.rest.model;

public class UserFileKeyContainer {
    public Long userId;
    public FileKeyContainer fileKey;
}
