/*
 * Tests downloads and thumbnails. One test follows a tap in the browser through DownloadService to
 * the opened viewer intent, and checks that a second tap is a cache hit. Another runs DownloadTask
 * with this class as its Callback: onTaskRunning cancels mTask at the first progress, and
 * onTaskCanceled records it. That test then leaves the row in a non-finished status and checks
 * that the service downloads again. The last lets ThumbnailService create thumbnails for a room's
 * images.
 */
package com.pelladex.client.service.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.OpenableColumns;

import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.rest.PelladexResponseCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends TransferTestBase implements DownloadTask.Callback {

    /**
     * Set only in the cancel test; while null, progress callbacks do nothing.
     */
    private DownloadTask mTask;
    /**
     * Set by onTaskCanceled.
     */
    private boolean mCanceled;

    @Test
    public void tappedFileDownloadsWithProgressOpensAndOpensFromCacheOnSecondTap() throws Exception {
        // The file and its ancestors are stored locally, so the browser knows the node it is
        // handed.
        long fileId = fetch("/Documents/notes.txt", false);
        DirectoryActivity activity = startDirectory();

        activity.onFileClicked(fileId);
        runService(DownloadService.class);
        waitFor(event("DOWNLOAD_FINISHED"));

        byte[] content = mServer.node(fileId).content;
        // The event before last is the final progress, sent just before DOWNLOAD_FINISHED, so its
        // BYTES_READ equals the full length.
        Intent progress = mEvents.get(mEvents.size() - 2);
        assertEquals("de.ima.sharev4.event.DOWNLOAD_PROGRESS", progress.getAction());
        assertEquals(content.length, progress.getLongExtra("BYTES_READ", 0));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertArrayEquals(content, read(view.getData()));
        // The viewer's URI can be queried, and its display name is the node's name.
        Cursor opened = mApp.getContentResolver().query(view.getData(), null, null, null, null);
        assertTrue(opened.moveToNext());
        assertEquals("notes.txt", opened.getString(opened.getColumnIndex(OpenableColumns.DISPLAY_NAME)));

        // second tap: opened from the cache, no download
        activity.onFileClicked(fileId);
        // The second tap starts no service, so the file is opened straight from the cache.
        assertTrue(shadowOf(mApp).getAllStartedServices().isEmpty());
        assertEquals(view.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void canceledDownloadLeavesNoFileAndAnUnfinishedOneIsNoCacheHit() throws Exception {
        long fileId = fetch("/Documents/notes.txt", false);
        // A 1 MiB file makes progress arrive while bytes are still left, giving the callback the
        // chance to cancel.
        mServer.node(fileId).content = new byte[1024 * 1024];

        // canceled from the first progress on
        mTask = new DownloadTask(mApp, this, fileId);
        // runWithResult runs on the test thread and returns the result code rather than reporting
        // through a service.
        assertEquals(PelladexResponseCode.CANCELLATION, mTask.runWithResult());
        assertTrue(mCanceled);
        // The partly written file is removed after the cancel.
        assertFalse(downloadFile(fileId).exists());
        assertEquals(4, downloadStatus(fileId));

        // a row left running (its process died) is no cache hit: the service downloads again
        ContentValues values = new ContentValues();
        values.put("status", 3);
        // Only the row for this node is changed, through its own URI.
        mApp.getContentResolver().update(PelladexProviderContract.Downloads.buildUri(fileId), values, null, null);
        mApp.startService(new Intent(mApp, DownloadService.class)
                .setAction(DownloadService.ACTION_DOWNLOAD).putExtra("NODE_ID", fileId));
        runService(DownloadService.class);
        waitFor(event("DOWNLOAD_FINISHED"));
        // The file is downloaded again in full, not taken from the cache.
        assertEquals(1024 * 1024, downloadFile(fileId).length());
        assertEquals(5, downloadStatus(fileId));
    }

    @Test
    public void folderWithImagesGetsThumbnails() throws Exception {
        long roomId = fetch("/Photos", true);
        final long imageId = mServer.node("/Photos/sunset.png").id;
        mApp.getSettings().setThumbnailDownloadMobile(true);

        // NODE_ID is the room, not the image; the thumbnail is created for an image under it.
        mApp.startService(new Intent(mApp, ThumbnailService.class)
                .setAction(ThumbnailService.ACTION_CREATE_FROM_DOWNLOAD).putExtra("NODE_ID", roomId));
        runService(ThumbnailService.class);
        // Polls the node's has_thumbnail value until it reads 1.
        waitFor(() -> {
            Cursor c = mApp.getContentResolver().query(PelladexProviderContract.Nodes.buildUri(imageId),
                    new String[] { "has_thumbnail" }, null, null, null);
            c.moveToFirst();
            int status = c.getInt(0);
            c.close();
            return status == 1;
        });
        // The thumbnail is stored at thumbnails/<node id> under the files directory and must not
        // be empty.
        assertTrue(new File(mApp.getFilesDir(), "thumbnails/" + imageId).length() > 0);
    }

    private File downloadFile(long nodeId) {
        return new File(mApp.getFilesDir(), "downloads/" + nodeId);
    }

    @Override
    public void onTaskCreated(long nodeId) {
    }

    @Override
    public void onTaskStarted(long nodeId, long bytesTotal) {
    }

    @Override
    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {
        if (mTask != null) {
            mTask.cancelTask();
        }
    }

    @Override
    public void onTaskFinished(long nodeId, long bytesTotal) {
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        mCanceled = true;
    }

    @Override
    public void onTaskFailed(long nodeId, PelladexResponseCode code) {
    }
}
