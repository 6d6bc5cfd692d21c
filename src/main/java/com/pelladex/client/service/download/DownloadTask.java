/*
 * Runs one download on the calling thread. download() inserts the status row and marks the node.
 * transfer() fetches a download token, and for an encrypted node also the key pair and file key,
 * then streams the body into the cache file, decrypting chunk by chunk. download() then maps the
 * outcome to a final status and deletes the file unless it succeeded. Progress goes both into the
 * row and to the Callback, throttled by time, and cancellation seen through isCanceled() ends the
 * read loop as CANCELLATION.
 */
package com.pelladex.client.service.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.upload.FileKeyCreatorService;
import com.pelladex.crypto.model.CryptoException;
import com.pelladex.crypto.model.CryptoWrapper;
import com.pelladex.crypto.model.FileDecryptionCipher;
import com.pelladex.crypto.model.model.EncryptedFileKey;
import com.pelladex.crypto.model.model.PlainFileKey;
import com.pelladex.crypto.model.model.UserPrivateKey;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.DownloadToken;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.rest.model.UserKeyPairContainer;
import com.pelladex.rest.parser.PelladexErrorParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Downloads a file into the download cache (files/downloads/<nodeId>) and keeps its downloads row
 * and the node's download status up to date. A file of an encrypted room is decrypted with the
 * user's file key on the way. Callbacks run on the thread that runs the task.
 */
public class DownloadTask extends TransferTask {

    /**
     * Called in the order created, started, any number of running, then exactly one of finished,
     * canceled or failed; onTaskStarted is skipped when transfer() stops before the body arrives.
     */
    public interface Callback {
        void onTaskCreated(long nodeId);

        void onTaskStarted(long nodeId, long bytesTotal);

        void onTaskRunning(long nodeId, long bytesRead, long bytesTotal);

        void onTaskFinished(long nodeId, long bytesTotal);

        void onTaskCanceled(long nodeId);

        void onTaskFailed(long nodeId, PelladexResponseCode code);
    }

    private static final String LOG_TAG = DownloadTask.class.getSimpleName();

    /**
     * Read size per loop pass: 65536 bytes.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Minimum milliseconds between progress updates of the row and the callback.
     */
    private static final long PROGRESS_INTERVAL = 200;

    private final PelladexApplication mApplication;
    private final PelladexService mService;
    private final Callback mCallback;
    private final long mNodeId;

    public DownloadTask(PelladexApplication application, Callback callback, long nodeId) {
        mApplication = application;
        mService = application.getPelladexService();
        mCallback = callback;
        mNodeId = nodeId;
    }

    @Override
    public void run() {
        // The result is dropped here; callers that need the code call runWithResult directly.
        runWithResult();
    }

    /**
     * ImageDownloadTask overrides this to change only the directory and the table; run() goes
     * through this method, so the override applies there too.
     */
    public PelladexResponseCode runWithResult() {
        return download(PelladexConstants.FilePaths.DOWNLOADS, PelladexProviderContract.Downloads.CONTENT_URI);
    }

    /**
     * Downloads the node into files/<dirName>/<nodeId>, writing the row of tableUri (keyed by node
     * id) through the statuses created, started, running and finished, canceled or failed.
     */
    protected PelladexResponseCode download(String dirName, Uri tableUri) {
        // The file name is the node id alone, so a later download of the same node writes to the
        // same file.
        File file = new File(new File(mApplication.getFilesDir(), dirName), Long.toString(mNodeId));

        ContentValues values = new ContentValues();
        values.put("_id", mNodeId);
        // Seconds since the epoch, not milliseconds.
        values.put("created_at", System.currentTimeMillis() / 1000);
        values.put("bytes_read", 0);
        values.put("bytes_total", 0);
        values.putNull("error_code");
        values.put("status", PelladexConstants.DownloadStatus.CREATED);
        // Inserted before any network call, so the row exists for every later update on rowUri.
        mApplication.getContentResolver().insert(tableUri, values);
        updateNodeStatus(PelladexConstants.DownloadStatus.CREATED);
        mCallback.onTaskCreated(mNodeId);

        Uri rowUri = PelladexProviderContract.buildUri(tableUri, mNodeId);
        PelladexResponseCode code;
        try {
            code = transfer(file, rowUri);
        } catch (InterruptedException e) {
            code = PelladexResponseCode.CANCELLATION;
        } catch (IOException e) {
            // A canceled call ends the transfer with an IOException
            Log.e(LOG_TAG, String.format("Server communication failed at download of node '%d'!", mNodeId), e);
            // isCanceled() decides whether the IOException counts as a cancellation or as a
            // network error.
            code = isCanceled() ? PelladexResponseCode.CANCELLATION : PelladexResponseCode.NETWORK_COMMUNICATION_ERROR;
        } catch (CryptoException e) {
            Log.e(LOG_TAG, String.format("Decryption of node '%d' failed!", mNodeId), e);
            code = PelladexResponseCode.CRYPTO_ERROR;
        }

        values = new ContentValues();
        // Success leaves bytes_read at the last throttled value; when the length is known, the
        // final-chunk condition in transfer() makes that equal to bytes_total.
        if (code.isSuccess()) {
            values.put("status", PelladexConstants.DownloadStatus.FINISHED);
            mApplication.getContentResolver().update(rowUri, values, null, null);
            updateNodeStatus(PelladexConstants.DownloadStatus.FINISHED);
            // Reports the size of the file on disk, which for an encrypted node is the decrypted
            // size and may differ from bytes_total.
            mCallback.onTaskFinished(mNodeId, file.length());
            return code;
        }

        // No partial file stays in the cache
        file.delete();
        if (code == PelladexResponseCode.CANCELLATION) {
            Log.d(LOG_TAG, String.format("Download of node '%d' was canceled.", mNodeId));
            values.put("status", PelladexConstants.DownloadStatus.CANCELED);
            mApplication.getContentResolver().update(rowUri, values, null, null);
            updateNodeStatus(PelladexConstants.DownloadStatus.CANCELED);
            mCallback.onTaskCanceled(mNodeId);
        } else {
            Log.e(LOG_TAG, String.format("Download of node '%d' failed with '%d'!", mNodeId, code.getNumber()));
            values.put("status", PelladexConstants.DownloadStatus.FAILED);
            // Only the failure path fills error_code; the insert set it to null.
            values.put("error_code", code.getNumber());
            mApplication.getContentResolver().update(rowUri, values, null, null);
            updateNodeStatus(PelladexConstants.DownloadStatus.FAILED);
            mCallback.onTaskFailed(mNodeId, code);
        }
        return code;
    }

    private PelladexResponseCode transfer(File file, Uri rowUri)
            throws InterruptedException, IOException, CryptoException {
        // Get download token
        Response<DownloadToken> tokenResponse = execute(
                mService.getDownloadToken(mApplication.getAuthToken(), mNodeId));
        // Every early return leaves the row at CREATED until download() writes FAILED.
        if (!tokenResponse.isSuccessful()) {
            return PelladexErrorParser.parseDownloadError(tokenResponse);
        }

        // Encrypted file: open the user's file key with the private key and the stored password
        FileDecryptionCipher cipher = null;
        if (isNodeEncrypted(mApplication, mNodeId)) {
            String password = mApplication.getEncryptionPassword();
            // Without a stored password, no key request is made and the download fails with
            // CRYPTO_PASSWORD_MISSING.
            if (password == null) {
                return PelladexResponseCode.CRYPTO_PASSWORD_MISSING;
            }
            Response<UserKeyPairContainer> keyPairResponse = execute(
                    mService.getUserKeyPair(mApplication.getAuthToken()));
            if (!keyPairResponse.isSuccessful()) {
                return PelladexErrorParser.parseUserKeyPairQueryError(keyPairResponse);
            }
            Response<FileKeyContainer> fileKeyResponse = execute(
                    mService.getFileKey(mApplication.getAuthToken(), mNodeId));
            if (!fileKeyResponse.isSuccessful()) {
                return PelladexErrorParser.parseFileKeyQueryError(fileKeyResponse);
            }

            // Both responses are converted to crypto model types; decryptFileKey then opens the
            // encrypted file key with the private key and the password.
            UserPrivateKey privateKey = FileKeyCreatorService.convert(keyPairResponse.body()).getUserPrivateKey();
            EncryptedFileKey encryptedFileKey = FileKeyCreatorService.convert(fileKeyResponse.body());

            PlainFileKey fileKey = CryptoWrapper.getInstance().decryptFileKey(encryptedFileKey, privateKey, password);
            cipher = CryptoWrapper.getInstance().createFileDecryptionCipher(fileKey);
        }

        Response<ResponseBody> response = execute(mService.downloadFile(tokenResponse.body().token));
        if (!response.isSuccessful()) {
            return PelladexErrorParser.parseDownloadError(response);
        }

        ResponseBody body = response.body();
        // contentLength() is -1 when the server sends no length, and that value is then stored as
        // bytes_total.
        long bytesTotal = body.contentLength();
        ContentValues values = new ContentValues();
        values.put("status", PelladexConstants.DownloadStatus.STARTED);
        values.put("bytes_total", bytesTotal);
        mApplication.getContentResolver().update(rowUri, values, null, null);
        mCallback.onTaskStarted(mNodeId, bytesTotal);

        // The node goes straight from CREATED to RUNNING; only the row records STARTED.
        updateNodeStatus(PelladexConstants.DownloadStatus.RUNNING);
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            long bytesRead = 0;
            long lastProgress = 0;
            int n;
            // Cancellation is checked before each read, so at most one more chunk is written after
            // it is requested.
            while (!isCanceled() && (n = in.read(buffer)) != -1) {
                // The cipher returns its own array, whose full length is written; plain data
                // writes only the first n bytes of the shared buffer.
                byte[] data = cipher != null ? cipher.processBytes(buffer, 0, n) : buffer;
                out.write(data, 0, cipher != null ? data.length : n);
                // bytesRead counts downloaded bytes, which for an encrypted file are ciphertext
                // bytes.
                bytesRead += n;

                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always reports. After that there is
                // about one update per 200 ms, plus the chunk that reaches bytesTotal. With an
                // unknown length of -1, only the time rule applies.
                if (now - lastProgress >= PROGRESS_INTERVAL || bytesRead == bytesTotal) {
                    lastProgress = now;
                    values = new ContentValues();
                    values.put("status", PelladexConstants.DownloadStatus.RUNNING);
                    values.put("bytes_read", bytesRead);
                    mApplication.getContentResolver().update(rowUri, values, null, null);
                    mCallback.onTaskRunning(mNodeId, bytesRead, bytesTotal);
                }
            }
            if (isCanceled()) {
                // Thrown rather than returned, so that download() treats it like an interrupted
                // request, as CANCELLATION.
                throw new InterruptedException();
            }
            if (cipher != null) {
                // doFinal writes out what the cipher still holds after the last chunk; without it
                // the decrypted file would be incomplete.
                out.write(cipher.doFinal());
            }
        } finally {
            // Both streams are closed on every exit, including cancellation and crypto errors.
            out.close();
            body.close();
        }
        return PelladexResponseCode.SUCCESS;
    }

    /**
     * Writes download_status into the node's own row, separate from the downloads row.
     */
    private void updateNodeStatus(int status) {
        ContentValues values = new ContentValues();
        values.put("download_status", status);
        mApplication.getContentResolver().update(PelladexProviderContract.Nodes.buildUri(mNodeId), values, null, null);
    }

    /**
     * Reads column 9 (is_encrypted) of the local node; any positive value counts as encrypted.
     */
    public static boolean isNodeEncrypted(PelladexApplication application, long nodeId) {
        Cursor cursor = application.getContentResolver().query(PelladexProviderContract.Nodes.buildUri(nodeId),
                PelladexProviderContract.Nodes.PROJECTION_BASIC, null, null, null);
        boolean isEncrypted = false;
        // A null cursor or a missing node counts as not encrypted.
        if (cursor != null && cursor.moveToNext()) {
            isEncrypted = cursor.getInt(9) > 0;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isEncrypted;
    }

    /**
     * Whether the download of the row (of Downloads or ImageDownloads) finished and its file is
     * still there.
     */
    public static boolean isCached(Context context, Uri rowUri, File file) {
        // Column 2 of the result is read as the status; with no row, the status stays 0.
        Cursor cursor = context.getContentResolver().query(rowUri,
                PelladexProviderContract.Downloads.PROJECTION_ALL, null, null, null);
        int status = 0;
        if (cursor != null && cursor.moveToNext()) {
            status = cursor.getInt(2);
        }
        if (cursor != null) {
            cursor.close();
        }
        // Both conditions are needed: a finished row whose file was removed is not cached, and
        // neither is a file whose download is still running.
        return status == PelladexConstants.DownloadStatus.FINISHED && file.exists();
    }
}
