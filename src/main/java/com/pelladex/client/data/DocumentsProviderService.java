/*
 * Runs document uploads that arrive as start intents and reports how each one ends. onStartCommand
 * reads the upload extras and passes them to upload, which checks them and runs a
 * DocumentUploadTask on a new thread with this service as the task's callback. When the task
 * reports success, the uploaded file is copied from the uploads directory into the downloads
 * directory under the new node id and recorded as a finished download through the content
 * provider. The node is then handed to FileKeyCreatorService and announced with a notification and
 * an EVENT_FINISHED broadcast. A start or a failure produces its own broadcast keyed by the
 * document id, while a cancellation is only logged.
 */
package com.pelladex.client.data;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract.Downloads;
import com.pelladex.client.data.PelladexProviderContract.Nodes;
import com.pelladex.client.service.upload.FileKeyCreatorService;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Started-only service: upload passes this instance as the task callback, so the onTask* methods
 * below are how an upload's result comes back here.
 */
public class DocumentsProviderService extends Service implements DocumentUploadTask.Callback {

    /**
     * Action and extra keys a caller puts on the start intent; ACTION_UPLOAD is the only action
     * onStartCommand accepts.
     */
    public static final String ACTION_UPLOAD = "de.ima.sharev4.action.UPLOAD_DOC";
    public static final String EXTRA_DOCUMENT_ID = "DOCUMENT_ID";
    public static final String EXTRA_UPLOAD_ID = "UPLOAD_ID";
    public static final String EXTRA_PARENT_NODE_ID = "PARENT_NODE_ID";
    public static final String EXTRA_FILE_NAME = "FILE_NAME";

    /**
     * Broadcast actions for upload outcomes; each carries EXTRA_DOCUMENT_ID, and EVENT_FAILED also
     * carries the response code's number under EXTRA_ERROR_CODE.
     */
    public static final String EVENT_STARTED = "de.ima.sharev4.event.UPLOAD_DOC_STARTED";
    public static final String EVENT_FINISHED = "de.ima.sharev4.event.UPLOAD_DOC_FINISHED";
    public static final String EVENT_FAILED = "de.ima.sharev4.event.UPLOAD_DOC_FAILED";
    public static final String EXTRA_ERROR_CODE = "ERROR_CODE";

    private static final String LOG_TAG = "DocumentsService";

    /**
     * Both are set in onCreate and used by upload and the callbacks, so none of those may run
     * before onCreate.
     */
    private PelladexApplication mApplication;
    private DocumentsProviderNotifier mNotifier;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; work arrives only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The cast throws ClassCastException unless the running Application is a
        // PelladexApplication, which supplies the batch id, files directory and content resolver
        // used below.
        this.mApplication = (PelladexApplication) getApplication();
        this.mNotifier = new DocumentsProviderNotifier(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart this service with a null intent, which this check
        // skips so nothing runs.
        if (intent != null) {
            String action = intent.getAction();

            if (action == null) {
                throw new IllegalStateException("Action missing!");
            }

            // Get extras
            String documentId = intent.getStringExtra(EXTRA_DOCUMENT_ID);
            // -1 marks a missing extra for both ids and upload rejects it; documentId may stay
            // null and is passed on as is.
            int uploadId = intent.getIntExtra(EXTRA_UPLOAD_ID, -1);
            long parentNodeId = intent.getLongExtra(EXTRA_PARENT_NODE_ID, -1);
            String fileName = intent.getStringExtra(EXTRA_FILE_NAME);

            // Any action other than ACTION_UPLOAD throws, so every accepted intent starts one
            // upload.
            switch(intent.getAction()) {
                case ACTION_UPLOAD:
                    upload(uploadId, documentId, parentNodeId, fileName);
                    break;

                default:
                    throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
            }
        }

        return START_STICKY;
    }

    private void upload(int uploadId, String documentId, long parentNodeId, String fileName) {
        // A rejected request only logs: no task starts and no event is broadcast, so listeners
        // hear nothing about it.
        if ((uploadId == -1) || (parentNodeId == -1) || (fileName == null)) {
            Log.e(LOG_TAG, "Invalid upload!");
        }

        else {
            Log.d(LOG_TAG, "Creating document upload.");
            // The batch id from the application's shared state is stamped on the task and comes
            // back in every callback.
            int uploadBatchId = this.mApplication.getStates().getUploadBatchId();
            DocumentUploadTask uploadTask = new DocumentUploadTask(this, this.mApplication, uploadId, uploadBatchId, documentId,
                    parentNodeId, fileName, PelladexConstants.NodeClassification.PUBLIC);

            Log.d(LOG_TAG, "Starting document upload.");
            // Each upload gets its own new thread, so onStartCommand returns without waiting and
            // several uploads can run at once.
            new Thread(uploadTask).start();
        }
    }

    @Override
    public void onTaskCreated(int uploadId, int uploadBatchId, String documentId, String fileName) {}

    @Override
    public void onTaskStarted(int uploadId, int uploadBatchId, String documentId, String fileName, long totalBytes) {
        Log.d(LOG_TAG, String.format("Document upload '%s' started.", fileName));

        Intent eventIntent = new Intent(EVENT_STARTED);
        eventIntent.putExtra(EXTRA_DOCUMENT_ID, documentId);

        sendBroadcast(eventIntent);
    }

    @Override
    public void onTaskRunning(int uploadId, int uploadBatchId, String documentId, String fileName, long readBytes, long totalBytes) {
    }

    @Override
    public void onTaskFinished(int uploadId, int uploadBatchId, String documentId, String fileName, long nodeId, long totalBytes) {
        // Order matters: the copy and the download rows are written before the key service starts
        // and before EVENT_FINISHED goes out, so a receiver of the event can already find the node
        // marked as downloaded when the copy succeeded.
        Log.d(LOG_TAG, String.format("Document upload '%s' finished.", fileName));

        // Insert file into cache
        this.insertIntoFileCache(uploadId, nodeId);

        // Create file keys
        this.createFileKeys(nodeId);

        // Show notification
        this.mNotifier.showUploadSuccess(fileName);

        // Send event
        Intent eventIntent = new Intent(EVENT_FINISHED);
        eventIntent.putExtra(EXTRA_DOCUMENT_ID, documentId);

        sendBroadcast(eventIntent);
    }

    @Override
    public void onTaskCanceled(int uploadId, int uploadBatchId, String documentId, String fileName) {
        // A cancel sends no broadcast and no notification, so listeners waiting for EVENT_FINISHED
        // or EVENT_FAILED get neither.
        Log.d(LOG_TAG, String.format("Document upload '%s' canceled.", fileName));
    }

    @Override
    public void onTaskFailed(int uploadId, int uploadBatchId, String documentId, String fileName, PelladexResponseCode code) {
        Log.d(LOG_TAG, String.format("Document upload '%s' failed.", fileName));

        // Show notification
        this.mNotifier.showUploadError(fileName, code);

        // Send event
        Intent eventIntent = new Intent(EVENT_FAILED);
        eventIntent.putExtra(EXTRA_DOCUMENT_ID, documentId);
        // code must not be null here; receivers read its getNumber value back from
        // EXTRA_ERROR_CODE.
        eventIntent.putExtra(EXTRA_ERROR_CODE, code.getNumber());

        sendBroadcast(eventIntent);
    }

    /**
     * Copies the uploaded file into the download directory and records it as a finished download
     * of the node. For uploadId 7 and nodeId 1234 the copy goes from files/uploads/7 to
     * files/downloads/1234.
     */
    private void insertIntoFileCache(int uploadId, long nodeId) {
        // Prepare directories
        File uploadDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/uploads");
        File downloadDir = new File(mApplication.getFilesDir().getAbsolutePath() + "/downloads");

        // Prepare files
        File srcFile = new File(uploadDir, Integer.toString(uploadId));
        File dstFile = new File(downloadDir, Long.toString(nodeId));

        // A missing source file only logs and skips both the copy and the database writes.
        if (!srcFile.exists()) {
            Log.e(LOG_TAG, String.format("File IO error at opening file '%d'!", uploadId));
        }

        // Copy uploaded file into download cache
        else  {
            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                // The size is read before copying and stored as both bytes_read and bytes_total,
                // so a 5000-byte file is recorded as 5000 of 5000 bytes.
                long fileSize = srcFile.length();

                inputStream = new FileInputStream(srcFile.getAbsolutePath());
                outputStream = new FileOutputStream(dstFile.getAbsolutePath());

                byte[] buffer = new byte[8192];
                int bytes;

                // read returns -1 only at end of file, and write uses the count actually read, so
                // a short last chunk is written without padding.
                while ((bytes = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytes);
                }

                try {
                    // Closing here flushes the copy before the rows are written; the finally block
                    // also covers the path where an exception skips this one.
                    if (outputStream != null) outputStream.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignore) {
                    //ignore close error
                }

                // Finally write into database
                ContentValues values = new ContentValues();

                values.put("_id", nodeId);
                values.put("status", PelladexConstants.DownloadStatus.FINISHED);
                // created_at is stored in whole seconds since the epoch.
                values.put("created_at", System.currentTimeMillis() / 1000);
                values.put("bytes_read", fileSize);
                values.put("bytes_total", fileSize);
                values.putNull("error_code");

                // The provider inserts with replace, so an existing downloads row with the same
                // _id is overwritten instead of failing.
                this.mApplication.getContentResolver().insert(Downloads.CONTENT_URI, values);

                values = new ContentValues();
                values.put("download_status", PelladexConstants.DownloadStatus.FINISHED);

                // Marks the node itself as downloaded through its single-row URI, which the
                // provider turns into a match on _id.
                this.mApplication.getContentResolver().update(Nodes.buildUri(nodeId), values, null, null);

            } catch (IOException ex) {
                // Any read or write failure lands here after the copy has begun, so neither
                // database write happens and the node is not recorded as downloaded.
                Log.e(LOG_TAG, String.format("File IO error at reading image from uri '%d'! " +
                        "(Exception message: %s)", uploadId, ex.getMessage()));

            } finally {
                try {
                    if (outputStream != null) outputStream.close();
                    if (inputStream != null) inputStream.close();
                } catch (IOException ignore) {
                    //ignore close error
                }
            }
        }
    }

    private void createFileKeys(long nodeId) {
        // Starts FileKeyCreatorService as a separate started service with its create action and
        // the node id under NODE_ID; this method does not wait for the keys.
        Intent createIntent = new Intent(this, FileKeyCreatorService.class);
        createIntent.setAction("de.ima.sharev4.action.CREATE");
        createIntent.putExtra("NODE_ID", nodeId);

        startService(createIntent);
    }
}
