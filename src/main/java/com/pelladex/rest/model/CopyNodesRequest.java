/*
 * Lists the node ids to copy, plus a resolution strategy string.
 */
package com.pelladex.rest.model;

public class CopyNodesRequest {
    public Long[] nodeIds;
    public String resolutionStrategy;
}
