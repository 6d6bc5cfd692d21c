/*
 * Runs node write operations (create room or folder, rename room, folder or file, copy, move,
 * delete, create download share) against the REST service on the IntentService worker thread, one
 * intent at a time. onHandleIntent picks one handler by action. Each handler reads its extras,
 * builds a request body and executes the call synchronously with the application's auth token. A
 * network failure or an unsuccessful response becomes an EVENT_FAILED broadcast carrying a numeric
 * code. On success, most handlers queue a NodeFetchService refresh and some also broadcast a
 * success event, while delete removes the rows from the content provider directly.
 */
package com.pelladex.client.service.node;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.model.UserData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.TypeUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.CopyNodesRequest;
import com.pelladex.rest.model.CreateDownloadShareRequest;
import com.pelladex.rest.model.CreateFolderRequest;
import com.pelladex.rest.model.CreateRoomRequest;
import com.pelladex.rest.model.DeleteNodeRequest;
import com.pelladex.rest.model.DownloadShare;
import com.pelladex.rest.model.MoveNodesRequest;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.UpdateFileRequest;
import com.pelladex.rest.model.UpdateFolderRequest;
import com.pelladex.rest.model.UpdateRoomRequest;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.security.ProviderException;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

/**
 * mApplication and mService are assigned in onCreate, which the framework runs before any intent
 * reaches onHandleIntent, so the handlers can use them without null checks.
 */
public class NodeService extends IntentService {

    private static final String LOG_TAG = NodeService.class.getSimpleName();

    /**
     * Action strings that callers set with Intent.setAction; onHandleIntent matches them exactly
     * in its switch, so a new action needs both a constant here and a case there.
     */
    public static final String ACTION_CREATE_ROOM = "de.ima.sharev4.action.CREATE_ROOM";
    public static final String ACTION_CREATE_FOLDER = "de.ima.sharev4.action.CREATE_FOLDER";
    public static final String ACTION_UPDATE_ROOM = "de.ima.sharev4.action.UPDATE_ROOM";
    public static final String ACTION_UPDATE_FOLDER = "de.ima.sharev4.action.UPDATE_FOLDER";
    public static final String ACTION_UPDATE_FILE = "de.ima.sharev4.action.UPDATE_FILE";
    public static final String ACTION_COPY_NODES = "de.ima.sharev4.action.COPY_NODES";
    public static final String ACTION_MOVE_NODES = "de.ima.sharev4.action.MOVE_NODES";
    public static final String ACTION_DELETE_NODES = "de.ima.sharev4.action.UPDATE_NODES";
    public static final String ACTION_SHARE_NODE = "de.ima.sharev4.action.SHARE_NODE";

    /**
     * Extra keys used both for incoming request intents and for the outgoing broadcasts;
     * EXTRA_ERROR_CODE always carries the int from PelladexResponseCode.getNumber(), not the enum
     * itself.
     */
    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_NODE_IDS = "NODE_IDS";
    public static final String EXTRA_SOURCE_NODE_ID = "SOURCE_NODE_ID";
    public static final String EXTRA_TARGET_NODE_ID = "TARGET_NODE_ID";
    public static final String EXTRA_NAME = "NAME";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
    public static final String EXTRA_ACCESS_KEY = "ACCESS_KEY";

    /**
     * Broadcast actions sent to this app's own package; EVENT_FAILED carries either EXTRA_NODE_ID
     * or EXTRA_NODE_IDS depending on which sendErrorBroadcast overload the failing handler used.
     */
    public static final String EVENT_FAILED = "de.ima.sharev4.event.UPDATE_FAILED";
    public static final String EVENT_FOLDER_CREATED = "de.ima.sharev4.event.FOLDER_CREATED";
    public static final String EVENT_NODES_COPIED = "de.ima.sharev4.event.NODES_COPIED";
    public static final String EVENT_NODES_MOVED = "de.ima.sharev4.event.NODES_MOVED";
    public static final String EVENT_SHARE_CREATED = "de.ima.sharev4.event.SHARE_CREATED";

    private PelladexApplication mApplication;
    private PelladexService mService;

    /**
     * IntentService needs a name for its worker thread; the class name is used.
     */
    public NodeService() {
        super(NodeService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Application
        mApplication = (PelladexApplication) getApplication();

        // Service
        mService = mApplication.getPelladexService();
    }

    /**
     * Runs on the IntentService worker thread with intents handled one after another, so the
     * blocking HTTP calls below are allowed here. A missing or unknown action throws instead of
     * being ignored, which ends processing of that intent with an exception rather than a
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Evaluate action
        String action = intent.getAction();

        // Action must not be missing!
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // Execute
        switch (action) {
            case ACTION_CREATE_ROOM:
                createRoom(intent);
                break;

            case ACTION_CREATE_FOLDER:
                createFolder(intent);
                break;

            case ACTION_UPDATE_ROOM:
                updateRoom(intent);
                break;

            case ACTION_UPDATE_FOLDER:
                updateFolder(intent);
                break;

            case ACTION_UPDATE_FILE:
                updateFile(intent);
                break;

            case ACTION_COPY_NODES:
                copyNodes(intent);
                break;

            case ACTION_MOVE_NODES:
                moveNodes(intent);
                break;

            case ACTION_DELETE_NODES:
                deleteNodes(intent);
                break;

            case ACTION_SHARE_NODE:
                shareNode(intent);
                break;

            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }
    }

    /**
     * An EXTRA_NODE_ID of 0 (also the default when the extra is absent) means no parent, so the
     * room is created at top level. The current user is the only admin, and on success the
     * children of nodeId are refreshed; for a top-level room that is fetch children of 0. No
     * success event is broadcast.
     */
    @SuppressWarnings("ConstantConditions")
    private void createRoom(Intent intent) {
        // Parse data
        long nodeId = intent.getLongExtra(NodeService.EXTRA_NODE_ID, 0L);
        String name = intent.getStringExtra(NodeService.EXTRA_NAME);

        // Get current user
        UserData userData = mApplication.getUserData();

        // Create request data
        CreateRoomRequest requestBody = new CreateRoomRequest();

        // Set parent
        if (nodeId != 0L) {
            // parentId stays unset for 0 so the request carries no parent at all rather than a
            // parent id of 0.
            requestBody.parentId = nodeId;
        }

        // Set name
        requestBody.name = name;

        // Set admin
        requestBody.adminIds = new Long[] {userData.getId()};

        // Execute HTTP call
        String authToken = mApplication.getAuthToken();
        // The same token read, execute, catch and error-parse sequence is repeated in every
        // handler below; only the request type and the error parser change.
        Call<Node> call = mService.createRoom(authToken, requestBody);
        Response<Node> response;
        try {
            // An interrupt ends the handler silently: no error broadcast, no refresh.
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of room '%s'!", name));
            sendErrorBroadcast(nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // Handle errors
        if (!response.isSuccessful()) {
            // Each operation has its own parser because the same HTTP status can map to different
            // response codes per operation.
            PelladexResponseCode code = PelladexErrorParser.parseRoomCreationError(response);
            Log.e(LOG_TAG, String.format("Creation of room '%s' failed with '%d'!", name, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        // Execute node children fetch
        executeNodeChildrenFetch(nodeId);
    }

    /**
     * Unlike createRoom, parentId is always set, even when nodeId is 0. On success the parent's
     * children are refreshed and EVENT_FOLDER_CREATED carries the folder name and the parent id,
     * not the new folder's id.
     */
    private void createFolder(Intent intent) {
        // Parse data
        long nodeId = intent.getLongExtra(NodeService.EXTRA_NODE_ID, 0L);
        String name = intent.getStringExtra(NodeService.EXTRA_NAME);

        // Create request data
        CreateFolderRequest requestBody = new CreateFolderRequest();

        // Set parent
        requestBody.parentId = nodeId;

        // Set name
        requestBody.name = name;

        // Execute HTTP call
        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.createFolder(authToken, requestBody);
        Response<Node> response = null;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of folder '%s'!", name));
            sendErrorBroadcast(nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // Handle errors
        if (!response.isSuccessful()) {
            PelladexResponseCode code = PelladexErrorParser.parseFolderCreationError(response);
            Log.e(LOG_TAG, String.format("Creation of folder '%s' failed with '%d'!", name, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        // Execute node children fetch
        executeNodeChildrenFetch(nodeId);

        // Send event broadcast
        Intent intentEvent = new Intent(EVENT_FOLDER_CREATED);
        intentEvent.putExtra(EXTRA_NAME, name);
        intentEvent.putExtra(EXTRA_NODE_ID, nodeId);
        // setPackage keeps delivery inside this app; the same is done for every broadcast in this
        // class.
        intentEvent.setPackage(getPackageName());

        sendBroadcast(intentEvent);
    }

    /**
     * Only the name is sent. The refresh target comes from the response body: the room's parentId,
     * or 0 when it has none. For example, a top-level room whose response has parentId null
     * triggers a children fetch of 0. Errors report the room's own id.
     */
    private void updateRoom(Intent intent) {
        // Parse data
        long nodeId = intent.getLongExtra(NodeService.EXTRA_NODE_ID, 0L);
        String name = intent.getStringExtra(NodeService.EXTRA_NAME);

        // Create request data
        UpdateRoomRequest requestBody = new UpdateRoomRequest();

        // Set name
        requestBody.name = name;

        // Execute HTTP call
        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateRoom(authToken, nodeId, requestBody);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at update of room '%s'!", nodeId));
            sendErrorBroadcast(nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // Handle errors
        if (!response.isSuccessful()) {
            PelladexResponseCode code = PelladexErrorParser.parseUpdateRoomError(response);
            Log.e(LOG_TAG, String.format("Update of room '%s' failed with '%d'!", nodeId, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        // Parse data
        Node node = response.body();

        // Execute node children fetch
        executeNodeChildrenFetch(node.parentId != null ? node.parentId : 0L);
    }

    /**
     * Same flow as updateRoom with the folder endpoint and error parser; the parent of the renamed
     * folder, or 0, is refreshed.
     */
    private void updateFolder(Intent intent) {
        // Parse data
        long nodeId = intent.getLongExtra(NodeService.EXTRA_NODE_ID, 0L);
        String name = intent.getStringExtra(NodeService.EXTRA_NAME);

        // Create request data
        UpdateFolderRequest requestBody = new UpdateFolderRequest();

        // Set name
        requestBody.name = name;

        // Execute HTTP call
        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateFolder(authToken, nodeId, requestBody);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at renaming of folder '%s'!", nodeId));
            sendErrorBroadcast(nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // Handle errors
        if (!response.isSuccessful()) {
            PelladexResponseCode code = PelladexErrorParser.parseUpdateFolderError(response);
            Log.e(LOG_TAG, String.format("Renaming of folder '%s' failed with '%d'!", nodeId, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        // Parse data
        Node node = response.body();

        // Execute node children fetch
        executeNodeChildrenFetch(node.parentId != null ? node.parentId : 0L);
    }

    /**
     * Same flow as updateRoom for a file's name; the file's parent, or 0 when parentId is null, is
     * refreshed afterwards.
     */
    private void updateFile(Intent intent) {
        // Parse data
        long nodeId = intent.getLongExtra(NodeService.EXTRA_NODE_ID, 0L);
        String name = intent.getStringExtra(NodeService.EXTRA_NAME);

        // Create request data
        UpdateFileRequest requestBody = new UpdateFileRequest();

        // Set name
        requestBody.name = name;

        // Execute HTTP call
        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.updateFile(authToken, nodeId, requestBody);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at metadata update of file '%s'!", nodeId));
            sendErrorBroadcast(nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // Handle errors
        if (!response.isSuccessful()) {
            PelladexResponseCode code = PelladexErrorParser.parseUpdateFileError(response);
            Log.e(LOG_TAG, String.format("Metadata update of file '%s' failed with '%d'!", nodeId, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        // Parse data
        Node node = response.body();

        // Execute node children fetch
        executeNodeChildrenFetch(node.parentId != null ? node.parentId : 0L);
    }

    /**
     * The target comes from EXTRA_TARGET_NODE_ID, not EXTRA_NODE_ID, and the primitive ids are
     * converted to Long[] for the request. Failures use the array overload, so EVENT_FAILED
     * carries the source ids. On success the target's children are refreshed and
     * EVENT_NODES_COPIED is sent with no extras.
     */
    private void copyNodes(Intent intent) {
        // Parse data
        long nodeId = intent.getLongExtra(NodeService.EXTRA_TARGET_NODE_ID, 0L);
        long[] nodeIds = intent.getLongArrayExtra(NodeService.EXTRA_NODE_IDS);

        // Create request data
        CopyNodesRequest requestBody = new CopyNodesRequest();

        // Set ids
        requestBody.nodeIds = TypeUtils.toLongArray(nodeIds);

        // Execute HTTP call
        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.copyNodes(authToken, nodeId, requestBody);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at copy of nodes '%s'!", Arrays.toString(nodeIds)));
            sendErrorBroadcast(nodeIds, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // Handle errors
        if (!response.isSuccessful()) {
            PelladexResponseCode code = PelladexErrorParser.parseNodeCopyError(response);
            Log.e(LOG_TAG, String.format("Copy of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), code.getNumber()));
            sendErrorBroadcast(nodeIds, code);
            return;
        }

        // Execute node children fetch
        executeNodeChildrenFetch(nodeId);

        // Send event broadcast
        Intent intentEvent = new Intent(EVENT_NODES_COPIED);
        intentEvent.setPackage(getPackageName());
        sendBroadcast(intentEvent);
    }

    /**
     * Same request shape as copyNodes, but on success each moved node is fetched recursively by
     * its own id instead of refreshing the target folder. For example, ids {4, 7} queue two
     * FETCH_NODE intents.
     */
    private void moveNodes(Intent intent) {
        // Parse data
        long nodeId = intent.getLongExtra(NodeService.EXTRA_TARGET_NODE_ID, 0L);
        long[] nodeIds = intent.getLongArrayExtra(NodeService.EXTRA_NODE_IDS);

        // Create request data
        MoveNodesRequest requestBody = new MoveNodesRequest();

        // Set ids
        requestBody.nodeIds = TypeUtils.toLongArray(nodeIds);

        // Execute HTTP call
        String authToken = mApplication.getAuthToken();
        Call<Node> call = mService.moveNodes(authToken, nodeId, requestBody);
        Response<Node> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at move of nodes '%s'!", Arrays.toString(nodeIds)));
            sendErrorBroadcast(nodeIds, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // Handle errors
        if (!response.isSuccessful()) {
            PelladexResponseCode code = PelladexErrorParser.parseNodeMoveError(response);
            Log.e(LOG_TAG, String.format("Move of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), code.getNumber()));
            sendErrorBroadcast(nodeIds, code);
            return;
        }

        // Fetch nodes
        for (long sourceNodeId : nodeIds) {
            // One fetch per moved id, each marked recursive by executeNodeFetch so the subtree
            // under a moved folder is reloaded too.
            executeNodeFetch(sourceNodeId);
        }

        // Send event broadcast
        Intent intentEvent = new Intent(EVENT_NODES_MOVED);
        intentEvent.setPackage(getPackageName());
        sendBroadcast(intentEvent);
    }

    /**
     * The server deletes first; only after a successful response are the local rows removed, so a
     * network or server failure leaves the local copy untouched. No success event is sent; only
     * failures are broadcast.
     */
    private void deleteNodes(Intent intent) {
        // Parse data
        long[] nodeIds = intent.getLongArrayExtra(NodeService.EXTRA_NODE_IDS);

        // Create request data
        DeleteNodeRequest requestBody = new DeleteNodeRequest();

        // Set ids
        requestBody.nodeIds = TypeUtils.toLongArray(nodeIds);

        // Execute HTTP call
        String authToken = mApplication.getAuthToken();
        Call<Void> call = mService.deleteNodes(authToken, requestBody);
        Response<Void> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at deletion of nodes '%s'!", Arrays.toString(nodeIds)));
            sendErrorBroadcast(nodeIds, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // Handle errors
        if (!response.isSuccessful()) {
            PelladexResponseCode code = PelladexErrorParser.parseNodeDeletionError(response);
            Log.e(LOG_TAG, String.format("Deletion of the nodes '%s' failed with '%d'!", Arrays.toString(nodeIds), code.getNumber()));
            sendErrorBroadcast(nodeIds, code);
            return;
        }

        // Create batch instruction for node delete
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // One delete operation per id, addressed by that node's content URI, all applied in a
        // single batch.
        for (long nodeId : nodeIds) {
            ops.add(ContentProviderOperation.newDelete(PelladexProviderContract.Nodes.buildUri(nodeId)).build());
        }

        // Delete nodes in database
        try {
            // applyBatch takes the content provider authority as its first argument. A provider or
            // remote failure is reported as DATABASE_UNKNOWN_ERROR even though the server-side
            // deletion already succeeded.
            mApplication.getContentResolver().applyBatch("de.ima.sharev4.data", ops);

        } catch (ProviderException | OperationApplicationException | RemoteException e) {
            Log.e(LOG_TAG, String.format("Database update failed at deletion of nodes '%s'!", Arrays.toString(nodeIds)));

            // Send error broadcast
            sendErrorBroadcast(nodeIds, PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }
    }

    /**
     * The encryption check runs against the local database before any network call. An encrypted
     * node gets CRYPTO_SHARE_LINK_NOT_SUPPORTED with no HTTP request. On success,
     * EVENT_SHARE_CREATED carries the node id and the access key from the returned share.
     */
    private void shareNode(Intent intent) {
        // Parse data
        long nodeId = intent.getLongExtra(NodeService.EXTRA_NODE_ID, 0L);

        // Crypto link sharing not supported!
        if (isNodeEncrypted(nodeId)) {
            sendErrorBroadcast(nodeId, PelladexResponseCode.CRYPTO_SHARE_LINK_NOT_SUPPORTED);
            return;
        }

        // Create request data
        CreateDownloadShareRequest requestBody = new CreateDownloadShareRequest();

        // Set node id
        requestBody.nodeId = nodeId;

        // Do not notify creator
        requestBody.notifyCreator = false;

        // Do not send mail
        requestBody.sendMail = false;

        // Execute HTTP call
        String authToken = mApplication.getAuthToken();
        Call<DownloadShare> call = mService.createDownloadShare(authToken, requestBody);
        Response<DownloadShare> response;
        try {
            response = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            return;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Server communication failed at creation of download share for file '%s'!", nodeId));
            sendErrorBroadcast(nodeId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            return;
        }

        // Handle errors
        if (!response.isSuccessful()) {
            PelladexResponseCode code = PelladexErrorParser.parseShareFileError(response);
            Log.e(LOG_TAG, String.format("Creation of download share for file '%s' failed with '%d'!", nodeId, code.getNumber()));
            sendErrorBroadcast(nodeId, code);
            return;
        }

        // Parse data
        DownloadShare downloadShare = response.body();

        // Send event broadcast
        Intent intentEvent = new Intent(EVENT_SHARE_CREATED);
        intentEvent.putExtra(EXTRA_NODE_ID, nodeId);
        intentEvent.putExtra(EXTRA_ACCESS_KEY, downloadShare.accessKey);
        intentEvent.setPackage(getPackageName());

        sendBroadcast(intentEvent);
    }

    /**
     * Reads only the first row for the node's URI. A null cursor or a node with no local row
     * yields false, so the share request is still attempted. The cursor is closed whether or not a
     * row was found.
     */
    private boolean isNodeEncrypted(long nodeId) {
        Cursor cursor = getContentResolver().query(PelladexProviderContract.Nodes.buildUri(nodeId), PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        boolean isEncrypted = false;
        if ((cursor != null) && (cursor.moveToNext())) {
            // Column 9 of the basic projection holds the encryption flag
            isEncrypted = cursor.getInt(9) > 0;
        }
        if (cursor != null) {
            cursor.close();
        }

        return isEncrypted;
    }

    /**
     * Single-node failure event: EXTRA_NODE_ID plus the numeric code.
     */
    private void sendErrorBroadcast(long nodeId, PelladexResponseCode code) {
        Intent intent = new Intent(NodeService.EVENT_FAILED);
        intent.putExtra(NodeService.EXTRA_NODE_ID, nodeId);
        intent.putExtra(NodeService.EXTRA_ERROR_CODE, code.getNumber());
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * Multi-node failure event for copy, move and delete: the whole id array goes under
     * EXTRA_NODE_IDS.
     */
    private void sendErrorBroadcast(long[] nodeIds, PelladexResponseCode code) {
        Intent intent = new Intent(NodeService.EVENT_FAILED);
        intent.putExtra(NodeService.EXTRA_NODE_IDS, nodeIds);
        intent.putExtra(NodeService.EXTRA_ERROR_CODE, code.getNumber());
        intent.setPackage(getPackageName());

        sendBroadcast(intent);
    }

    /**
     * Queues a recursive FETCH_NODE on NodeFetchService. startService returns at once, so the
     * fetch finishes after this handler, and possibly after the success event it sends.
     */
    private void executeNodeFetch(long nodeId) {
        Intent nodeFetchIntent = new Intent(this, NodeFetchService.class);
        nodeFetchIntent.setAction("de.ima.sharev4.action.FETCH_NODE");
        nodeFetchIntent.putExtra("NODE_ID", nodeId);
        nodeFetchIntent.putExtra("RECURSIVE", true);

        startService(nodeFetchIntent);
    }

    /**
     * Queues a FETCH_CHILDREN refresh of nodeId, where 0 stands for the top level. Because
     * startService is asynchronous, EVENT_FOLDER_CREATED and EVENT_NODES_COPIED can reach
     * receivers before the refreshed children are stored.
     */
    private void executeNodeChildrenFetch(long nodeId) {
        Intent childrenFetchIntent = new Intent(this, NodeFetchService.class);
        childrenFetchIntent.setAction("de.ima.sharev4.action.FETCH_CHILDREN");
        childrenFetchIntent.putExtra("NODE_ID", nodeId);

        startService(childrenFetchIntent);
    }
}
