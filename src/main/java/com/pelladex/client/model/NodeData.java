/*
 * Plain holder of one node's values; each setter overwrites one field, and nothing is checked.
 */
package com.pelladex.client.model;

/**
 * Mutable bean of a locally stored node, as read from the nodes table.
 */
public class NodeData {

    private long mId;
    private long mVersion;
    private String mType;
    private String mName;
    private String mExtension;
    private long mSize;
    /**
     * Id of the parent node, kept apart from mParentPath, which this class never compares with it.
     */
    private long mParentId;
    private String mParentPath;

    /**
     * Only the id has a getter, so the id is the only stored value that can be read back through
     * this class.
     */
    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setVersion(long version) {
        mVersion = version;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public void setParentPath(String parentPath) {
        mParentPath = parentPath;
    }
}
