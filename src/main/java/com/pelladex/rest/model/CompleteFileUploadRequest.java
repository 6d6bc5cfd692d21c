/*
 * Bundles a file key, a per-user key list, a resolution strategy and a file name.
 */
package com.pelladex.rest.model;

public class CompleteFileUploadRequest {
    public FileKeyContainer fileKey;
    public FileKeyContainerList userFileKeyList;
    public String resolutionStrategy;
    public String fileName;
}
