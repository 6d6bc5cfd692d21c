/*
 * Copies a room's permission flags onto the room's own local row and onto every local node whose
 * parent path lies under it, in one content-provider batch. The room row is matched by parent path
 * and name rather than by id, and descendants by a LIKE prefix on parent_path. A batch failure is
 * logged and rethrown as NodeSyncException carrying the room's id.
 */
package com.pelladex.client.service.node;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.model.RoomData;
import com.pelladex.client.util.StringUtils;
import com.pelladex.rest.PelladexResponseCode;

import java.security.ProviderException;
import java.util.ArrayList;

public class UpdatePermissionTask {

    protected static final String LOG_TAG = UpdatePermissionTask.class.getSimpleName();

    private PelladexApplication mApplication;

    public UpdatePermissionTask(PelladexApplication application) {
        mApplication = application;
    }

    public void update(RoomData room) throws NodeSyncException {
        Log.d(LOG_TAG, String.format("Started permission update of '%s%s'.", room.getParentPath(),
                room.getName()));

        // The keys are the same columns createNodeOperation in SyncTask writes; manage is not set
        // here, so it keeps its stored value.
        ContentValues values = new ContentValues();
        values.put("read_node", room.isReadNode());
        values.put("create_node", room.isCreateNode());
        values.put("change_node", room.isChangeNode());
        values.put("delete_node", room.isDeleteNode());
        values.put("manage_ul_share", room.isManageUlShare());
        values.put("manage_dl_share", room.isManageDlShare());
        values.put("read_recycle_bin", room.isReadRecycleBin());
        values.put("restore_recycle_bin", room.isRestoreRecycleBin());
        values.put("delete_recycle_bin", room.isDeleteRecycleBin());

        // Update room itself
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // Matches on parent_path and name, so every row with that pair is updated, not only the
        // one with the room's id.
        ContentProviderOperation roomOperation = ContentProviderOperation
                .newUpdate(PelladexProviderContract.Nodes.CONTENT_URI)
                .withValues(values)
                .withSelection("parent_path = ? AND name = ?", new String[] { room.getParentPath(),
                        room.getName() })
                .build();
        operations.add(roomOperation);

        // Update children
        ContentProviderOperation nodesOperation = ContentProviderOperation
                .newUpdate(PelladexProviderContract.Nodes.CONTENT_URI)
                .withValues(values)
                .withSelection("parent_path LIKE ? ESCAPE '\\'", new String[] { StringUtils.concat(room.getParentPath(), room.getName(), "/")
                        .replaceAll("[\\\\%_]", "\\\\$0") + "%" })
                .build();
        // Descendants are matched by path prefix, with "\", "%" and "_" of the names escaped.
        // Example: parent path "/" and name "Team" give "/Team/%", which matches "/Team/" and
        // "/Team/x/".
        operations.add(nodesOperation);

        // Both updates are applied in one batch; a provider failure is rethrown as
        // DATABASE_UNKNOWN_ERROR.
        try {
            // Apply batch operation
            mApplication
                    .getContentResolver()
                    .applyBatch("de.ima.sharev4.data", operations);
        }
        catch (ProviderException | OperationApplicationException | RemoteException exception) {
            Log.e(LOG_TAG, String.format("Database update failed at permission update of '%s%s'!",
                    room.getParentPath(), room.getName()), exception);

            throw new NodeSyncException("Database error!", room.getId(), PelladexResponseCode.DATABASE_UNKNOWN_ERROR);
        }

        Log.d(LOG_TAG, String.format("Finished permission update of '%s%s'.", room.getParentPath(),
                room.getName()));
    }

}
