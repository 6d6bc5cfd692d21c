/*
 * Describes one room as a mutable bean: its id and name, two version counters, its parent by id
 * and by path, and the same ten permission flags that NodePermissionData carries. Each field has a
 * plain getter and setter with no validation, so a value read back is exactly what was last set. A
 * fresh instance has its numeric fields at 0, its strings null and every flag false.
 */
package com.pelladex.client.model;

public class RoomData {

    private long mId;

    private String mName;

    /**
     * Client-side and server-side versions are kept as separate longs. The class never compares
     * them or copies one into the other.
     */
    private long mClientVersion;

    private long mServerVersion;

    /**
     * The parent is recorded twice, as an id and as a path string. Setting one does not update the
     * other, so callers must keep the pair consistent.
     */
    private long mParentId;

    private String mParentPath;

    /**
     * Permission flags, all false until set. setManage does not imply any of the others, so each
     * one has to be set on its own.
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

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getClientVersion() {
        return mClientVersion;
    }

    public void setClientVersion(long clientVersion) {
        mClientVersion = clientVersion;
    }

    public long getServerVersion() {
        return mServerVersion;
    }

    public void setServerVersion(long serverVersion) {
        mServerVersion = serverVersion;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public String getParentPath() {
        return mParentPath;
    }

    public void setParentPath(String parentPath) {
        mParentPath = parentPath;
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
