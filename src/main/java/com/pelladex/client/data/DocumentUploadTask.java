/*
 * Runs one upload of a file that another app wrote through the documents provider. run reads the
 * file size, announces the task, then hands name and size to the inherited upload step, whose
 * start and progress hooks forward to the document callback. The returned response code selects
 * exactly one terminal event: finished, canceled or failed.
 */
package com.pelladex.client.data;

import android.content.Context;
import android.net.Uri;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.service.upload.UploadTask;
import com.pelladex.rest.PelladexResponseCode;

import java.io.File;

/**
 * Uploads a document written through PelladexDocumentsProvider (files/uploads/&lt;uploadId&gt;)
 * into its parent node with UploadTask's upload step; reports to its own callback, keyed by
 * document id. The written file stays: DocumentsProviderService copies it into the cache.
 */
public class DocumentUploadTask extends UploadTask {

    /**
     * Every event carries the document id next to the upload and batch ids, so the listener can
     * tie events back to the document the provider handed out.
     */
    public interface Callback {
        void onTaskCreated(int uploadId, int uploadBatchId, String documentId, String fileName);

        void onTaskStarted(int uploadId, int uploadBatchId, String documentId, String fileName, long totalBytes);

        void onTaskRunning(int uploadId, int uploadBatchId, String documentId, String fileName, long readBytes, long totalBytes);

        void onTaskFinished(int uploadId, int uploadBatchId, String documentId, String fileName, long nodeId, long totalBytes);

        void onTaskCanceled(int uploadId, int uploadBatchId, String documentId, String fileName);

        void onTaskFailed(int uploadId, int uploadBatchId, String documentId, String fileName, PelladexResponseCode code);
    }

    private final Callback mDocumentCallback;
    private final String mDocumentId;
    private final String mFileName;

    /**
     * The source Uri is the same files/uploads/<uploadId> file that getUploadFile returns, so the
     * provider and this task agree on the path only through uploadId.
     */
    public DocumentUploadTask(Callback callback, PelladexApplication application, int uploadId, int uploadBatchId,
                              String documentId, long parentNodeId, String fileName, int classification) {
        // A created document gets a free name, like any new file of the app.
        super(null, application, uploadId, uploadBatchId, 1, 1, parentNodeId,
                Uri.fromFile(getUploadFile(application, uploadId)), classification,
                PelladexConstants.ResolutionStrategy.AUTO_RENAME, false);
        mDocumentCallback = callback;
        mDocumentId = documentId;
        mFileName = fileName;
    }

    /**
     * Resolves <filesDir>/<FilePaths.UPLOADS>/<uploadId>; for upload id 42 the file is named "42".
     * The provider writes this file and reads its length, and this task uploads it.
     */
    static File getUploadFile(Context context, int uploadId) {
        return new File(new File(context.getFilesDir(), PelladexConstants.FilePaths.UPLOADS), Integer.toString(uploadId));
    }

    @Override
    public void run() {
        // The size is read once before the upload. File.length gives 0 for a missing file, and
        // that value is what onTaskFinished reports.
        long size = getUploadFile(mApplication, mUploadId).length();
        mDocumentCallback.onTaskCreated(mUploadId, mUploadBatchId, mDocumentId, mFileName);

        PelladexResponseCode code = upload(mFileName, size);
        if (code.isSuccess()) {
            mDocumentCallback.onTaskFinished(mUploadId, mUploadBatchId, mDocumentId, mFileName, mNodeId, size);
        } else if (code == PelladexResponseCode.CANCELLATION) {
            mDocumentCallback.onTaskCanceled(mUploadId, mUploadBatchId, mDocumentId, mFileName);
        } else {
            // Every code that is neither success nor CANCELLATION ends here with the code
            // attached, so the listener always gets one terminal event.
            mDocumentCallback.onTaskFailed(mUploadId, mUploadBatchId, mDocumentId, mFileName, code);
        }
    }

    @Override
    protected void onUploadStarted(long bytesTotal) {
        mDocumentCallback.onTaskStarted(mUploadId, mUploadBatchId, mDocumentId, mFileName, bytesTotal);
    }

    @Override
    protected void onUploadProgress(long bytesSend, long bytesTotal) {
        mDocumentCallback.onTaskRunning(mUploadId, mUploadBatchId, mDocumentId, mFileName, bytesSend, bytesTotal);
    }
}
