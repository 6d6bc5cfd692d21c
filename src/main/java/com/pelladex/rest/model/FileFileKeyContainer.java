/*
 * Pairs a file id with one FileKeyContainer.
 */
package com.pelladex.rest.model;

public class FileFileKeyContainer {
    public Long id;
    public FileKeyContainer fileKeyContainer;
}
