/*
 * Syncs the children of one parent node from the server into the local content provider.
 * fetchWithResult pages through the remote child list with getNodes. It then either reconciles the
 * local child rows in one batch via updateNodes or, when the server reports the parent as not
 * found, removes the parent locally through the inherited deleteNode. Network and API failures
 * surface as NodeFetchException carrying the parent id and a response code.
 */
package com.pelladex.client.service.node;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.NodeList;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Lint's DefaultLocale warning is silenced for the String.format log and error messages, which
 * format only node ids and numeric codes.
 */
@SuppressLint("DefaultLocale")
public class FetchChildNodesTask extends FetchTask {

    private static final String LOG_TAG = FetchChildNodesTask.class.getSimpleName();

    /**
     * Maximum number of children requested per page; a parent with 600 children takes three
     * requests, at offsets 0, 250 and 500.
     */
    private static final int NODES_PAGE_SIZE = 250;

    public FetchChildNodesTask(PelladexApplication application) {
        super(application);
    }

    @Override
    public void fetch(long nodeId) throws InterruptedException, NodeFetchException {
        fetchWithResult(nodeId);
    }

    /**
     * Returns the full child list, or null when the first page came back 404, in which case the
     * parent row is deleted unless it is the root. An empty list still goes through updateNodes
     * and so deletes every local child of the parent.
     */
    public List<Node> fetchWithResult(long nodeId) throws InterruptedException, NodeFetchException {
        // Fetch nodes
        List<Node> nodes = getNodes(nodeId);
        if (nodes != null) {
            // Update local database
            updateNodes(nodeId, nodes);
        } else {
            deleteNode(nodeId);
        }

        return nodes;
    }

    /**
     * Accumulates pages until the offset reaches range.total as reported by the latest page. nodes
     * stays null until a page arrives, so null means the very first request was a 404; a 404 on a
     * later page ends the loop and returns the pages collected so far.
     */
    private List<Node> getNodes(long nodeId) throws InterruptedException, NodeFetchException {
        int currentOffset = 0;
        NodeList nodeList = null;

        List<Node> nodes = null;

        do {
            nodeList = getNodes(nodeId, currentOffset, NODES_PAGE_SIZE);
            if (nodeList != null) {
                if (nodes == null) {
                    nodes = new ArrayList<>();
                }
                Collections.addAll(nodes, nodeList.items);
                // The offset advances by the items actually returned, not by the page size, so a
                // short page is followed by a request that starts right after it.
                currentOffset += nodeList.items.length;
            }

            // Continue until all nodes have been retrieved
        } while (nodeList != null && currentOffset < nodeList.range.total);

        return nodes;
    }

    /**
     * Fetches one page of children. Returns null only for HTTP 404; other unsuccessful responses
     * are parsed into a response code and thrown, and an IOException becomes
     * NETWORK_COMMUNICATION_ERROR.
     */
    private NodeList getNodes(long nodeId, int offset, int limit) throws InterruptedException, NodeFetchException {
        // Get current auth token
        String authToken = mApplication.getAuthToken();

        // Create request
        Call<NodeList> call = mService.getNodes(authToken, nodeId, 0, null, offset, limit);
        Response<NodeList> nodesResponse;

        // Execute request sync
        try {
            nodesResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at node sync of node '%d'!", nodeId));
            throw new NodeFetchException("Server communication error!", nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        // Parse result
        NodeList nodeList;
        if (!nodesResponse.isSuccessful()) {
            // If the directory id does not exists anymore
            if (nodesResponse.code() == HttpStatus.NOT_FOUND.value()) {
                nodeList = null;
            } else {
                PelladexResponseCode code = PelladexErrorParser.parseNodesQueryError(nodesResponse);
                Log.e(LOG_TAG, String.format("Node sync of node '%d' failed with '%d'!", nodeId, code.getNumber()));
                throw new NodeFetchException(String.format("API error '%d'!", nodesResponse.code()), nodeId, code);
            }
        } else {
            nodeList = nodesResponse.body();
        }

        return nodeList;
    }

    /**
     * Reconciles the local children of nodeId against the remote list in a single batch. A local
     * row gets a delete operation when it is absent remotely, or present but neither a room nor
     * readable. Every remote room or readable node gets an insert if its id was not among the
     * local children, otherwise an update.
     */
    private void updateNodes(long nodeId, List<Node> nodes) throws NodeFetchException {
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Query child nodes from local database
        Cursor cursor = mApplication.getContentResolver().query(PelladexProviderContract.Nodes.CONTENT_URI,
                PelladexProviderContract.Nodes.PROJECTION_BASIC,
                "parent_id=?", new String[] { Long.toString(nodeId) }, null);

        // Parse query result into node data list
        ArrayList<Long> currentNodeIds = new ArrayList<>();
        // Column 0 of the basic projection holds the node id.
        while (cursor != null && cursor.moveToNext()) {
            currentNodeIds.add(cursor.getLong(0));
        }

        // Close cursor
        if (cursor != null) {
            cursor.close();
        }

        // Determine nodes which were removed or are no longer readable
        for (Long currentNodeId : currentNodeIds) {
            boolean isIgnored = false;

            // Check if node is room or read node
            for (Node node : nodes) {
                // Remote entry found for this local child; its type and read permission decide
                // whether the local row is kept.
                if (ObjectUtils.equals(node.id, currentNodeId)) {
                    if (ObjectUtils.equals(node.type, "room") || node.permissions.read) {
                        isIgnored = true;
                    }
                    // The search stops at the first id match, so only that remote entry is
                    // considered.
                    break;
                }
            }

            // Delete node if it is gone or not room or read node anymore
            if (!isIgnored) {
                Uri uri = PelladexProviderContract.Nodes.buildUri(currentNodeId);
                operations.add(ContentProviderOperation.newDelete(uri).build());
            }
        }

        // One timestamp is shared by every operation in this batch and stored as client_version on
        // each written row.
        long clientVersion = System.currentTimeMillis();

        // Create operations for each updated node
        for (Node node : nodes) {
            // Skip nodes which are neither room nor read node (deleted above)
            if (!ObjectUtils.equals(node.type, "room") && !node.permissions.read) {
                continue;
            }

            // Add insert operation for each new node id
            boolean isInsert = !currentNodeIds.contains(node.id);
            operations.add(createNodeOperation(isInsert, node, clientVersion));
        }

        // Apply operations
        try {
            // applyBatch submits all deletes, inserts and updates in one call; any of the caught
            // failures is reported as DATABASE_UNKNOWN_ERROR.
            mApplication.getContentResolver().applyBatch("de.ima.sharev4.data", operations);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!", nodeId), e);
            throw new NodeFetchException("Database error!", nodeId, PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

}
