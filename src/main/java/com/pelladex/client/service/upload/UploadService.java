/*
 * Receives upload and cancel intents on the main thread and runs each upload batch on a single
 * worker thread. Every URI of a batch gets its own UploadTask, which is run inline on that worker.
 * The task's callbacks come back on the worker: they record the file name, stop the batch after a
 * failed or canceled file, start follow-up services for finished files, and broadcast each event.
 * Cancellation crosses between the threads through mCanceledBatchIds, and through the hand-over
 * block in uploadBatch and the synchronized cancelUpload, which reaches the running task.
 */
package com.pelladex.client.service.upload;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.download.ThumbnailService;
import com.pelladex.client.util.FileUtils;
import com.pelladex.client.util.StringUtils;
import com.pelladex.client.util.TypeUtils;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that uploads batches of files, one batch and one file after another, and turns
 * UploadTask callbacks into broadcasts carrying the batch position.
 */
public class UploadService extends Service implements UploadTask.Callback {

    public static final String ACTION_UPLOAD = "de.ima.sharev4.action.UPLOAD";
    public static final String ACTION_CANCEL = "de.ima.sharev4.action.CANCEL";

    public static final String EVENT_STARTED = "de.ima.sharev4.event.UPLOAD_STARTED";
    public static final String EVENT_PROGRESS = "de.ima.sharev4.event.UPLOAD_PROGRESS";
    public static final String EVENT_FINISHED = "de.ima.sharev4.event.UPLOAD_FINISHED";
    public static final String EVENT_CANCELED = "de.ima.sharev4.event.UPLOAD_CANCELED";
    public static final String EVENT_FAILED = "de.ima.sharev4.event.UPLOAD_FAILED";

    public static final String EXTRA_UPLOAD_BATCH_ID = "UPLOAD_BATCH_ID";
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_URIS = "URIS";
    public static final String EXTRA_IS_PHOTO_UPLOAD = "IS_PHOTO_UPLOAD";
    public static final String EXTRA_FILE_NAME = "FILE_NAME";
    public static final String EXTRA_UPLOAD_ID = "UPLOAD_ID";
    public static final String EXTRA_UPLOAD_POS = "UPLOAD_POS";
    public static final String EXTRA_UPLOAD_TOTAL = "UPLOAD_TOTAL";
    public static final String EXTRA_BYTES_SEND = "BYTES_SEND";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private PelladexApplication mApplication;

    /**
     * Its single worker makes batches queue and run strictly one after another. It is replaced by
     * a fresh executor when every batch is canceled.
     */
    private ExecutorService mExecutor;

    /**
     * Added to by cancelUpload on the main thread and read by uploadBatch on the worker, hence the
     * synchronized set. Ids are never removed, so a canceled batch id stays canceled for the life
     * of the service.
     */
    private final Set<Integer> mCanceledBatchIds = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Guarded by this: the task now running and its batch id, so that cancelUpload can reach the
     * running task from the main thread.
     */
    private UploadTask mUploadTask;
    private int mUploadBatchId;

    // State of the running upload (worker thread only)
    private String mFileName;
    /**
     * Set by onTaskCanceled or onTaskFailed, which the task calls on the worker, and read by the
     * batch loop so the batch ends after the current file.
     */
    private boolean mIsBatchStopped;

    @Override
    public void onCreate() {
        super.onCreate();

        mApplication = (PelladexApplication) getApplication();
        mExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // Defaults to 0 when the extra is absent; for CANCEL, 0 means every batch.
        final int uploadBatchId = intent.getIntExtra(EXTRA_UPLOAD_BATCH_ID, 0);

        switch (action) {
            case ACTION_UPLOAD:
                final long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, 0);
                final ArrayList<Uri> uris = TypeUtils.toUriArrayList(intent.getStringArrayListExtra(EXTRA_URIS));
                final boolean isPhotoUpload = intent.getBooleanExtra(EXTRA_IS_PHOTO_UPLOAD, false);
                // The extras are read on the main thread and handed to the worker, so
                // onStartCommand returns without waiting for the upload.
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        uploadBatch(uploadBatchId, parentNodeId, uris, isPhotoUpload);
                    }
                });
                break;
            case ACTION_CANCEL:
                cancelUpload(uploadBatchId);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        return START_NOT_STICKY;
    }

    /**
     * Uploads the files of a batch one after another; a failed or canceled file ends the batch.
     */
    private void uploadBatch(int uploadBatchId, long parentNodeId, ArrayList<Uri> uris, boolean isPhotoUpload) {
        mIsBatchStopped = false;
        // Example with three URIs where the second fails: file 1 finishes, file 2's onTaskFailed
        // sets the flag, the loop stops, and file 3 never gets a task or an uploads row.
        for (int i = 0; i < uris.size() && !mIsBatchStopped; i++) {
            UploadTask task = new UploadTask(this, mApplication, mApplication.getStates().getUploadId(),
                    uploadBatchId, i + 1, uris.size(), parentNodeId, uris.get(i),
                    PelladexConstants.NodeClassification.PUBLIC, PelladexConstants.ResolutionStrategy.AUTO_RENAME, isPhotoUpload);
            // Publishing the task and checking the canceled set under the same lock as
            // cancelUpload means a cancel either finds this task or is already in the set; it
            // cannot fall between the two.
            synchronized (this) {
                mUploadTask = task;
                mUploadBatchId = uploadBatchId;
                if (mCanceledBatchIds.contains(uploadBatchId)) {
                    // A cancel that came before this task existed is applied here. The task still
                    // runs, writes its row and reports a cancellation, and that report stops the
                    // batch.
                    task.cancelTask();
                }
            }
            // run() blocks the worker until the file is done, and all callbacks below fire on this
            // thread meanwhile.
            task.run();
        }
        synchronized (this) {
            // Cleared so that a later cancel does not reach a task that has already ended.
            mUploadTask = null;
        }
    }

    /**
     * Cancels the batch's running and waiting files; batch id 0 (logout) cancels every batch.
     */
    private synchronized void cancelUpload(int uploadBatchId) {
        if (uploadBatchId == 0) {
            // shutdownNow drops queued batches and interrupts the worker. A new executor is
            // created so that uploads sent after this can still be queued.
            mExecutor.shutdownNow();
            mExecutor = Executors.newSingleThreadExecutor();
        } else {
            mCanceledBatchIds.add(uploadBatchId);
        }
        // A batch cancel reaches the running task only if it belongs to that batch; a queued batch
        // is stopped later through the set when its first task starts.
        if (mUploadTask != null && (uploadBatchId == 0 || uploadBatchId == mUploadBatchId)) {
            mUploadTask.cancelTask();
        }
    }

    @Override
    public void onTaskCreated(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri) {
        // The task has stored the file name in its uploads row
        Cursor cursor = getContentResolver().query(PelladexProviderContract.Uploads.buildUri(uploadId),
                PelladexProviderContract.Uploads.PROJECTION_ALL, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            // The fifth projected column of the uploads row is kept as the file name for this
            // file's broadcasts and for the image check in onTaskFinished.
            mFileName = cursor.getString(4);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void onTaskStarted(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, long bytesTotal) {
        sendBroadcast(createIntent(EVENT_STARTED, uploadId, uploadBatchId, uploadPos, uploadTotal, 0, bytesTotal));
    }

    @Override
    public void onTaskRunning(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, long bytesSend, long bytesTotal) {
        sendBroadcast(createIntent(EVENT_PROGRESS, uploadId, uploadBatchId, uploadPos, uploadTotal, bytesSend, bytesTotal));
    }

    @Override
    public void onTaskFinished(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, long nodeId, long bytesSend, boolean isTakePhotoUpload) {
        if (isTakePhotoUpload) {
            // The camera's temp file is no longer needed (thumbnail comes with the next fetch)
            new File(new File(getFilesDir(), PelladexConstants.FilePaths.UPLOADS), uploadUri.getLastPathSegment()).delete();
        } else if (StringUtils.contains(PelladexConstants.SupportedFileExtensions.IMAGE, FileUtils.getExtensionFromName(mFileName))) {
            Intent intent = new Intent(this, ThumbnailService.class);
            intent.setAction(ThumbnailService.ACTION_CREATE_FROM_URI);
            intent.putExtra(ThumbnailService.EXTRA_NODE_ID, nodeId);
            intent.setData(uploadUri);
            startService(intent);
        }

        // A file key creation request for the new node is started for every finished upload, photo
        // or not.
        Intent intent = new Intent(this, FileKeyCreatorService.class);
        intent.setAction(FileKeyCreatorService.ACTION_CREATE);
        intent.putExtra(FileKeyCreatorService.EXTRA_NODE_ID, nodeId);
        startService(intent);

        // bytesSend is passed as both sent and total so receivers see the file as fully
        // transferred.
        sendBroadcast(createIntent(EVENT_FINISHED, uploadId, uploadBatchId, uploadPos, uploadTotal, bytesSend, bytesSend));
    }

    @Override
    public void onTaskCanceled(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri) {
        mIsBatchStopped = true;
        // Sent bytes are reported as 0 for a canceled file, matching the 0 written to its uploads
        // row.
        sendBroadcast(createIntent(EVENT_CANCELED, uploadId, uploadBatchId, uploadPos, uploadTotal, 0, 0));
    }

    @Override
    public void onTaskFailed(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, PelladexResponseCode errorCode) {
        mIsBatchStopped = true;
        Intent intent = createIntent(EVENT_FAILED, uploadId, uploadBatchId, uploadPos, uploadTotal, 0, 0);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
        sendBroadcast(intent);
    }

    /**
     * Every event carries the current mFileName together with the ids and the batch position; the
     * byte counts are 0 for cancel and failure events.
     */
    private Intent createIntent(String action, int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, long bytesSend, long bytesTotal) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_FILE_NAME, mFileName);
        intent.putExtra(EXTRA_UPLOAD_ID, uploadId);
        intent.putExtra(EXTRA_UPLOAD_BATCH_ID, uploadBatchId);
        intent.putExtra(EXTRA_UPLOAD_POS, uploadPos);
        intent.putExtra(EXTRA_UPLOAD_TOTAL, uploadTotal);
        intent.putExtra(EXTRA_BYTES_SEND, bytesSend);
        intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
        return intent;
    }
}
