/*
 * Writes rows through the content resolver the way the sync and transfer code does, then reads
 * them back at fixed column indices of the contract projections. Any change to the column order of
 * PROJECTION_BASIC or PROJECTION_ALL, or to a column default, makes these assertions fail. The
 * node test also checks that an item URI ignores its selection and that a root row with _id 0
 * exists without ever being inserted.
 */
package com.pelladex.client.data;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.pelladex.client.data.PelladexProviderContract.Downloads;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.data.PelladexProviderContract.Uploads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PelladexProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void nodeWrittenAsTheSyncDoesIsReadBackAtTheCallersIndices() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // A file node with the explicit _id 42 directly under parent 0, inserted in a batch as the
        // sync does.
        ops.add(ContentProviderOperation.newInsert(Nodes.CONTENT_URI)
                .withValue(BaseColumns._ID, 42L).withValue("type", "file")
                .withValue("name", "report").withValue("extension", "pdf")
                .withValue("size", 7L).withValue("server_version", 3L)
                .withValue("parent_id", 0L).withValue("parent_path", "/room/")
                .withValue("classification", 2).withValue("is_encrypted", 1)
                .withValue("read_node", true).build());
        mResolver.applyBatch("de.ima.sharev4.data", ops);

        // an item URI ignores the selection
        Cursor c = mResolver.query(Nodes.buildUri(42), Nodes.PROJECTION_BASIC, "_id = 1", null, null);
        assertTrue(c.moveToFirst());
        // These indices depend on the order of PROJECTION_BASIC: name at 2, extension at 3, server
        // version at 6.
        assertEquals("report", c.getString(2));
        assertEquals("pdf", c.getString(3));
        assertEquals(3, c.getLong(6));
        assertEquals(0, c.getLong(7));
        assertEquals(1, c.getInt(9));
        c.close();

        c = mResolver.query(Nodes.buildUri(42), Nodes.PROJECTION_ALL, null, null, null);
        assertTrue(c.moveToFirst());
        // In PROJECTION_ALL the parent path sits at 9 and classification at 15.
        assertEquals("/room/", c.getString(9));
        assertEquals(2, c.getInt(15));
        assertEquals(0, c.getInt(31)); // download_status defaults to 0
        c.close();

        // the root row (_id 0) is no child of itself
        c = mResolver.query(Nodes.CONTENT_URI, Nodes.PROJECTION_BASIC, "parent_id=?",
                new String[]{"0"}, null);
        // Exactly one row, 42: the root row also has _id 0 but is left out of its own children.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(42, c.getLong(0));
        c.close();
        // The root row is readable by its item URI, and its column 1 holds "root".
        c = mResolver.query(Nodes.buildUri(0), Nodes.PROJECTION_BASIC, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("root", c.getString(1));
        c.close();
    }

    @Test
    public void transferRowsAreReadAtTheCallersIndices() {
        ContentValues values = new ContentValues();
        values.put("_id", 42L);
        values.put("status", 5);
        values.put("created_at", 1L);
        values.put("bytes_read", 7L);
        values.put("bytes_total", 7L);
        // The download row is stored with status 5, which must come back at index 2 of
        // Downloads.PROJECTION_ALL.
        mResolver.insert(Downloads.CONTENT_URI, values);
        Cursor c = mResolver.query(Downloads.buildUri(42), Downloads.PROJECTION_ALL, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(5, c.getInt(2));
        c.close();

        values = new ContentValues();
        values.put("_id", 1);
        values.put("batch_id", 9);
        values.put("name", "a.txt");
        values.put("status", 6);
        values.put("error_code", 301);
        mResolver.insert(Uploads.CONTENT_URI, values);
        // The upload is selected by batch_id and ordered by _id, and its name, status and error
        // code come back at indices 4, 6 and 9.
        c = mResolver.query(Uploads.CONTENT_URI, Uploads.PROJECTION_ALL, "batch_id = ?",
                new String[]{"9"}, "_id ASC");
        assertTrue(c.moveToFirst());
        assertEquals("a.txt", c.getString(4));
        assertEquals(6, c.getInt(6));
        assertEquals(301, c.getInt(9));
        c.close();
    }
}
