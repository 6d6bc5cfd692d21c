/*
 * Mirrors server nodes into the local node table of the content provider. Subclasses implement
 * sync and call syncNode or syncChildNodes, which query the REST service and then insert, update
 * or delete local rows in one batch. Child listings are fetched page by page and limited to
 * folders and files, and local children missing from the server listing are deleted. A 404 means
 * the node is gone, so its local row is removed unless it is the root; other HTTP errors, I/O
 * failures and batch failures become a NodeSyncException carrying a response code.
 */
package com.pelladex.client.service.node;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.model.NodeData;
import com.pelladex.client.model.RoomData;
import com.pelladex.client.util.FileUtils;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.StringUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.NodeList;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

@SuppressLint("DefaultLocale")
public abstract class SyncTask {

    /**
     * Used both for log entries and as the tag passed to HttpUtils for request logging and
     * escaping.
     */
    protected static final String LOG_TAG = SyncTask.class.getSimpleName();
    /**
     * Maximum children requested per page; a folder reporting 600 children takes three requests at
     * offsets 0, 250 and 500.
     */
    protected static final int NODES_PAGE_SIZE = 250;

    protected PelladexApplication mApplication;
    protected PelladexService mService;

    /**
     * Captured in the constructor; getChildNodes checks this thread's interrupt flag, so an
     * instance should be created on the thread that runs the sync.
     */
    protected Thread mThread;

    public SyncTask(PelladexApplication application) {
        mApplication = application;
        mService     = mApplication.getPelladexService();

        mThread = Thread.currentThread();
    }

    /**
     * Entry point for subclasses; InterruptedException signals a cancelled sync and
     * NodeSyncException a server or database failure.
     */
    public abstract void sync(RoomData room, long nodeId) throws InterruptedException, NodeSyncException;

    /**
     * Returns the fetched node after writing it locally, or null after deleting the local row when
     * the server answered 404.
     */
    protected Node syncNode(long nodeId) throws InterruptedException, NodeSyncException {
        Node node = getNode(nodeId);

        if (node != null) {
            updateNode(node);
        }
        else {
            deleteNode(nodeId);
        }

        return node;
    }

    /**
     * Returns the full child list after replacing the local children, or null when no page carried
     * an items array (for example a 404 on the first page), in which case the parent's local row
     * is deleted instead.
     */
    protected List<Node> syncChildNodes(long nodeId) throws InterruptedException, NodeSyncException {
        List<Node> nodes = getChildNodes(nodeId);

        if (nodes != null) {
            updateNodes(nodeId, nodes);
        }
        else {
            deleteNode(nodeId);
        }

        return nodes;
    }

    /**
     * Performs a single GET; a successful body is returned as is, a 404 yields null and any other
     * status throws.
     */
    private Node getNode(long nodeId) throws InterruptedException, NodeSyncException {
        Node node;

        String authToken = mApplication.getAuthToken();

        Call<Node> call = mService.getNode(authToken, nodeId);

        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at node sync of node '%d'!", nodeId));

            throw new NodeSyncException("Server communication error!", nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (response.isSuccessful()) {
            node = response.body();
        }
        else {
            // Only 404 means "node no longer exists"; any other failure status aborts the sync
            // with the code parsed from the error body.
            if (response.code() != HttpStatus.NOT_FOUND.value()) {
                PelladexResponseCode errorCode = PelladexErrorParser.parseNodesQueryError(response);

                Log.e(LOG_TAG, String.format("Node sync of node '%d' failed with '%d'!", nodeId,
                        errorCode.getNumber()));

                throw new NodeSyncException(String.format("API error '%d'!", response.code()),
                        nodeId, errorCode);
            }
            else {
                node = null;
            }
        }

        return node;
    }

    /**
     * Keeps requesting pages while the last response reports a range total above the number of
     * items collected. Example with total 600: offsets go 0 → 250 → 500 → 600, and the loop stops.
     * A response without range stops after its page.
     */
    private List<Node> getChildNodes(long nodeId) throws InterruptedException, NodeSyncException {
        List<Node> nodes = null;

        int offset = 0;

        NodeList nodeList;
        do {
            nodeList = fetchChildNodes(nodeId, offset, NODES_PAGE_SIZE);

            // Checked after each request so a cancelled sync stops between pages; the page just
            // fetched is discarded.
            if (mThread.isInterrupted()) {
                throw new InterruptedException();
            }

            // nodes stays null until some page has an items array, which keeps "not found" (null)
            // apart from "no children" (empty list); an empty list makes updateNodes delete all
            // local folder and file children.
            if ((nodeList != null) && (nodeList.items != null)) {
                if (nodes == null) {
                    nodes = new ArrayList<>();
                }

                Collections.addAll(nodes, nodeList.items);

                offset += nodeList.items.length;
            }
        }
        while ((nodeList != null) && (nodeList.range != null) && (offset < nodeList.range.total));

        return nodes;
    }

    /**
     * Fetches one page of children; a 404 returns null, which ends the paging loop in
     * getChildNodes.
     */
    private NodeList fetchChildNodes(long nodeId, int offset, int limit) throws InterruptedException, NodeSyncException {
        NodeList nodeList;

        String authToken = mApplication.getAuthToken();

        // Limits the listing to folders and files, matching the type filter used by
        // getCurrentChildNodes for the local comparison.
        String filter = "type:eq:folder:file";
        filter = HttpUtils.escapeQueryValue(LOG_TAG, filter);

        Call<NodeList> call = mService.getNodes(authToken, nodeId, 0, filter, offset, limit);

        Response<NodeList> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        }
        catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at sync of node '%d'!", nodeId));

            throw new NodeSyncException("Server communication error!", nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        if (response.isSuccessful()) {
            nodeList = response.body();
        }
        else {
            if (response.code() != HttpStatus.NOT_FOUND.value()) {
                PelladexResponseCode errorCode = PelladexErrorParser.parseNodesQueryError(response);

                Log.e(LOG_TAG, String.format("Sync of node '%d' failed with '%d'!", nodeId,
                        errorCode.getNumber()));

                throw new NodeSyncException(String.format("API error '%d'!", response.code()),
                        nodeId, errorCode);
            }
            else {
                nodeList = null;
            }
        }

        return nodeList;
    }

    /**
     * Writes a single node as a one-operation batch: an insert when no local row has its id,
     * otherwise an update.
     */
    private void updateNode(Node node) throws NodeSyncException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Get current node
        NodeData currentNode = getCurrentNode(node.id);

        // Determine client modification timestamp
        long clientModifiedAt = System.currentTimeMillis();

        // Determine insert or update
        boolean isNew = (currentNode == null);

        // Create node operation
        ContentProviderOperation nodeOperation = createNodeOperation(isNew, node, clientModifiedAt);

        // Add node to batch operation
        operations.add(nodeOperation);

        // Any provider failure during the batch is logged and rethrown as NodeSyncException with
        // DATABASE_UNKNOWN_ERROR for this node.
        try {
            // Apply batch operation
            mApplication
                    .getContentResolver()
                    .applyBatch("de.ima.sharev4.data", operations);
        } catch (ProviderException | OperationApplicationException | RemoteException exception) {
            Log.e(LOG_TAG, String.format("Database update failed at sync of node '%d'!", node.id),
                    exception);

            throw new NodeSyncException("Database error!", node.id, PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * Builds one batch that upserts every server child and deletes every local folder or file
     * child of parentNodeId absent from the server list. Example: local ids {1, 2}, server ids {2,
     * 3} give update 2, insert 3, delete 1. Lookups are linear scans, so the work grows with the
     * product of both list sizes.
     */
    private void updateNodes(long parentNodeId, List<Node> nodes) throws NodeSyncException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Get current child nodes
        List<NodeData> currentNodes = getCurrentChildNodes(parentNodeId);

        // Determine client modification timestamp
        long clientModifiedAt = System.currentTimeMillis();

        // Create operation for each node
        for (Node node : nodes) {
            // Determine insert or update
            boolean isNew = (findNodeData(currentNodes, node.id) == null);

            // Create node operation
            ContentProviderOperation nodeOperation = createNodeOperation(isNew, node, clientModifiedAt);

            // Add node operation to batch operation
            operations.add(nodeOperation);
        }

        // Create operation for each current node without online twin
        for (NodeData currentNode : currentNodes) {
            // Matched by id only; a local child whose id is still present on the server is kept
            // even if other fields differ, since it was already updated above.
            Node twinNode = findNode(nodes, currentNode.getId());

            // Delete node without online twin
            if (twinNode == null) {
                ContentProviderOperation deleteOperation = ContentProviderOperation
                        .newDelete(PelladexProviderContract.Nodes.buildUri(currentNode.getId()))
                        .build();

                operations.add(deleteOperation);
            }
        }

        // All upserts and deletes go in one applyBatch call; a failure is reported against the
        // parent id.
        try {
            // Apply batch operation
            mApplication
                    .getContentResolver()
                    .applyBatch("de.ima.sharev4.data", operations);
        }
        catch (ProviderException | OperationApplicationException | RemoteException exception) {
            Log.e(LOG_TAG, String.format("Database update failed at sync of node '%d'!",
                    parentNodeId), exception);

            throw new NodeSyncException("Database error!", parentNodeId, PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * Returns null when the cursor is null or has no row for this id; only the presence of a
     * result is used by updateNode.
     */
    private NodeData getCurrentNode(long nodeId) {
        NodeData nodeData = null;

        // Get current node
        Cursor nodeCursor = mApplication
                .getContentResolver()
                .query(PelladexProviderContract.Nodes.buildUri(nodeId),
                        PelladexProviderContract.Nodes.PROJECTION_BASIC,
                        null,
                        null,
                        null);

        // Map data into node data
        if ((nodeCursor != null) && (nodeCursor.moveToNext())) {
            nodeData = new NodeData();

            // Column indices assume the order of PROJECTION_BASIC (0–4, then 7 and 8); changing
            // that projection requires changing these indices here and in getCurrentChildNodes.
            nodeData.setId(nodeCursor.getLong(0));
            nodeData.setType(nodeCursor.getString(1));
            nodeData.setName(nodeCursor.getString(2));
            nodeData.setExtension(nodeCursor.getString(3));
            nodeData.setSize(nodeCursor.getLong(4));
            nodeData.setParentId(nodeCursor.getLong(7));
            nodeData.setParentPath(nodeCursor.getString(8));
        }

        // Close cursor
        if (nodeCursor != null) {
            nodeCursor.close();
        }

        return nodeData;
    }

    /**
     * Returns an empty list, never null, when the query returns no cursor or no rows. The type
     * condition restricts the comparison to folders and files, so other node types under the
     * parent are neither updated nor deleted by updateNodes.
     */
    private List<NodeData> getCurrentChildNodes(long parentNodeId) {
        // Get current child nodes
        Cursor nodeCursor = mApplication
                .getContentResolver()
                .query(PelladexProviderContract.Nodes.CONTENT_URI,
                        PelladexProviderContract.Nodes.PROJECTION_BASIC,
                        "parent_id = ? AND type IN ('folder','file')",
                        new String[] { Long.toString(parentNodeId) },
                        null);

        List<NodeData> nodeDatas = new ArrayList<>();

        // Map data into node datas and add to list
        while ((nodeCursor != null) && (nodeCursor.moveToNext())) {
            NodeData nodeData = new NodeData();

            nodeData.setId(nodeCursor.getLong(0));
            nodeData.setType(nodeCursor.getString(1));
            nodeData.setName(nodeCursor.getString(2));
            nodeData.setExtension(nodeCursor.getString(3));
            nodeData.setSize(nodeCursor.getLong(4));
            nodeData.setParentId(nodeCursor.getLong(7));
            nodeData.setParentPath(nodeCursor.getString(8));

            nodeDatas.add(nodeData);
        }

        // Close cursor
        if (nodeCursor != null) {
            nodeCursor.close();
        }

        return nodeDatas;
    }

    /**
     * Returns the first node with the given id, or null; linear in the list size.
     */
    private Node findNode(List<Node> nodes, long id) {
        Node node = null;

        for (Node n : nodes) {
            if (n.id == id) {
                node = n;
                break;
            }
        }

        return node;
    }

    /**
     * Same linear first-match search over local rows, used to choose insert versus update.
     */
    private NodeData findNodeData(List<NodeData> nodeDatas, long id) {
        NodeData nodeData = null;

        for (NodeData nd : nodeDatas) {
            if (nd.getId() == id) {
                nodeData = nd;
                break;
            }
        }

        return nodeData;
    }

    /**
     * Sorts in place by the count StringUtils.count returns for '/' in parentPath, ascending.
     * Collections.sort is stable, so nodes with equal counts keep their input order.
     */
    protected void sortNodesByLevel(List<Node> nodes) {
        // Order nodes by their level
        Collections.sort(nodes, new Comparator<Node>() {

            @Override
            public int compare(Node n1, Node n2) {
                int n1c = StringUtils.count(n1.parentPath, '/');
                int n2c = StringUtils.count(n2.parentPath, '/');

                // Explicit three-way result so equal depths compare as 0 and keep their relative
                // order.
                return (n1c == n2c) ? 0 : ((n1c < n2c) ? -1 : 1);
            }

        });
    }

    /**
     * Inserts set _ID to the server id, so local row ids equal server ids; this is what lets
     * buildUri(node.id) and the id lookups in this class find the row later. Updates address the
     * row by that id URI, and both kinds carry the same full column set.
     */
    private ContentProviderOperation createNodeOperation(boolean isNewNode, Node node,
                                                         long clientModifiedAt) {
        ContentProviderOperation.Builder nodeOperation;

        // Insert or update operation
        if (isNewNode) {
            nodeOperation = ContentProviderOperation
                    .newInsert(PelladexProviderContract.Nodes.CONTENT_URI)
                    .withValue(BaseColumns._ID, node.id);
        }
        else {
            nodeOperation = ContentProviderOperation.
                    newUpdate(PelladexProviderContract.Nodes.buildUri(node.id));
        }

        // Separate name and extension
        String[] nameAndExtension = FileUtils.getNameAndExtension(node.type, node.name);

        // Get parent id
        long parentId = (node.parentId != null) ? node.parentId : 0;

        // Set values
        nodeOperation.withValue("type", node.type);
        // The stored name and extension are the two parts FileUtils.getNameAndExtension returns
        // for the node's type and name.
        nodeOperation.withValue("name", nameAndExtension[0]);
        nodeOperation.withValue("extension", nameAndExtension[1]);
        nodeOperation.withValue("size", node.size);

        // Every node in one batch gets the same local timestamp, taken once before the operations
        // are built; server_version holds the server's branch version.
        nodeOperation.withValue("client_version", clientModifiedAt);
        nodeOperation.withValue("server_version", node.branchVersion);
        nodeOperation.withValue("count_children", node.cntChildren);

        // A null parentId from the server is stored as 0.
        nodeOperation.withValue("parent_id", parentId);
        nodeOperation.withValue("parent_path", node.parentPath);

        nodeOperation.withValue("hash", node.hash);

        nodeOperation.withValue("created_at", node.createdAt);
        // createdBy, updatedBy and permissions are dereferenced without checks, so every node
        // passed in must have them set.
        nodeOperation.withValue("created_by", node.createdBy.displayName);

        nodeOperation.withValue("changed_at", node.updatedAt);
        nodeOperation.withValue("changed_by", node.updatedBy.displayName);

        nodeOperation.withValue("classification", node.classification);
        nodeOperation.withValue("notes", node.notes);

        // Missing share counts are stored as 0.
        int countUploadShares = (node.cntUploadShares != null) ? node.cntUploadShares : 0;
        int countDownloadShares = (node.cntDownloadShares != null) ? node.cntDownloadShares : 0;
        nodeOperation.withValue("count_upload_shares", countUploadShares);
        nodeOperation.withValue("count_download_shares", countDownloadShares);

        // Booleans are stored as 1 or 0.
        nodeOperation.withValue("is_encrypted", node.isEncrypted ? 1 : 0);
        nodeOperation.withValue("is_favorite", node.isFavorite ? 1 : 0);

        nodeOperation.withValue("manage", node.permissions.manage);

        nodeOperation.withValue("read_node", node.permissions.read);
        nodeOperation.withValue("create_node", node.permissions.create);
        nodeOperation.withValue("change_node", node.permissions.change);
        nodeOperation.withValue("delete_node", node.permissions.delete);

        nodeOperation.withValue("manage_dl_share", node.permissions.manageDownloadShare);
        nodeOperation.withValue("manage_ul_share", node.permissions.manageUploadShare);

        nodeOperation.withValue("read_recycle_bin", node.permissions.readRecycleBin);
        nodeOperation.withValue("restore_recycle_bin", node.permissions.restoreRecycleBin);
        nodeOperation.withValue("delete_recycle_bin", node.permissions.deleteRecycleBin);

        return nodeOperation.build();
    }

    /**
     * The root row is never deleted locally, even when the server reports it missing.
     */
    private void deleteNode(long nodeId) throws NodeSyncException {
        if (nodeId != PelladexConstants.NodeIds.ROOT) {
            mApplication.getContentResolver().delete(PelladexProviderContract.Nodes.buildUri(nodeId), null, null);
        }
    }

}
