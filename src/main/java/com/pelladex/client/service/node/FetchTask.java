/*
 * Serves as the shared base for node sync tasks. It holds the application and the REST service,
 * converts a REST Node into a content provider write, and deletes a node locally. Subclasses
 * implement fetch and build their batches from createNodeOperation.
 */
package com.pelladex.client.service.node;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.BaseColumns;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.FileUtils;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.Node;

public abstract class FetchTask {

    protected PelladexApplication mApplication;

    protected PelladexService mService;

    /**
     * The service is taken from the application once, at construction, and reused for every
     * request of this task.
     */
    public FetchTask(PelladexApplication application) {
        mApplication = application;
        mService = mApplication.getPelladexService();
    }

    public abstract void fetch(long nodeId) throws InterruptedException, NodeFetchException;

    /**
     * Builds an insert or an update for node with every column set from the REST model. Inserts
     * target the table URI and set _ID to node.id; updates target the node's own URI, so the row
     * id stays unchanged.
     */
    protected ContentProviderOperation createNodeOperation(boolean isInsert, Node node, long clientVersion) {
        // Create builder for insert or update operation
        ContentProviderOperation.Builder builder;
        if (isInsert) {
            Uri nodeUri = PelladexProviderContract.Nodes.CONTENT_URI;
            builder = ContentProviderOperation.newInsert(nodeUri)
                    .withValue(BaseColumns._ID, node.id);
        } else {
            Uri nodeUri = PelladexProviderContract.Nodes.buildUri(node.id);
            builder = ContentProviderOperation.newUpdate(nodeUri);
        }

        // Split name from extension
        String[] nameExtension = FileUtils.getNameAndExtension(node.type, node.name);

        // Determine parent node id which is null at root nodes
        long parentNodeId = 0;
        // A null parentId is stored as 0, so such a node gets parent_id 0 rather than NULL;
        // parent_id is the column FetchChildNodesTask queries children by.
        if (node.parentId != null) {
            parentNodeId = node.parentId;
        }

        // Set all node values
        builder.withValue("type", node.type)
                .withValue("name", nameExtension[0])
                .withValue("extension", nameExtension[1])
                .withValue("size", node.size)
                .withValue("client_version", clientVersion)
                .withValue("server_version", node.branchVersion)
                .withValue("count_children", node.cntChildren)
                .withValue("parent_id", parentNodeId)
                .withValue("parent_path", node.parentPath)
                .withValue("hash", node.hash)
                .withValue("created_at", node.createdAt)
                .withValue("created_by", node.createdBy.displayName)
                .withValue("changed_at", node.updatedAt)
                .withValue("changed_by", node.updatedBy.displayName)
                .withValue("classification", node.classification)
                .withValue("notes", node.notes)
                .withValue("count_upload_shares", node.cntUploadShares != null ? node.cntUploadShares.intValue() : 0)
                .withValue("count_download_shares", node.cntDownloadShares != null ? node.cntDownloadShares.intValue() : 0)
                .withValue("is_encrypted", node.isEncrypted.booleanValue() ? 1 : 0)
                .withValue("is_favorite", node.isFavorite.booleanValue() ? 1 : 0)
                .withValue("manage", node.permissions.manage)
                .withValue("read_node", node.permissions.read)
                .withValue("create_node", node.permissions.create)
                .withValue("change_node", node.permissions.change)
                .withValue("delete_node", node.permissions.delete)
                .withValue("manage_dl_share", node.permissions.manageDownloadShare)
                .withValue("manage_ul_share", node.permissions.manageUploadShare)
                .withValue("read_recycle_bin", node.permissions.readRecycleBin)
                .withValue("restore_recycle_bin", node.permissions.restoreRecycleBin)
                .withValue("delete_recycle_bin", node.permissions.deleteRecycleBin);

        // The built operation carries the values set above: share counts default to 0 when null,
        // the encrypted and favorite flags are stored as 1 or 0, and created_by and changed_by
        // hold only the users' display names.
        return builder.build();
    }

    /**
     * Deletes the node's row by its URI. The root id is skipped so the local root entry survives a
     * 404 on it.
     */
    protected void deleteNode(long nodeId) throws NodeFetchException {
        // Do not delete root node
        if (nodeId != PelladexConstants.NodeIds.ROOT) {
            // Delete node from local database
            Uri uri = PelladexProviderContract.Nodes.buildUri(nodeId);
            mApplication.getContentResolver().delete(uri, null, null);
        }
    }
}
