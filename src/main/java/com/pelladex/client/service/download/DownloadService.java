/*
 * Runs file downloads for nodes and reports their stages as broadcasts. Each start command names
 * an action and a node id. A download request first checks the download table: if the node is
 * recorded as finished, the service sends the finished event and refreshes the row's timestamp
 * instead of downloading; otherwise it starts a DownloadTask on a new thread. The task reports
 * back through the Callback methods, each of which turns one stage into a broadcast carrying the
 * node id and, where relevant, byte counts or an error code.
 */
package com.pelladex.client.service.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.rest.PelladexResponseCode;

public class DownloadService extends Service implements DownloadTask.Callback {

    public static final String ACTION_DOWNLOAD = "de.ima.sharev4.action.DOWNLOAD";
    public static final String ACTION_CANCEL = "de.ima.sharev4.action.CANCEL";

    public static final String EVENT_CREATED = "de.ima.sharev4.event.DOWNLOAD_CREATED";
    public static final String EVENT_STARTED = "de.ima.sharev4.event.DOWNLOAD_STARTED";
    public static final String EVENT_PROGRESS = "de.ima.sharev4.event.DOWNLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "de.ima.sharev4.event.DOWNLOAD_FINISHED";
    public static final String EVENT_FAILED = "de.ima.sharev4.event.DOWNLOAD_FAILED";
    public static final String EVENT_CANCELED = "de.ima.sharev4.event.DOWNLOAD_CANCELED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_BYTES_READ = "BYTES_READ";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    /**
     * Set in onCreate and handed to every DownloadTask. It is null until onCreate has run.
     */
    private PelladexApplication mApplication;

    /**
     * Holds only the most recently started task. Starting another download replaces this reference
     * without stopping the earlier task.
     */
    private DownloadTask mDownloadTask;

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
        String action = intent.getAction();
        // A missing action is rejected with IllegalStateException, and an unrecognised one with
        // UnsupportedOperationException from the default case.
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // Without EXTRA_NODE_ID the id defaults to 0, and that 0 is then used for the cache
        // lookup, the download or the cancel.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        switch (action) {
            case ACTION_DOWNLOAD:
                // Check if file is in cache
                if (checkIsFileInCache(nodeId)) {
                    notifyNodeIsInCache(nodeId);
                } else {
                    startDownload(nodeId);
                }
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // With START_NOT_STICKY, the system does not restart the service just to redeliver this
        // command if the process is killed.
        return START_NOT_STICKY;
    }

    private void startDownload(long nodeId) {
        mDownloadTask = new DownloadTask(mApplication, this, nodeId);
        new Thread(mDownloadTask).start();
    }

    /**
     * nodeId is not consulted. Cancel goes to whichever task was started last, and does nothing if
     * none has been started.
     */
    private void cancelDownload(long nodeId) {
        if (mDownloadTask != null) {
            mDownloadTask.cancelTask();
        }
    }

    @Override
    public void onTaskCreated(long nodeId) {
        Intent i = new Intent(EVENT_CREATED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskStarted(long nodeId, long bytesTotal) {
        Intent i = new Intent(EVENT_STARTED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(i);
    }

    @Override
    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {
        Intent i = new Intent(EVENT_PROGRESS);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        i.putExtra(EXTRA_BYTES_READ, bytesRead);
        i.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        sendBroadcast(i);
    }

    /**
     * bytesTotal is not forwarded. The event carries only the node id, the same shape as the one
     * notifyNodeIsInCache sends, so receivers cannot tell a finished download from a cache hit.
     */
    @Override
    public void onTaskFinished(long nodeId, long bytesTotal) {
        Intent i = new Intent(EVENT_FINISHED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        Intent i = new Intent(EVENT_CANCELED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);
    }

    @Override
    public void onTaskFailed(long nodeId, PelladexResponseCode code) {
        Intent i = new Intent(EVENT_FAILED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        // Receivers get the response code as the value of getNumber under EXTRA_ERROR_CODE.
        i.putExtra(EXTRA_ERROR_CODE, code.getNumber());
        sendBroadcast(i);
    }

    /**
     * Reads the status from column index 2 of the first download row; no row or a null cursor
     * means status 0. Only status 5 returns true; any other value returns false, so the file is
     * downloaded again.
     */
    private boolean checkIsFileInCache(long nodeId) {
        // Get download object
        Cursor downloadCursor = getContentResolver().query(PelladexProviderContract.Downloads.buildUri(nodeId), PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);

        int downloadStatus = 0;
        // Only the first row is read, and the cursor is closed before the status is evaluated, so
        // the switch below works on a plain int.
        if (downloadCursor != null && downloadCursor.moveToNext()) {
            downloadStatus = downloadCursor.getInt(2);
        }
        if (downloadCursor != null) {
            downloadCursor.close();
        }

        boolean fileIsInCache = false;

        switch (downloadStatus) {
            case PelladexConstants.DownloadStatus.NONE:
                Log.d(LOG_TAG, String.format("Node '%d' not in download cache.", nodeId));
                break;
            case PelladexConstants.DownloadStatus.CREATED:
            case PelladexConstants.DownloadStatus.STARTED:
            case PelladexConstants.DownloadStatus.RUNNING:
                // An unfinished download (or one whose process died) is not in the cache
                Log.d(LOG_TAG, String.format("Download for node '%d' not finished.", nodeId));
                break;
            case PelladexConstants.DownloadStatus.FINISHED:
                Log.d(LOG_TAG, String.format("Node '%d' found in download cache.", nodeId));
                fileIsInCache = true;
                break;
            default:
                Log.d(LOG_TAG, String.format("Download cache for node '%d' is invalid.", nodeId));
                break;
        }

        return fileIsInCache;
    }

    /**
     * Used on a cache hit in place of a task. Receivers get only EVENT_FINISHED, with no created,
     * started or progress event before it.
     */
    private void notifyNodeIsInCache(long nodeId) {
        // Manually notify clients
        Intent i = new Intent(EVENT_FINISHED);
        i.putExtra(EXTRA_NODE_ID, nodeId);
        sendBroadcast(i);

        // Manually update download
        ContentValues values = new ContentValues();
        // created_at is stored in whole seconds because integer division drops the milliseconds;
        // for example, 12,345 ms becomes 12.
        values.put("created_at", System.currentTimeMillis() / 1000);
        getContentResolver().update(PelladexProviderContract.Downloads.buildUri(nodeId), values, "_id", new String[] { String.valueOf(nodeId) });
    }
}
