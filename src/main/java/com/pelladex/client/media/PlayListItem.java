/*
 * Immutable pair of a node id and a display name. The activity lists the names and matches the ids
 * against the service's current node.
 */
package com.pelladex.client.media;

/**
 * An audio file of the folder PlayerService plays.
 */
public class PlayListItem {

    private final long mNodeId;
    private final String mName;

    public PlayListItem(long nodeId, String name) {
        mNodeId = nodeId;
        mName = name;
    }

    public long getNodeId() {
        return mNodeId;
    }

    public String getName() {
        return mName;
    }
}
