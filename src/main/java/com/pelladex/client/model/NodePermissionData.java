/*
 * Holds the permissions granted on one node, identified by mId, as ten independent boolean flags,
 * each with a getter and a setter. Nothing links the flags: setting mManage turns on no other
 * flag, and no setter checks or rejects a combination. A new instance starts with id 0 and every
 * flag false, so a caller that fills only some setters leaves the rest denied.
 */
package com.pelladex.client.model;

public class NodePermissionData {

    /**
     * Node id. It stays 0 until setId is called, so 0 also marks an instance that was never
     * filled.
     */
    private long mId;

    /**
     * Permission flags, each false by default. The same ten flags appear on RoomData, and nothing
     * shared keeps the two lists in step.
     */
    private boolean mManage;
    private boolean mReadNode;
    private boolean mCreateNode;
    private boolean mChangeNode;
    private boolean mDeleteNode;
    private boolean mManageDlShare;
    private boolean mManageUlShare;
    private boolean mReadRecycleBin;
    private boolean mRestoreRecycleBin;
    private boolean mDeleteRecycleBin;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public boolean isManage() {
        return mManage;
    }

    public void setManage(boolean manage) {
        mManage = manage;
    }

    public boolean isReadNode() {
        return mReadNode;
    }

    public void setReadNode(boolean readNode) {
        mReadNode = readNode;
    }

    public boolean isCreateNode() {
        return mCreateNode;
    }

    public void setCreateNode(boolean createNode) {
        mCreateNode = createNode;
    }

    public boolean isChangeNode() {
        return mChangeNode;
    }

    public void setChangeNode(boolean changeNode) {
        mChangeNode = changeNode;
    }

    public boolean isDeleteNode() {
        return mDeleteNode;
    }

    public void setDeleteNode(boolean deleteNode) {
        mDeleteNode = deleteNode;
    }

    public boolean isManageDlShare() {
        return mManageDlShare;
    }

    public void setManageDlShare(boolean manageDlShare) {
        mManageDlShare = manageDlShare;
    }

    public boolean isManageUlShare() {
        return mManageUlShare;
    }

    public void setManageUlShare(boolean manageUlShare) {
        mManageUlShare = manageUlShare;
    }

    public boolean isReadRecycleBin() {
        return mReadRecycleBin;
    }

    public void setReadRecycleBin(boolean readRecycleBin) {
        mReadRecycleBin = readRecycleBin;
    }

    public boolean isRestoreRecycleBin() {
        return mRestoreRecycleBin;
    }

    public void setRestoreRecycleBin(boolean restoreRecycleBin) {
        mRestoreRecycleBin = restoreRecycleBin;
    }

    public boolean isDeleteRecycleBin() {
        return mDeleteRecycleBin;
    }

    public void setDeleteRecycleBin(boolean deleteRecycleBin) {
        mDeleteRecycleBin = deleteRecycleBin;
    }
}
