/*
 * Runs one file upload from start to end on the caller's thread. run() reads the name and size of
 * the URI, inserts the uploads row, then calls upload(), whose response code picks the final
 * status and callback. upload() opens the input stream, and the private overload does every server
 * step through TransferTask.execute, so cancelTask() turns any pending step into a CANCELLATION
 * result. mNodeId is set only once the server has completed the upload. Subclasses can override
 * upload(), onUploadStarted and onUploadProgress.
 */
package com.pelladex.client.service.upload;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.download.DownloadTask;
import com.pelladex.client.service.download.TransferTask;
import com.pelladex.client.service.node.FetchNodeTask;
import com.pelladex.client.service.node.NodeFetchException;
import com.pelladex.client.util.FileUtils;
import com.pelladex.crypto.model.CryptoException;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.FileEncryptionCipher;
import com.pelladex.crypto.model.model.EncryptedFileKey;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.crypto.model.model.UserPublicKey;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.CompleteFileUploadRequest;
import com.pelladex.rest.model.CreateFileUploadRequest;
import com.pelladex.rest.model.FileUpload;
import com.pelladex.rest.model.Node;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Response;

/**
 * Uploads one file (a content URI) into a parent node: opens the upload channel, sends the bytes
 * in chunks (encrypted with a new file key in an encrypted room), completes the upload and stores
 * the new node locally. The uploads row follows the statuses; callbacks run on the task's thread.
 */
public class UploadTask extends TransferTask {

    /**
     * Called in order: onTaskCreated, then onTaskStarted once the file stream is open, then
     * onTaskRunning after each sent chunk, and finally exactly one of finished, canceled or
     * failed.
     */
    public interface Callback {
        void onTaskCreated(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri);

        void onTaskStarted(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, long bytesTotal);

        void onTaskRunning(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, long bytesSend, long bytesTotal);

        void onTaskFinished(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, long nodeId, long bytesSend, boolean isTakePhotoUpload);

        void onTaskCanceled(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri);

        void onTaskFailed(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, PelladexResponseCode errorCode);
    }

    private static final String LOG_TAG = UploadTask.class.getSimpleName();

    /**
     * Each read fills up to 1 MiB, which bounds both the buffer in memory and the plain bytes
     * behind one chunk request.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    protected final PelladexApplication mApplication;
    private final PelladexService mService;
    private final Callback mCallback;
    protected final int mUploadId;
    protected final int mUploadBatchId;
    private final int mUploadPos;
    private final int mUploadTotal;
    private final long mParentNodeId;
    private final Uri mUri;
    private final int mClassification;
    private final String mResolutionStrategy;
    private final boolean mIsTakePhotoUpload;

    /** Id of the uploaded node, set by a successful upload(). */
    protected long mNodeId;

    public UploadTask(Callback callback, PelladexApplication application, int uploadId, int uploadBatchId,
                      int uploadPos, int uploadTotal, long parentNodeId, Uri uri, int classification,
                      String resolutionStrategy, boolean isTakePhotoUpload) {
        mCallback = callback;
        mApplication = application;
        mService = application.getPelladexService();
        mUploadId = uploadId;
        mUploadBatchId = uploadBatchId;
        mUploadPos = uploadPos;
        mUploadTotal = uploadTotal;
        mParentNodeId = parentNodeId;
        mUri = uri;
        mClassification = classification;
        mResolutionStrategy = resolutionStrategy;
        mIsTakePhotoUpload = isTakePhotoUpload;
    }

    @Override
    public void run() {
        // Name and size, else the last segment of the path (as CameraUploadService)
        String fileName = null;
        long size = 0;
        Cursor cursor = null;
        try {
            // Access to the URI may have been revoked, in which case the query throws a
            // SecurityException; that is only logged, and the fallback name is used.
            cursor = mApplication.getContentResolver().query(mUri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                fileName = cursor.getString(0);
                size = cursor.getLong(1);
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, String.format("Reading URI '%s' failed! (%s)", mUri, e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // If the provider returned no row or no name, the name comes from the URI path and the
        // size stays 0.
        if (fileName == null) {
            fileName = FileUtils.getFileNameFromPath(mUri.getLastPathSegment());
        }

        ContentValues values = new ContentValues();
        // The row is keyed by the upload id the caller passed; created_at is stored in seconds,
        // and bytes_total may be 0 when the size is unknown.
        values.put("_id", mUploadId);
        values.put("batch_id", mUploadBatchId);
        values.put("parent_id", mParentNodeId);
        values.put("uri", mUri.toString());
        values.put("name", fileName);
        values.put("created_at", System.currentTimeMillis() / 1000);
        values.put("status", PelladexConstants.UploadStatus.CREATED);
        values.put("bytes_send", 0);
        values.put("bytes_total", size);
        values.putNull("error_code");
        mApplication.getContentResolver().insert(PelladexProviderContract.Uploads.CONTENT_URI, values);
        // The callback comes after the insert so the receiver can already read the row, as
        // UploadService does for the file name.
        mCallback.onTaskCreated(mUploadId, mUploadBatchId, mUploadPos, mUploadTotal, mUri);

        PelladexResponseCode code = upload(fileName, size);
        if (code.isSuccess()) {
            // On success the row records size as bytes sent. On cancel or failure, sent bytes are
            // reset to 0, and only a failure stores an error code.
            updateUpload(PelladexConstants.UploadStatus.FINISHED, size, null);
            mCallback.onTaskFinished(mUploadId, mUploadBatchId, mUploadPos, mUploadTotal, mUri, mNodeId, size, mIsTakePhotoUpload);
        } else if (code == PelladexResponseCode.CANCELLATION) {
            Log.d(LOG_TAG, String.format("Upload of '%s' was canceled.", fileName));
            updateUpload(PelladexConstants.UploadStatus.CANCELED, 0, null);
            mCallback.onTaskCanceled(mUploadId, mUploadBatchId, mUploadPos, mUploadTotal, mUri);
        } else {
            Log.e(LOG_TAG, String.format("Upload of '%s' failed with '%d'!", fileName, code.getNumber()));
            updateUpload(PelladexConstants.UploadStatus.FAILED, 0, code);
            mCallback.onTaskFailed(mUploadId, mUploadBatchId, mUploadPos, mUploadTotal, mUri, code);
        }
    }

    /**
     * The upload step (shared with DocumentUploadTask): reads the file of the URI, opens the
     * upload channel in the parent, sends the bytes, encrypted with a new file key in an encrypted
     * room, completes the upload with the user's own wrapped file key and stores the new node
     * locally (mNodeId). Start and progress go to onUploadStarted and onUploadProgress.
     */
    protected PelladexResponseCode upload(String fileName, long size) {
        InputStream in = null;
        try {
            in = mApplication.getContentResolver().openInputStream(mUri);
            // Started is reported only after the stream opened, so a file that cannot be opened
            // goes straight from created to failed.
            onUploadStarted(size);
            return upload(in, fileName, size);
        } catch (SecurityException e) {
            // SecurityException here means the app may no longer read the URI; an IOException,
            // including a file that is not found, becomes a file I/O error.
            return PelladexResponseCode.PERMISSION_NO_READ_EXTERNAL;
        } catch (IOException e) {
            Log.e(LOG_TAG, String.format("Reading URI '%s' failed! (%s)", mUri, e));
            return PelladexResponseCode.FILE_IO_ERROR;
        } finally {
            try {
                // The stream is always closed here, whatever the result; a failing close does not
                // change the returned code.
                if (in != null) in.close();
            } catch (IOException ignore) {
                // ignore close error
            }
        }
    }

    private PelladexResponseCode upload(InputStream in, String fileName, long size) {
        try {
            // Encrypted room: new file key, encrypted later for the user's own public key
            FileEncryptionCipher cipher = null;
            PlainFileKey fileKey = null;
            UserPublicKey publicKey = null;
            // For an encrypted parent, the user's key pair is fetched before the channel is
            // opened, so a key error ends the upload before any server upload exists.
            if (DownloadTask.isNodeEncrypted(mApplication, mParentNodeId)) {
                Response<UserKeyPairContainer> keyPairResponse = execute(
                        mService.getUserKeyPair(mApplication.getAuthToken()));
                if (!keyPairResponse.isSuccessful()) {
                    return PelladexErrorParser.parseUserKeyPairQueryError(keyPairResponse);
                }
                publicKey = FileKeyCreatorService.convert(keyPairResponse.body()).getUserPublicKey();
                fileKey = CryptoWrapper.getInstance().generateFileKey();
                cipher = CryptoWrapper.getInstance().createFileEncryptionCipher(fileKey);
            }

            // Open upload channel
            CreateFileUploadRequest request = new CreateFileUploadRequest();
            request.parentId = mParentNodeId;
            request.name = fileName;
            request.size = size;
            request.classification = mClassification;
            // The returned token identifies the channel for every chunk request and for the
            // completion request.
            Response<FileUpload> uploadResponse = execute(mService.createFileUpload(mApplication.getAuthToken(), request));
            if (!uploadResponse.isSuccessful()) {
                return PelladexErrorParser.parseUploadError(uploadResponse);
            }
            String uploadToken = uploadResponse.body().token;

            // Send bytes
            byte[] buffer = new byte[CHUNK_SIZE];
            long bytesSend = 0;
            long offset = 0;
            int n;
            // readChunk returns 0 only at end of stream, so an empty file sends no plain chunks
            // and goes straight to completion.
            while ((n = readChunk(in, buffer)) > 0) {
                // Without a cipher, the read buffer itself is sent. With one, processBytes may
                // return more or fewer bytes than were read, so the encrypted output's own length
                // is used.
                byte[] chunk = cipher != null ? cipher.processBytes(buffer, 0, n) : buffer;
                int length = cipher != null ? chunk.length : n;
                PelladexResponseCode code = sendChunk(uploadToken, chunk, length, offset);
                if (code != null) {
                    return code;
                }
                // offset counts bytes sent to the server and drives the Content-Range, while
                // bytesSend counts plain bytes read for progress against size. Example,
                // unencrypted 2.5 MiB file: chunks of 1048576, 1048576 and 524288 bytes go at
                // offsets 0, 1048576 and 2097152.
                offset += length;
                bytesSend += n;
                onUploadProgress(bytesSend, size);
            }

            // Complete upload
            CompleteFileUploadRequest completeRequest = new CompleteFileUploadRequest();
            completeRequest.fileName = fileName;
            completeRequest.resolutionStrategy = mResolutionStrategy;
            if (cipher != null) {
                // The cipher's final output goes after the last chunk at the running offset; if it
                // is empty, sendChunk skips the request.
                byte[] rest = cipher.doFinal();
                PelladexResponseCode code = sendChunk(uploadToken, rest, rest.length, offset);
                if (code != null) {
                    return code;
                }
                // The new file key is wrapped with the user's own public key and sent with the
                // completion request.
                EncryptedFileKey encryptedFileKey = CryptoWrapper.getInstance().encryptFileKey(fileKey, publicKey);
                completeRequest.fileKey = FileKeyCreatorService.convert(encryptedFileKey);
            }
            Response<Node> nodeResponse = execute(mService.completeFileUpload(uploadToken, completeRequest));
            if (!nodeResponse.isSuccessful()) {
                return PelladexErrorParser.parseUploadError(nodeResponse);
            }

            // Store new node locally
            mNodeId = nodeResponse.body().id;
            new FetchNodeTask(mApplication).fetch(mNodeId);
            return PelladexResponseCode.SUCCESS;
        } catch (InterruptedException e) {
            // execute throws this when the task was canceled before or after a server call.
            return PelladexResponseCode.CANCELLATION;
        } catch (IOException e) {
            // Cancelling the running call makes it fail with an IOException, so a canceled task
            // reports CANCELLATION instead of a network error.
            if (isCanceled()) {
                return PelladexResponseCode.CANCELLATION;
            }
            Log.e(LOG_TAG, String.format("Server communication failed at upload of '%s'!", fileName), e);
            return PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
        } catch (CryptoException e) {
            Log.e(LOG_TAG, String.format("Encryption of '%s' failed!", fileName), e);
            return PelladexResponseCode.CRYPTO_ERROR;
        } catch (NodeFetchException e) {
            return e.getCode();
        }
    }

    protected void onUploadStarted(long bytesTotal) {
        // The row moves to STARTED with 0 bytes before any chunk is sent.
        updateUpload(PelladexConstants.UploadStatus.STARTED, 0, null);
        mCallback.onTaskStarted(mUploadId, mUploadBatchId, mUploadPos, mUploadTotal, mUri, bytesTotal);
    }

    protected void onUploadProgress(long bytesSend, long bytesTotal) {
        // Called after every sent chunk with the plain bytes read so far, so the row and the
        // broadcast advance in steps of up to 1 MiB.
        updateUpload(PelladexConstants.UploadStatus.RUNNING, bytesSend, null);
        mCallback.onTaskRunning(mUploadId, mUploadBatchId, mUploadPos, mUploadTotal, mUri, bytesSend, bytesTotal);
    }

    /**
     * Sends length bytes of chunk written at offset; returns null on success, else the error.
     */
    private PelladexResponseCode sendChunk(String uploadToken, byte[] chunk, int length, long offset)
            throws InterruptedException, IOException {
        // A zero-length chunk needs no request; this covers an empty final cipher output.
        if (length == 0) {
            return null;
        }
        String contentRange = "bytes " + offset + "-" + (offset + length - 1) + "/*";
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), chunk, 0, length);
        Response<Void> response = execute(mService.uploadFileChunk(uploadToken, contentRange, body));
        return response.isSuccessful() ? null : PelladexErrorParser.parseUploadError(response);
    }

    private static int readChunk(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        int n;
        // read may return fewer bytes than asked, so reading repeats until the buffer is full or
        // the stream ends; only the last chunk of a file can be short.
        while (total < buffer.length && (n = in.read(buffer, total, buffer.length - total)) != -1) {
            total += n;
        }
        return total;
    }

    private void updateUpload(int status, long bytesSend, PelladexResponseCode errorCode) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("bytes_send", bytesSend);
        // The error code is written only when given, so on success or cancel the column keeps the
        // null set at insert.
        if (errorCode != null) {
            values.put("error_code", errorCode.getNumber());
        }
        mApplication.getContentResolver().update(PelladexProviderContract.Uploads.buildUri(mUploadId), values, null, null);
    }
}
