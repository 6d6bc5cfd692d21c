package com.pelladex.client.data;

import android.net.Uri;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.service.upload.UploadTask;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Uploads a document written through PelladexDocumentsProvider (files/uploads/&lt;uploadId&gt;)
 * into its parent node with UploadTask's upload step; reports to its own callback, keyed by
 * document id. The written file stays: DocumentsProviderService copies it into the cache.
 */
public class DocumentUploadTask extends UploadTask {

    public interface Callback {
        void onTaskCreated(int uploadId, int uploadBatchId, String documentId, String fileName);

        void onTaskStarted(int uploadId, int uploadBatchId, String documentId, String fileName, long totalBytes);

        void onTaskRunning(int uploadId, int uploadBatchId, String documentId, String fileName, long readBytes, long totalBytes);

        void onTaskFinished(int uploadId, int uploadBatchId, String documentId, String fileName, long nodeId, long totalBytes);

        void onTaskCanceled(int uploadId, int uploadBatchId, String documentId, String fileName);

        void onTaskFailed(int uploadId, int uploadBatchId, String documentId, String fileName, PelladexResponseCode code);
    }

    private static final String LOG_TAG = DocumentUploadTask.class.getSimpleName();

    private final Callback mDocumentCallback;
    private final String mDocumentId;
    private final String mFileName;
    private final File mFile;

    public DocumentUploadTask(Callback callback, PelladexApplication application, int uploadId, int uploadBatchId,
                              String documentId, long parentNodeId, String fileName, int classification) {
        // A created document gets a free name, like any new file of the app.
        super(null, application, uploadId, uploadBatchId, 1, 1, parentNodeId,
                Uri.fromFile(getUploadFile(application, uploadId)), classification,
                PelladexConstants.ResolutionStrategy.AUTO_RENAME, false);
        mDocumentCallback = callback;
        mDocumentId = documentId;
        mFileName = fileName;
        mFile = getUploadFile(application, uploadId);
    }

    private static File getUploadFile(PelladexApplication application, int uploadId) {
        return new File(new File(application.getFilesDir(), PelladexConstants.FilePaths.UPLOADS), Integer.toString(uploadId));
    }

    @Override
    public void run() {
        long size = mFile.length();
        mDocumentCallback.onTaskCreated(mUploadId, mUploadBatchId, mDocumentId, mFileName);

        PelladexResponseCode code;
        InputStream in = null;
        try {
            in = new FileInputStream(mFile);
            mDocumentCallback.onTaskStarted(mUploadId, mUploadBatchId, mDocumentId, mFileName, size);
            code = upload(in, mFileName, size);
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Reading document '%s' failed! (%s)", mFile, e));
            code = PelladexResponseCode.FILE_IO_ERROR;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignore) {
                // ignore close error
            }
        }

        if (code.isSuccess()) {
            mDocumentCallback.onTaskFinished(mUploadId, mUploadBatchId, mDocumentId, mFileName, mNodeId, size);
        } else if (code == PelladexResponseCode.CANCELLATION) {
            mDocumentCallback.onTaskCanceled(mUploadId, mUploadBatchId, mDocumentId, mFileName);
        } else {
            mDocumentCallback.onTaskFailed(mUploadId, mUploadBatchId, mDocumentId, mFileName, code);
        }
    }

    @Override
    protected void onUploadProgress(long bytesSend, long bytesTotal) {
        mDocumentCallback.onTaskRunning(mUploadId, mUploadBatchId, mDocumentId, mFileName, bytesSend, bytesTotal);
    }
}
