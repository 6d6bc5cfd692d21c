/*
 * Deletes cached files kept under the app's files directory and keeps the database in step with
 * what was removed. The IntentService worker thread handles each request one at a time. The cache
 * action clears downloaded files and images, skipping any whose download is still in progress,
 * then removes their rows and resets the node's download status. The thumbnail action deletes
 * every thumbnail and marks each node as having none, while the delete-all action empties four
 * directories without touching the database.
 */
package com.pelladex.client.service.download;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;

import java.io.File;

public class CacheService extends IntentService {

    public static final String ACTION_DELETE_ALL = "de.ima.sharev4.action.DELETE_ALL";

    public static final String ACTION_DELETE_CACHE = "de.ima.sharev4.action.DELETE_CACHE";
    public static final String ACTION_DELETE_THUMBNAILS = "de.ima.sharev4.action.DELETE_THUMBNAILS";

    public static final String EVENT_CACHE_DELETED = "de.ima.sharev4.event.CACHE_DELETED";
    public static final String EVENT_THUMBNAILS_DELETED = "de.ima.sharev4.event.THUMBNAILS_DELETED";

    private static final String LOG_TAG = CacheService.class.getSimpleName();

    public CacheService() {
        super(CacheService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // Switching on a String throws NullPointerException when the action is null. An action
        // that matches no case is ignored without any broadcast.
        switch (action) {
            case ACTION_DELETE_CACHE:
                handleDeleteCache();
                break;
            case ACTION_DELETE_THUMBNAILS:
                handleDeleteThumbnails();
                break;
            case ACTION_DELETE_ALL:
                handleDeleteAll();
                break;
        }
    }

    /**
     * Files are cleared before images. EVENT_CACHE_DELETED goes out after both loops even when
     * entries were skipped or failed to delete, so a receiver cannot assume the directories are
     * empty.
     */
    private void handleDeleteCache() {
        deleteFileCache();

        deleteImageCache();

        // Notify that cache has been deleted
        sendBroadcast(new Intent(EVENT_CACHE_DELETED));
    }

    /**
     * Every entry in downloads must be named by its node id. Long.parseLong throws
     * NumberFormatException for any other name, which ends the loop and leaves the later entries
     * in place.
     */
    private void deleteFileCache() {
        File dir = new File(getFilesDir().getAbsolutePath() + "/downloads");
        for (String fileName : dir.list()) {
            long nodeId = Long.parseLong(fileName);

            if (isFileDownloading(nodeId) || isFileInUse(nodeId)) {
                continue;
            }

            // Delete cached file
            Log.d(LOG_TAG, String.format("Deleting cached file '%s'.", fileName));
            File file = new File(dir, fileName);
            // The file is removed first and the database is updated only on success, so a file
            // that could not be deleted keeps its rows and its status.
            boolean result = file.delete();
            if (!result) {
                Log.e(LOG_TAG, String.format("Cached file '%s' could not be deleted!", fileName));
                continue;
            }

            // Update database (WARNING: race condition possible, database update could fail)
            updateFileTables(nodeId);
        }
    }

    /**
     * Looks up the node's download row and reads the status from column index 2 of PROJECTION_ALL.
     * It returns true only for CREATED, STARTED or RUNNING; a null cursor, no row, or any other
     * status gives false, so the file counts as deletable.
     */
    private boolean isFileDownloading(long nodeId) {
        // Get download object
        Cursor downloadCursor = getContentResolver().query(PelladexProviderContract.Downloads.buildUri(nodeId), PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);

        boolean isFileDownloading = false;
        if (downloadCursor != null && downloadCursor.moveToNext()) {
            // Analyze status of download object; if download status is not finished, don't update database

            int downloadStatus = downloadCursor.getInt(2);

            switch (downloadStatus) {
                case PelladexConstants.DownloadStatus.CREATED:
                case PelladexConstants.DownloadStatus.STARTED:
                case PelladexConstants.DownloadStatus.RUNNING:
                    // Download is running, don't delete file from cache
                    isFileDownloading = true;
                    break;
            }
        }

        if (downloadCursor != null) {
            downloadCursor.close();
        }

        return isFileDownloading;
    }

    private boolean isFileInUse(long nodeId) {
        // TODO: IMPLEMENT
        return false;
    }

    /**
     * Deletes the node's rows from both the download table and the file table, then sets the
     * node's download_status to NONE so later lookups treat it as not cached.
     */
    private void updateFileTables(long nodeId) {
        // Remove corresponding objects from download and file tables
        getContentResolver().delete(PelladexProviderContract.Downloads.buildUri(nodeId), null, null);
        getContentResolver().delete(PelladexProviderContract.Files.buildUri(nodeId), null, null);

        // Clear download status on corresponding node
        ContentValues values = new ContentValues();
        values.put("download_status", PelladexConstants.DownloadStatus.NONE);
        getContentResolver().update(PelladexProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }

    /**
     * Runs the same pass as deleteFileCache over the images directory, but consults the image
     * download table; names there must likewise parse as node ids.
     */
    private void deleteImageCache() {
        File dir = new File(getFilesDir().getAbsolutePath() + "/images");
        for (String fileName : dir.list()) {
            long nodeId = Long.parseLong(fileName);

            if (isImageDownloading(nodeId) || isImageInUse(nodeId)) {
                continue;
            }

            // Delete cached image
            Log.d(LOG_TAG, String.format("Deleting cached image '%s'.", fileName));
            File file = new File(dir, fileName);
            boolean result = file.delete();
            if (!result) {
                Log.e(LOG_TAG, String.format("Cached image '%s' could not be deleted!", fileName));
                continue;
            }

            // Update database (WARNING: race condition possible, database update could fail)
            updateImageTables(nodeId);
        }
    }

    /**
     * Applies the same status test as isFileDownloading against the image download table: true
     * only for CREATED, STARTED or RUNNING at column index 2.
     */
    private boolean isImageDownloading(long nodeId) {
        // Get download object
        Cursor downloadCursor = getContentResolver().query(PelladexProviderContract.ImageDownloads.buildUri(nodeId), PelladexProviderContract.ImageDownloads.PROJECTION_ALL, null, null, null);

        boolean isImageDownloading = false;
        if (downloadCursor != null && downloadCursor.moveToNext()) {
            // Analyze status of download object; if download status is not finished, don't update database

            int downloadStatus = downloadCursor.getInt(2);

            switch (downloadStatus) {
                case PelladexConstants.DownloadStatus.CREATED:
                case PelladexConstants.DownloadStatus.STARTED:
                case PelladexConstants.DownloadStatus.RUNNING:
                    // Download is running, don't delete file from cache
                    isImageDownloading = true;
                    break;
            }
        }

        if (downloadCursor != null) {
            downloadCursor.close();
        }

        return isImageDownloading;
    }

    private boolean isImageInUse(long nodeId) {
        // TODO: IMPLEMENT
        return false;
    }

    /**
     * Unlike updateFileTables, this deletes only the image download row and leaves the file table
     * alone. The node's download_status is still reset to NONE, in the same column the file path
     * uses.
     */
    private void updateImageTables(long nodeId) {
        // Remove corresponding objects from download table
        getContentResolver().delete(PelladexProviderContract.ImageDownloads.buildUri(nodeId), null, null);

        // Clear download status on corresponding node
        ContentValues values = new ContentValues();
        values.put("download_status", PelladexConstants.DownloadStatus.NONE);
        getContentResolver().update(PelladexProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }

    /**
     * Thumbnails are deleted without any in-progress check. The node id is parsed only after the
     * delete succeeds, so a failed delete skips both the parse and the database update.
     */
    private void handleDeleteThumbnails() {
        File dir = new File(getFilesDir().getAbsolutePath() + "/thumbnails");
        for (String fileName : dir.list()) {
            // Delete cached thumbnails
            Log.d(LOG_TAG, String.format("Deleting thumbnail '%s'.", fileName));
            File file = new File(dir, fileName);
            boolean result = file.delete();
            if (!result) {
                Log.d(LOG_TAG, String.format("Thumbnail '%s' could not be deleted!", fileName));
                continue;
            }

            // Update database (WARNING: race condition possible, database update could fail)
            long nodeId = Long.parseLong(fileName);
            ContentValues values = new ContentValues();
            // Sets has_thumbnail to HAS_NO_THUMBNAIL so the node row no longer reports a thumbnail
            // for the removed file.
            values.put("has_thumbnail", PelladexConstants.ThumbnailStatus.HAS_NO_THUMBNAIL);
            getContentResolver().update(PelladexProviderContract.Nodes.buildUri(nodeId), values, null, null);
        }

        sendBroadcast(new Intent(EVENT_THUMBNAILS_DELETED));
    }

    /**
     * Empties downloads, uploads, images and thumbnails without checking for running downloads,
     * updating any table or sending a broadcast. Node rows therefore keep whatever cached or
     * thumbnail status they had.
     */
    private void handleDeleteAll() {
        // Delete all cache objects
        clearDirectory(new File(getFilesDir().getAbsolutePath() + "/downloads"));
        clearDirectory(new File(getFilesDir().getAbsolutePath() + "/uploads"));
        clearDirectory(new File(getFilesDir().getAbsolutePath() + "/images"));
        clearDirectory(new File(getFilesDir().getAbsolutePath() + "/thumbnails"));
    }

    /**
     * Deletes each direct entry with File.delete, which does not recurse. A non-empty subdirectory
     * fails and is logged, and the loop goes on to the next entry.
     */
    private void clearDirectory(File dir) {
        for (String fileName : dir.list()) {
            // Delete file from cache
            Log.d(LOG_TAG, String.format("Deleting file '%s/%s'.", dir.getPath(), fileName));
            File file = new File(dir, fileName);
            boolean result = file.delete();
            if (!result) {
                Log.e(LOG_TAG, String.format("File '%s/%s' could not be deleted!", dir.getPath(), fileName));
            }
        }
    }
}
