/*
 * Runs node sync requests in the background as an IntentService, so intents are handled one at a
 * time on a worker thread. Each intent names an action and a node id, and the service fetches
 * either that node or its children. It can optionally descend depth first through readable rooms
 * and folders, starting the thumbnail service for each fetched parent. It then broadcasts
 * completion, or failure with the node id and the numeric response code.
 */
package com.pelladex.client.service.node;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.service.download.ThumbnailService;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.model.Node;

import java.util.List;

public class NodeFetchService extends IntentService {

    /**
     * Action strings accepted by onHandleIntent; the EVENT strings below are the broadcast actions
     * sent back to listeners.
     */
    public static final String ACTION_FETCH_NODE = "de.ima.sharev4.action.FETCH_NODE";

    public static final String ACTION_FETCH_CHILDREN = "de.ima.sharev4.action.FETCH_CHILDREN";

    public static final String EVENT_FETCH_COMPLETED = "de.ima.sharev4.event.NODE_FETCH_COMPLETED";

    public static final String EVENT_FETCH_FAILED = "de.ima.sharev4.event.NODE_FETCH_FAILED";

    public static final String EXTRA_NODE_ID = "NODE_ID";

    /**
     * Optional flags read by onHandleIntent; when absent they default to false.
     */
    public static final String EXTRA_RECURSIVE = "RECURSIVE";

    public static final String EXTRA_CREATE_THUMBNAILS = "CREATE_THUMBNAILS";

    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private static final String LOG_TAG = NodeFetchService.class.getSimpleName();

    /**
     * Set in onCreate, which runs before any intent is handled, so the tasks created later can use
     * it.
     */
    private PelladexApplication mApplication;

    public NodeFetchService() {
        super(NodeFetchService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Init application reference
        mApplication = (PelladexApplication) getApplication();
    }

    /**
     * A missing action or node id throws IllegalStateException, and an unknown action throws
     * UnsupportedOperationException; neither case produces a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get action
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // Get mandatory data from intent
        if (!intent.hasExtra(EXTRA_NODE_ID)) {
            throw new IllegalStateException("Extra 'node_id' must be provided!");
        }
        // The default 0 is not reached, since the extra's presence is checked just above.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        // Get optional data from intent
        boolean recursive = intent.getBooleanExtra(EXTRA_RECURSIVE, false);
        boolean createThumbnails = intent.getBooleanExtra(EXTRA_CREATE_THUMBNAILS, false);

        // An InterruptedException ends handling quietly: neither a completion nor a failure
        // broadcast is sent.
        try {
            // Do action
            switch (action) {
                case ACTION_FETCH_NODE:
                    Log.d(LOG_TAG, String.format("Started node fetch for '%d'.", nodeId));
                    fetchNode(nodeId, recursive, createThumbnails);
                    Log.d(LOG_TAG, String.format("Completed node fetch for '%d'.", nodeId));
                    // Completion is broadcast only for the requested node, after the whole
                    // recursive walk has finished.
                    sendCompletedBroadcast(nodeId);
                    break;
                case ACTION_FETCH_CHILDREN:
                    Log.d(LOG_TAG, String.format("Started child nodes fetch for '%d'.", nodeId));
                    fetchChildren(nodeId, recursive, createThumbnails);
                    Log.d(LOG_TAG, String.format("Completed child nodes fetch for '%d'.", nodeId));
                    sendCompletedBroadcast(nodeId);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
            }
        } catch (InterruptedException ignored) {
        } catch (NodeFetchException e) {
            // The id comes from the exception, so in a recursive walk it is the node whose fetch
            // failed, not necessarily the requested one.
            sendErrorBroadcast(e.getNodeId(), e.getCode());
        }
    }

    /**
     * When the node is gone remotely, FetchNodeTask has already removed it locally and returned
     * null, so no children are fetched. Rooms need read permission to be descended into; folders
     * are entered regardless.
     */
    private void fetchNode(long nodeId, boolean recursive, boolean createThumbnails) throws InterruptedException, NodeFetchException {
        // Fetch node
        FetchNodeTask task = new FetchNodeTask(mApplication);
        Node node = task.fetchWithResult(nodeId);

        // If node is room or folder and it is a recursive task
        if (node != null && recursive) {
            boolean isRecursive = false;

            // Check if node is room or folder (also check if room is readable)
            if (ObjectUtils.equals(node.type, "room") && node.permissions.read) {
                isRecursive = true;
            } else if (ObjectUtils.equals(node.type, "folder")) {
                isRecursive = true;
            }

            // If node is room or folder fetch its children
            if (isRecursive) {
                fetchChildren(nodeId, true, createThumbnails);
            }
        }
    }

    /**
     * Walks the tree depth first. Each level replaces the local children of nodeId, optionally
     * queues thumbnails for it, and then recurses into each readable room or folder child. A null
     * list, from a 404 on the parent, stops that branch, and the first exception anywhere aborts
     * the whole walk.
     */
    private void fetchChildren(long nodeId, boolean recursive, boolean createThumbnails) throws InterruptedException, NodeFetchException {
        // Fetch child nodes
        FetchChildNodesTask task = new FetchChildNodesTask(mApplication);
        List<Node> nodes = task.fetchWithResult(nodeId);

        // If children have been fetched
        if (nodes != null) {
            // If flag is set start thumbnail service
            if (createThumbnails) {
                // The thumbnail service is started for the parent id, once per fetched level,
                // after its children were written.
                executeThumbnailService(nodeId);
            }

            // If it is a recursive task
            if (recursive) {
                // Recursively fetch node tree
                for (Node node : nodes) {
                    // Child rooms are descended into with the read check that fetchNode applies
                    // to the starting node.
                    if ((ObjectUtils.equals(node.type, "room") && node.permissions.read) ||
                            ObjectUtils.equals(node.type, "folder")) {
                        fetchChildren(node.id, true, createThumbnails);
                    }
                }
            }
        }
    }

    /**
     * Passes the parent node id under NODE_ID together with the thumbnail service's own action
     * string.
     */
    private void executeThumbnailService(long nodeId) {
        // Configure intent
        Intent i = new Intent(this, ThumbnailService.class);
        i.setAction("de.ima.sharev4.action.CREATE_FROM_DOWNLOAD");
        i.putExtra("NODE_ID", nodeId);

        // Start service
        startService(i);
    }

    private void sendErrorBroadcast(long nodeId, PelladexResponseCode code) {
        // Create intent and send it
        Intent intent = new Intent(EVENT_FETCH_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // The response code travels as its number, so receivers read it back from the ERROR_CODE
        // extra.
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(intent);
    }

    private void sendCompletedBroadcast(long nodeId) {
        // Create intent and send it
        Intent intent = new Intent(EVENT_FETCH_COMPLETED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(intent);
    }

}
