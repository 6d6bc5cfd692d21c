/*
 * Keeps the local room rows in step with the server, one sync on one background thread at a time.
 * A sync first lists every room through paged node queries. For each room whose stored version
 * differs from the server's branch version, it runs a RoomSyncTask over the room's tree and an
 * UpdatePermissionTask, and writes the room row last. The time of the last complete sync is kept
 * in the application states and throttles requests that are not forced. mThread is only read and
 * replaced in onStartCommand and getSyncThread, and the worker stops the service itself when it
 * ends.
 */
package com.pelladex.client.service.node;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.model.RoomData;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.ObjectUtils;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.NodeList;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

/**
 * Syncs the node trees of all changed rooms into the local database on its own thread.
 * Action SYNC (extra FORCE: ignore the time of the last sync) starts a sync unless one is running;
 * action CANCEL interrupts a running sync.
 */
public class NodeSyncService extends Service {

    private static final String LOG_TAG = NodeSyncService.class.getSimpleName();

    public static final String ACTION_SYNC = "de.ima.sharev4.action.SYNC";
    public static final String ACTION_CANCEL = "de.ima.sharev4.action.CANCEL";
    public static final String EXTRA_FORCE = "FORCE";

    /** Minimum time between two syncs that are not forced. */
    private static final long SYNC_INTERVAL = 5 * PelladexConstants.MINUTE;

    private PelladexApplication mApplication;
    private Thread mThread;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = (PelladexApplication) getApplication();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_SYNC.equals(action)) {
            final boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);
            // Only one sync runs at a time: a SYNC that arrives while the thread is alive is
            // dropped together with its FORCE flag, so a forced request made during a normal sync
            // does not cause a second run.
            if (mThread == null || !mThread.isAlive()) {
                mThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sync(force);
                        // The worker always stops the service when sync returns, whether the sync
                        // completed, was skipped by the interval, was canceled or failed.
                        stopSelf();
                    }
                }, LOG_TAG);
                mThread.start();
            }
        } else if (ACTION_CANCEL.equals(action)) {
            if (mThread != null) {
                // interrupt() only sets the thread's flag; getRooms checks that flag before each
                // page request and ends the sync with an InterruptedException.
                mThread.interrupt();
            }
            // If no thread is alive, nothing else will call stopSelf later, so the service stops
            // here; a live thread stops it when its run ends.
            if (mThread == null || !mThread.isAlive()) {
                stopSelf();
            }
        }
        // The service is not restarted after being killed; the next SYNC intent starts a fresh
        // sync.
        return START_NOT_STICKY;
    }

    /**
     * Returns the thread of the current or last sync.
     */
    Thread getSyncThread() {
        return mThread;
    }

    private void sync(boolean force) {
        long now = System.currentTimeMillis();
        // Example with the 5-minute interval: a normal sync 3 minutes after the last completed one
        // returns at once, while one 6 minutes after it runs; force skips this check.
        if (!force && now - mApplication.getStates().getNodeSyncTime() < SYNC_INTERVAL) {
            return;
        }

        Log.d(LOG_TAG, "Started node sync.");
        try {
            RoomSyncTask syncTask = new RoomSyncTask(mApplication);
            UpdatePermissionTask permissionTask = new UpdatePermissionTask(mApplication);
            // All rooms are fetched and ordered by the sync task before any room is written, so a
            // failure while listing leaves the database untouched.
            List<Node> rooms = getRooms();
            syncTask.sortNodesByLevel(rooms);
            for (Node room : rooms) {
                RoomData roomData = toRoomData(room);
                // A room missing locally yields a null version, which is compared with the
                // server's branchVersion, so it is synced unless that is null too; unchanged rooms
                // are skipped entirely.
                if (!ObjectUtils.equals(getLocalRoomVersion(room.id), room.branchVersion)) {
                    syncTask.sync(roomData, room.id);
                    permissionTask.update(roomData);
                    // The row, with its new version, is written only after the tree and
                    // permissions succeeded, so an interrupted or failed room keeps its old
                    // version and is synced again next time.
                    storeRoom(roomData);
                }
            }
            // This is stored only after every room succeeded, so a canceled or failed run is
            // retried by the next SYNC even without FORCE; the start time is stored, not the end
            // time.
            mApplication.getStates().setNodeSyncTime(now);
            Log.d(LOG_TAG, "Completed node sync.");
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "Node sync was canceled.");
        } catch (NodeSyncException e) {
            // A NodeSyncException carries the failing node id and response code; the sync time
            // stays unchanged.
            Log.e(LOG_TAG, String.format("Node sync failed at node '%d' with '%d'!", e.getNodeId(), e.getCode().getNumber()));
        }
    }

    /**
     * Returns the rooms of the user on all levels (depth level -1).
     */
    private List<Node> getRooms() throws InterruptedException, NodeSyncException {
        List<Node> rooms = new ArrayList<>();
        // The query starts at the root, and the filter keeps only room nodes, so folders and files
        // are not listed here.
        long parentId = PelladexConstants.NodeIds.ROOT;
        String filter = HttpUtils.escapeQueryValue(LOG_TAG, "type:eq:room");
        int offset = 0;
        NodeList nodeList;
        do {
            // The interrupt flag is polled once per page, so a CANCEL takes effect before the next
            // request is sent.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            Response<NodeList> response;
            try {
                response = HttpUtils.executeHttpRequest(LOG_TAG, mApplication.getPelladexService()
                        .getNodes(mApplication.getAuthToken(), parentId, -1, filter, offset, SyncTask.NODES_PAGE_SIZE));
            } catch (IOException e) {
                // Network failures are reported with the root id as the failing node, since no
                // single room is involved yet.
                throw new NodeSyncException("Server communication error!", parentId, PelladexResponseCode.NETWORK_COMMUNICATION_ERROR);
            }
            if (!response.isSuccessful()) {
                throw new NodeSyncException(String.format("API error '%d'!", response.code()), parentId,
                        PelladexErrorParser.parseNodesQueryError(response));
            }
            nodeList = response.body();
            // An empty or missing page ends the loop even if range.total promises more items, so a
            // short server answer cannot make the loop run forever.
            if (nodeList == null || nodeList.items == null || nodeList.items.length == 0) {
                break;
            }
            Collections.addAll(rooms, nodeList.items);
            offset += nodeList.items.length;
        } while (nodeList.range != null && offset < nodeList.range.total);
        return rooms;
    }

    /**
     * Returns null when the provider gives no cursor or no row for the room; otherwise returns the
     * long in the fourth projected column, which sync compares with the server's branch version.
     */
    private Long getLocalRoomVersion(long roomId) {
        Long version = null;
        Cursor cursor = getContentResolver().query(PelladexProviderContract.Rooms.buildUri(roomId),
                PelladexProviderContract.Rooms.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            version = cursor.getLong(3);
        }
        if (cursor != null) {
            cursor.close();
        }
        return version;
    }

    /**
     * A null branchVersion or parentId becomes 0. Each permission is true only when the server
     * sent TRUE, so a null value counts as denied. client_version is the local time of this
     * conversion.
     */
    private static RoomData toRoomData(Node room) {
        RoomData roomData = new RoomData();
        roomData.setId(room.id);
        roomData.setName(room.name);
        roomData.setClientVersion(System.currentTimeMillis());
        roomData.setServerVersion(room.branchVersion != null ? room.branchVersion : 0L);
        roomData.setParentId(room.parentId != null ? room.parentId : 0L);
        roomData.setParentPath(room.parentPath);
        roomData.setManage(Boolean.TRUE.equals(room.permissions.manage));
        roomData.setReadNode(Boolean.TRUE.equals(room.permissions.read));
        roomData.setCreateNode(Boolean.TRUE.equals(room.permissions.create));
        roomData.setChangeNode(Boolean.TRUE.equals(room.permissions.change));
        roomData.setDeleteNode(Boolean.TRUE.equals(room.permissions.delete));
        roomData.setManageDlShare(Boolean.TRUE.equals(room.permissions.manageDownloadShare));
        roomData.setManageUlShare(Boolean.TRUE.equals(room.permissions.manageUploadShare));
        roomData.setReadRecycleBin(Boolean.TRUE.equals(room.permissions.readRecycleBin));
        roomData.setRestoreRecycleBin(Boolean.TRUE.equals(room.permissions.restoreRecycleBin));
        roomData.setDeleteRecycleBin(Boolean.TRUE.equals(room.permissions.deleteRecycleBin));
        return roomData;
    }

    /**
     * Writes every RoomData field as one row through the rooms content URI, keyed by the room id;
     * how an existing row with that id is handled is up to the provider.
     */
    private void storeRoom(RoomData room) {
        ContentValues values = new ContentValues();
        values.put(PelladexProviderContract.Rooms._ID, room.getId());
        values.put("name", room.getName());
        values.put("client_version", room.getClientVersion());
        values.put("server_version", room.getServerVersion());
        values.put("parent_id", room.getParentId());
        values.put("parent_path", room.getParentPath());
        values.put("manage", room.isManage());
        values.put("read_node", room.isReadNode());
        values.put("create_node", room.isCreateNode());
        values.put("change_node", room.isChangeNode());
        values.put("delete_node", room.isDeleteNode());
        values.put("manage_dl_share", room.isManageDlShare());
        values.put("manage_ul_share", room.isManageUlShare());
        values.put("read_recycle_bin", room.isReadRecycleBin());
        values.put("restore_recycle_bin", room.isRestoreRecycleBin());
        values.put("delete_recycle_bin", room.isDeleteRecycleBin());
        getContentResolver().insert(PelladexProviderContract.Rooms.CONTENT_URI, values);
    }

    /**
     * Syncs a room node and the folders and files below it.
     */
    private static class RoomSyncTask extends SyncTask {

        RoomSyncTask(PelladexApplication application) {
            super(application);
        }

        /**
         * The room node itself is always synced first; its folders and files are walked only when
         * syncNode returns a node and the user may read the room.
         */
        @Override
        public void sync(RoomData room, long nodeId) throws InterruptedException, NodeSyncException {
            if (syncNode(nodeId) != null && room.isReadNode()) {
                syncTree(nodeId);
            }
        }

        /**
         * Depth-first walk: the children of nodeId are synced, then each child folder is descended
         * into, while other node types end the branch. The recursion is as deep as the folders are
         * nested.
         */
        private void syncTree(long nodeId) throws InterruptedException, NodeSyncException {
            List<Node> nodes = syncChildNodes(nodeId);
            if (nodes != null) {
                for (Node node : nodes) {
                    if (ObjectUtils.equals(node.type, PelladexConstants.NodeTypes.FOLDER)) {
                        syncTree(node.id);
                    }
                }
            }
        }
    }
}
