/*
 * Syncs a single node: it reads the local row, fetches the node from the server, and then inserts,
 * updates or deletes the local row depending on which side has it. A 404 from the server counts as
 * the node being gone, while network and other API errors are thrown as NodeFetchException. The
 * remote node is returned so callers can decide whether to descend into its children.
 */
package com.pelladex.client.service.node;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.model.NodeData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.HttpStatus;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

@SuppressLint("DefaultLocale")
public class FetchNodeTask extends FetchTask {

    private static final String LOG_TAG = FetchNodeTask.class.getSimpleName();

    public FetchNodeTask(PelladexApplication application) {
        super(application);
    }

    @Override
    public void fetch(long nodeId) throws InterruptedException, NodeFetchException {
        fetchWithResult(nodeId);
    }

    /**
     * Only remote leads to an insert, both present to an update, only local to a delete
     * (deleteNode keeps the root), and neither to no write at all. The return value is null
     * whenever the server answered 404.
     */
    public Node fetchWithResult(long nodeId) throws InterruptedException, NodeFetchException {
        NodeData localNode = getLocalNode(nodeId);
        Node remoteNode = getRemoteNode(nodeId);

        if (localNode == null && remoteNode != null) {
            insertNode(nodeId, remoteNode);
        } else if (localNode != null && remoteNode != null) {
            updateNode(nodeId, remoteNode);
        } else if (localNode != null && remoteNode == null) {
            deleteNode(nodeId);
        }

        return remoteNode;
    }

    /**
     * Returns null when no row exists for nodeId. Only the id from column 0 and the value at
     * column 6 of the basic projection are read.
     */
    private NodeData getLocalNode(long nodeId) {
        // Query single node from local database
        Cursor cursor = mApplication.getContentResolver().query(PelladexProviderContract.Nodes.buildUri(nodeId),
                PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);

        // Parse query result into node data object
        NodeData node = null;
        // moveToNext on a fresh cursor moves to the first row, so only the first match is used.
        if (cursor != null && cursor.moveToNext()) {
            node = new NodeData();
            node.setId(cursor.getLong(0));
            node.setVersion(cursor.getLong(6));
        }

        // Close cursor
        if (cursor != null) {
            cursor.close();
        }

        return node;
    }

    /**
     * Handles the response like the child page fetch: a 404 yields null, other HTTP errors are
     * parsed into a response code and thrown, and an IOException becomes
     * NETWORK_COMMUNICATION_ERROR.
     */
    private Node getRemoteNode(long nodeId) throws InterruptedException, NodeFetchException {
        // Get current auth token
        String authToken = mApplication.getAuthToken();

        // Create request
        Call<Node> call = mService.getNode(authToken, nodeId);
        Response<Node> nodeResponse;

        // Execute request sync
        try {
            nodeResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at node sync of node '%d'!", nodeId));
            throw new NodeFetchException("Server communication error!", nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
        }

        Node node;
        if (!nodeResponse.isSuccessful()) {
            // If the node id does not exists anymore
            if (nodeResponse.code() == HttpStatus.NOT_FOUND.value()) {
                node = null;
            } else {
                PelladexResponseCode code = PelladexErrorParser.parseNodesQueryError(nodeResponse);
                Log.e(LOG_TAG, String.format("Node sync of node '%d' failed with '%d'!", nodeId, code.getNumber()));
                throw new NodeFetchException(String.format("API error '%d'!", nodeResponse.code()), nodeId, code);
            }
        } else {
            node = nodeResponse.body();
        }

        return node;
    }

    /**
     * Inserts the remote node as a new row with its server id as the local _ID; a provider failure
     * becomes DATABASE_UNKNOWN_ERROR.
     */
    private void insertNode(long nodeId, Node node) throws NodeFetchException {
        // Create new operations list
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        long clientVersion = System.currentTimeMillis();

        // Insert node
        operations.add(createNodeOperation(true, node, clientVersion));

        // Apply operations
        try {
            mApplication.getContentResolver().applyBatch("de.ima.sharev4.data", operations);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!", nodeId));
            throw new NodeFetchException("Database error!", nodeId, PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * Overwrites the existing row addressed by node.id with the remote values and a fresh
     * client_version.
     */
    private void updateNode(long nodeId, Node node) throws NodeFetchException {
        // Create new operations list
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        long clientVersion = System.currentTimeMillis();

        // Update node
        operations.add(createNodeOperation(false, node, clientVersion));

        // Apply operations
        try {
            mApplication.getContentResolver().applyBatch("de.ima.sharev4.data", operations);
        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at node sync of node '%d'!", nodeId));
            throw new NodeFetchException("Database error!", nodeId, PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

}
