/*
 * Logs the user out in two phases: on the main thread it first records the current auth token,
 * sends cancel requests to the sync, thumbnail, download, upload and camera upload services,
 * clears the stored login, user and node data, asks the cache service to delete all files and
 * notifies the documents provider. Only afterwards does the background thread send the logout
 * request with the recorded token. The server's answer is only logged, so local data is gone
 * whether or not the server accepts the logout.
 */
package com.pelladex.client.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.data.DocumentsProviderHelper;
import com.pelladex.client.service.download.CacheService;
import com.pelladex.client.service.download.DownloadService;
import com.pelladex.client.service.download.ThumbnailService;
import com.pelladex.client.service.node.NodeSyncService;
import com.pelladex.client.service.upload.CameraUploadService;
import com.pelladex.client.service.upload.UploadService;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.rest.PelladexService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class LogoutTask extends AsyncTask<Void, Void, Void> {
    private static final String LOG_TAG = LogoutTask.class.getSimpleName();

    private final PelladexApplication mApplication;
    private final PelladexService mService;

    /**
     * Keeps the token after local data has been cleared, so doInBackground can still send it.
     */
    private String mOldAuthToken;

    public LogoutTask(PelladexApplication application) {
        mApplication = application;
        mService = mApplication.getPelladexService();
    }

    @Override
    protected void onPreExecute() {
        // Must be read before clearDatabase, which removes the token data.
        mOldAuthToken = mApplication.getCurrentAuthToken();

        stopServices();
        clearDatabase();
        removeFiles();
        // Runs after the local data and files have been dropped or queued for deletion.
        DocumentsProviderHelper.notifyRootChange(mApplication);
    }

    private void stopServices() {
        // stop node sync service:
        Intent cancelNodeSyncIntent = new Intent(mApplication, NodeSyncService.class);
        cancelNodeSyncIntent.setAction("de.ima.sharev4.action.CANCEL");
        // Each service is reached through startService with a cancel action, so the stop takes
        // effect when that service handles the intent, not before this method returns.
        mApplication.startService(cancelNodeSyncIntent);
        // stop thumbnail service:
        Intent cancelThumbnailIntent = new Intent(mApplication, ThumbnailService.class);
        cancelThumbnailIntent.setAction("de.ima.sharev4.action.CANCEL");
        mApplication.startService(cancelThumbnailIntent);
        // stop downloading service:
        Intent cancelDownloadIntent = new Intent(mApplication, DownloadService.class);
        cancelDownloadIntent.setAction("de.ima.sharev4.action.CANCEL");
        mApplication.startService(cancelDownloadIntent);
        // stop uploading service:
        Intent cancelUploadIntent = new Intent(mApplication, UploadService.class);
        cancelUploadIntent.setAction("de.ima.sharev4.action.CANCEL");
        mApplication.startService(cancelUploadIntent);
        // stop photo upload service:
        Intent cancelPhotoUploadIntent = new Intent(mApplication, CameraUploadService.class);
        cancelPhotoUploadIntent.setAction("de.ima.sharev4.action.CANCEL");
        mApplication.startService(cancelPhotoUploadIntent);
    }

    private void clearDatabase() {
        // clear db
        mApplication.removeTokenData();
        mApplication.removeAuthData();
        mApplication.removeEncryptionPassword();
        mApplication.removeNodeData();
        mApplication.removeUserData();
        mApplication.resetStates();
    }

    private void removeFiles() {
        // remove files
        Intent clearCache = new Intent(mApplication, CacheService.class);
        clearCache.setAction("de.ima.sharev4.action.DELETE_ALL");
        // File deletion is likewise asynchronous, left to the cache service.
        mApplication.startService(clearCache);
    }

    @Override
    protected Void doInBackground(Void ... voids) {
        Call<Void> call = mService.logout(mOldAuthToken);

        Response<Void> logoutResponse;
        try {
            // Interruption and IOException are logged and end the task; nothing is retried.
            logoutResponse = HttpUtils.executeHttpRequest(LOG_TAG, call);
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "Logout was canceled.");
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Logout failed: Communication Error!");
            return null;
        }

        if (logoutResponse.isSuccessful()) {
            // success
            Log.i(LOG_TAG, "Logout Success.");
        } else {
            // service error
            Log.i(LOG_TAG, "Logout failed: Service Error " + logoutResponse.code() + "!");
        }

        // Nothing goes back to the main thread; there is no onPostExecute and no callback.
        return null;
    }

}
