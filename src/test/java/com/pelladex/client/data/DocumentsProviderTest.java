/*
 * Uses the documents provider through ContentResolver and DocumentsContract, as a file picker
 * would: it lists roots and children, reads a file, and creates and writes a new document. Listing
 * a folder the app has not loaded starts a fetch, so fetchedChildren lists once, runs
 * NodeServices, then lists again. writeNewDocument writes through the created URI, runs
 * DocumentsProviderService and returns the text of notification 3, keeping that notification in
 * mNotification so the failure test can also read its sub text. The second test listens for the
 * provider's failure broadcast to compare the server error with that notification.
 */
package com.pelladex.client.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import com.pelladex.client.service.download.TransferTestBase;
import com.pelladex.client.service.node.NodeServices;
import com.pelladex.rest.PelladexResponseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The documents provider as a file picker uses it, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsProviderTest extends TransferTestBase {

    /**
     * Taken from DocumentsProviderHelper so every URI built here reaches the provider under test.
     */
    private static final String AUTHORITY = DocumentsProviderHelper.AUTHORITY;

    /**
     * Set only by writeNewDocument; null until the first write.
     */
    private Notification mNotification;

    @Test
    public void serverFileIsListedAndReadAndNewDocumentArrivesOnServer() throws Exception {
        ContentResolver resolver = mApp.getContentResolver();

        // A room and a folder the app never opened: listing one fetches its children, once.
        Cursor roots = resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null);
        assertTrue(roots.moveToNext());
        // The first root row's document id is the top level; its children are the rooms, keyed by
        // display name.
        Map<String, String> rooms = fetchedChildren(roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID)));
        Map<String, String> files = fetchedChildren(rooms.get("Documents"));
        assertTrue(files.containsKey("Reports"));
        assertTrue(fetchedChildren(files.get("Reports")).containsKey("report.txt"));
        // Listing Documents again after its fetch must not start another service, so children are
        // fetched only once.
        children(rooms.get("Documents"));
        assertNull(shadowOf(mApp).getNextStartedService());

        Uri notes = DocumentsContract.buildDocumentUri(AUTHORITY, files.get("notes.txt"));
        assertEquals("Some notes.\n", new String(read(notes), StandardCharsets.UTF_8));

        // The notification text shows the upload succeeded; the server must then have a node with
        // the written bytes.
        assertEquals("new.txt has been uploaded.", writeNewDocument(rooms.get("Documents"), "new.txt"));
        long nodeId = mServer.node("/Documents/new.txt").id;
        assertArrayEquals("Written by a picker".getBytes(StandardCharsets.UTF_8), mServer.node(nodeId).content);
        // The written bytes are the cached copy of the new node.
        assertTrue(new File(mApp.getFilesDir(), "downloads/" + nodeId).exists());
        assertTrue(children(rooms.get("Documents")).containsKey("new.txt"));

        // Logged out: no root.
        mApp.removeTokenData();
        // With the token removed the roots query returns no rows at all.
        assertEquals(0, resolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null).getCount());
    }

    @Test
    public void aRefusedNewDocumentIsReportedWithTheServerError() throws Exception {
        // "Photos" is read-only for this user.
        String photos = Long.toString(fetch("/Photos", false));
        final List<Intent> failures = new ArrayList<>();
        // Failure broadcasts arrive asynchronously and are collected here, so the test waits for
        // the first one below.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                failures.add(intent);
            }
        }, new IntentFilter(DocumentsProviderService.EVENT_FAILED));

        assertEquals("Upload of new.txt failed.", writeNewDocument(photos, "new.txt"));
        waitFor(() -> !failures.isEmpty());
        // A missing ERROR_CODE extra would give 0; the code must be an error, and its text must
        // appear as the notification's sub text.
        PelladexResponseCode code = PelladexResponseCode.getErrorCode(failures.get(0).getIntExtra("ERROR_CODE", 0));
        assertTrue(code.isError());
        assertEquals(mApp.getString(code.getTextResId()), mNotification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        // A refused upload must leave no node on the server.
        assertNull(mServer.node("/Photos/new.txt"));
    }

    /** Creates and writes a document as a picker does; returns the text of the notification. */
    private String writeNewDocument(String parentDocumentId, String name) throws Exception {
        ContentResolver resolver = mApp.getContentResolver();
        // The document is created under the parent's URI, and the returned URI is the one written
        // to.
        Uri created = DocumentsContract.createDocument(resolver,
                DocumentsContract.buildDocumentUri(AUTHORITY, parentDocumentId), "text/plain", name);
        OutputStream out = resolver.openOutputStream(created);
        out.write("Written by a picker".getBytes(StandardCharsets.UTF_8));
        // Closing the stream before idle and running the service lets the upload see all written
        // bytes.
        out.close();
        idle();
        runService(DocumentsProviderService.class);
        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted after the service work, so the test waits until id 3 exists.
        waitFor(() -> shadowOf(nm).getNotification(3) != null);
        mNotification = shadowOf(nm).getNotification(3);
        return mNotification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** The children of a document once the fetch its listing started has run. */
    private Map<String, String> fetchedChildren(String documentId) throws Exception {
        children(documentId);
        NodeServices.run(mApp);
        return children(documentId);
    }

    /** Display name to document id of the children of a document. */
    private Map<String, String> children(String documentId) {
        Cursor c = mApp.getContentResolver().query(
                DocumentsContract.buildChildDocumentsUri(AUTHORITY, documentId), null, (Bundle) null, null);
        // LinkedHashMap keeps the cursor's row order; if two children share a display name, the
        // later id wins.
        Map<String, String> children = new LinkedHashMap<>();
        while (c.moveToNext()) {
            children.put(c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)),
                    c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID)));
        }
        c.close();
        return children;
    }
}
