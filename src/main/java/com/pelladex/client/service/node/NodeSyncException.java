/*
 * Checked exception that carries, with its message, the node id a sync step failed on and the
 * response code describing the failure.
 */
package com.pelladex.client.service.node;

import com.pelladex.rest.PelladexResponseCode;

public class NodeSyncException extends Exception {

    private final long mNodeId;

    private final PelladexResponseCode mCode;

    public NodeSyncException(String msg, long nodeId, PelladexResponseCode code) {
        super(msg);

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
