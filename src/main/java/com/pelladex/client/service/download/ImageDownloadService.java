/*
 * Runs each image download on its own thread, one per node id, and turns the task's callbacks into
 * broadcast intents. Start intents carry an action and a node id: a download registers a new task
 * in the map unless that node already has one, and a cancel asks the registered task to stop. The
 * finished, canceled and failed callbacks drop the node's entry, so a later request for it starts
 * a new task. Progress callbacks are not passed on.
 */
package com.pelladex.client.service.download;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelladex.client.PelladexApplication;
import com.pelladex.rest.PelladexResponseCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageDownloadService extends Service
        implements DownloadTask.Callback {

    public static final String ACTION_DOWNLOAD =
            "de.ima.sharev4.action.DOWNLOAD";
    public static final String ACTION_CANCEL =
            "de.ima.sharev4.action.CANCEL";

    public static final String EVENT_CREATED =
            "de.ima.sharev4.event.IMAGE_DOWNLOAD_CREATED";
    public static final String EVENT_STARTED =
            "de.ima.sharev4.event.IMAGE_DOWNLOAD_STARTED";
    public static final String EVENT_FINISHED =
            "de.ima.sharev4.event.IMAGE_DOWNLOAD_FINISHED";
    public static final String EVENT_CANCELED =
            "de.ima.sharev4.event.IMAGE_DOWNLOAD_CANCELED";
    public static final String EVENT_FAILED =
            "de.ima.sharev4.event.IMAGE_DOWNLOAD_FAILED";

    public static final String EXTRA_NODE_ID = "NODE_ID";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private PelladexApplication mApplication;

    /**
     * Holds the running task for each node id, so each node has at most one task at a time.
     */
    private Map<Long, ImageDownloadTask> mImageDownloadTasks;

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (PelladexApplication) getApplication();
        // The task callbacks remove entries from their worker threads.
        mImageDownloadTasks = new ConcurrentHashMap<>();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // A start intent without an action throws instead of being ignored.
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // A missing node id reads as 0, and 0 is then handled like any other id.
        long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        switch (action) {
            case ACTION_DOWNLOAD:
                startDownload(nodeId);
                break;
            case ACTION_CANCEL:
                cancelDownload(nodeId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported " +
                        "action '" + action + "'!");
        }

        // Do not restart service
        return START_NOT_STICKY;
    }

    private void startDownload(long nodeId) {
        // Two download intents for node 7 start one thread, because the second finds the key
        // already present.
        if (!mImageDownloadTasks.containsKey(nodeId)) {
            ImageDownloadTask task =
                    new ImageDownloadTask(mApplication, this, nodeId);
            // Put before the start, so a task that ends at once finds its entry to remove.
            mImageDownloadTasks.put(nodeId, task);

            new Thread(task).start();
        }
    }

    private void cancelDownload(long nodeId) {
        ImageDownloadTask task = mImageDownloadTasks.get(nodeId);
        // A cancel for a node with no running task does nothing and broadcasts nothing.
        if (task != null) {
            task.cancelTask();
        }
    }

    @Override
    public void onTaskCreated(long nodeId) {
        Intent intent = new Intent(EVENT_CREATED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);

        sendBroadcast(intent);
    }

    @Override
    public void onTaskStarted(long nodeId, long bytesTotal) {
        Intent intent = new Intent(EVENT_STARTED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);

        sendBroadcast(intent);
    }

    @Override
    public void onTaskRunning(long nodeId, long bytesRead, long bytesTotal) {

    }

    @Override
    public void onTaskFinished(long nodeId, long bytesTotal) {
        // The entry goes before the broadcast, so a receiver's new request for this node is not
        // ignored as a duplicate.
        mImageDownloadTasks.remove(nodeId);

        Intent intent = new Intent(EVENT_FINISHED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);

        sendBroadcast(intent);
    }

    @Override
    public void onTaskCanceled(long nodeId) {
        mImageDownloadTasks.remove(nodeId);

        Intent intent = new Intent(EVENT_CANCELED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);

        sendBroadcast(intent);
    }

    @Override
    public void onTaskFailed(long nodeId, PelladexResponseCode code) {
        mImageDownloadTasks.remove(nodeId);

        Intent intent = new Intent(EVENT_FAILED);
        intent.putExtra(EXTRA_NODE_ID, nodeId);
        // The code is sent as its number, under EXTRA_ERROR_CODE.
        intent.putExtra(EXTRA_ERROR_CODE, code.getNumber());

        sendBroadcast(intent);
    }
}
