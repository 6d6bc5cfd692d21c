/*
 * Groups user public key entries and file key entries in two arrays.
 */
package com.pelladex.rest.model;

public class MissingFileKeys {
    public UserUserPublicKeyContainer[] users;
    public FileFileKeyContainer[] files;
}
