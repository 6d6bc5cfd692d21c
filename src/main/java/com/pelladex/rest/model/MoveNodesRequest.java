/*
 * Lists the node ids to move, plus a resolution strategy string; same shape as CopyNodesRequest.
 */
package com.pelladex.rest.model;

public class MoveNodesRequest {
    public Long[] nodeIds;
    public String resolutionStrategy;
}
