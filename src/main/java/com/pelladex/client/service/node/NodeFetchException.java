/*
 * Checked exception for a failed sync, carrying the id of the node whose sync failed and the
 * response code that the service puts into its failure broadcast.
 */
package com.pelladex.client.service.node;

import com.pelladex.rest.PelladexResponseCode;

public class NodeFetchException extends Exception {

    private final long mNodeId;

    private final PelladexResponseCode mCode;

    public NodeFetchException(String message, long nodeId, PelladexResponseCode code) {
        super(message);
        mNodeId = nodeId;
        mCode = code;
    }

    public long getNodeId() {
        return mNodeId;
    }

    public PelladexResponseCode getCode() {
        return mCode;
    }

}
