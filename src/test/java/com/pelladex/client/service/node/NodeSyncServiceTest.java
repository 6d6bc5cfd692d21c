/*
 * Tests NodeSyncService through NodeServices.run. An unforced sync right after the sync time was
 * set stores nothing, while a forced one stores the readable room trees. Delete rights stored
 * locally must stay with their own room even when another room's name matches it under LIKE. A
 * cancel must end a sync thread still waiting on the server, leaving nothing stored and the sync
 * time at 0.
 */
package com.pelladex.client.service.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.database.Cursor;

import com.pelladex.client.activity.directory.BrowserTestBase;
import com.pelladex.client.data.PelladexProviderContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NodeSyncServiceTest extends BrowserTestBase {

    @Test
    public void forcedSyncStoresTheReadableRoomTrees() throws Exception {
        // The dotted folder name must appear unchanged in the local paths of the folder and of its
        // child.
        mServer.node("/Documents/Reports").name = "v1.2";
        // With the sync time set to now, the unforced sync below stores nothing.
        mApp.getStates().setNodeSyncTime(System.currentTimeMillis());

        sync(false);
        assertEquals(Arrays.asList(), localPaths());

        sync(true);
        // Paths are sorted, and the node with _id 0 is left out by the query in localPaths.
        assertEquals(Arrays.asList("/Documents", "/Documents/notes.txt", "/Documents/v1.2", "/Documents/v1.2/report.txt",
                "/Photos", "/Photos/sunset.png", "/Secure"), localPaths());
    }

    @Test
    public void roomPermissionsStayWithTheRoomsOwnNodes() throws Exception {
        // "_" in a name is a single character for LIKE: "/Doc_ments/" would match "/Documents/"
        mServer.node("/Photos").name = "Doc_ments";

        sync(true);

        // notes.txt keeps its room's delete right of 1, while sunset.png in the renamed room keeps
        // 0.
        assertEquals(1, deleteNode("/Documents/notes.txt"));
        assertEquals(0, deleteNode("/Doc_ments/sunset.png"));
    }

    /** The delete right stored with the local node. */
    private int deleteNode(String path) {
        Cursor c = mApp.getContentResolver().query(PelladexProviderContract.Nodes.buildUri(mServer.node(path).id),
                new String[] { "delete_node" }, null, null, null);
        c.moveToNext();
        int deleteNode = c.getInt(0);
        c.close();
        return deleteNode;
    }

    @Test
    public void cancelStopsARunningSync() throws Exception {
        NodeSyncService service = Robolectric.buildService(NodeSyncService.class).create().get();
        // the server answers nothing until the cancel was sent
        synchronized (mServer) {
            service.onStartCommand(intent(NodeSyncService.ACTION_SYNC).putExtra("FORCE", true), 0, 1);
            service.onStartCommand(intent(NodeSyncService.ACTION_CANCEL), 0, 2);
        }
        // Joins for up to 30 s after the monitor is released, then checks that the thread really
        // ended.
        service.getSyncThread().join(30000);

        assertFalse(service.getSyncThread().isAlive());
        assertEquals(Arrays.asList(), localPaths());
        // The sync time stays 0, so a canceled sync is not recorded as done.
        assertEquals(0L, mApp.getStates().getNodeSyncTime());
    }

    private void sync(boolean force) throws InterruptedException {
        mApp.startService(intent(NodeSyncService.ACTION_SYNC).putExtra("FORCE", force));
        NodeServices.run(mApp);
    }

    private Intent intent(String action) {
        return new Intent(mApp, NodeSyncService.class).setAction(action);
    }

    /** The local nodes by path, with their names as stored. */
    private List<String> localPaths() {
        List<String> paths = new ArrayList<>();
        Cursor c = mApp.getContentResolver().query(PelladexProviderContract.Nodes.CONTENT_URI,
                PelladexProviderContract.Nodes.PROJECTION_BASIC, "_id != 0", null, null);
        while (c.moveToNext()) {
            // Each path joins columns 8 and 2 of PROJECTION_BASIC, adding "." and column 3 only
            // when column 3 is not null.
            paths.add(c.getString(8) + c.getString(2) + (c.getString(3) != null ? "." + c.getString(3) : ""));
        }
        c.close();
        // Natural order, so the comparison does not depend on the order of the query's rows.
        paths.sort(null);
        return paths;
    }
}
