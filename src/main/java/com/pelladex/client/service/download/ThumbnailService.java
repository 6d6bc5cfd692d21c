/*
 * Each start command queues work on a single-thread executor, so thumbnails are made one at a time
 * in arrival order. Work for a folder queries its children, keeps the image extensions, downloads
 * each file through a download token and passes the bytes to createThumbnail. Work for a URI reads
 * local content instead. createThumbnail scales the image down, writes a JPEG and records the
 * result in nodes.has_thumbnail. CANCEL interrupts the running job and replaces the executor, so
 * later commands still run.
 */
package com.pelladex.client.service.download;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.util.HttpUtils;
import com.pelladex.client.util.StringUtils;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.DownloadToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * Started service that makes thumbnails (files/thumbnails/<nodeId>) one after another: for the
 * images among a folder's children from their downloads, or for an uploaded image from its local
 * URI. Sets nodes.has_thumbnail; CANCEL drops the running and the waiting work.
 */
public class ThumbnailService extends Service {

    public static final String ACTION_CREATE_FROM_DOWNLOAD = "de.ima.sharev4.action.CREATE_FROM_DOWNLOAD";
    public static final String ACTION_CREATE_FROM_URI = "de.ima.sharev4.action.CREATE_FROM_URI";
    public static final String ACTION_CANCEL = "de.ima.sharev4.action.CANCEL";

    public static final String EXTRA_NODE_ID = "NODE_ID";

    private static final String LOG_TAG = ThumbnailService.class.getSimpleName();

    /**
     * Target edge length in pixels; the sample size keeps both sides at or above it.
     */
    private static final int THUMBNAIL_SIZE = 256;

    private PelladexApplication mApplication;

    /**
     * Replaced on CANCEL; it is reassigned only in onStartCommand, which runs on the main thread.
     */
    private ExecutorService mExecutor;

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
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // An intent without an action is rejected by throwing.
        String action = intent.getAction();
        if (action == null) {
            throw new IllegalStateException("Action missing!");
        }

        // A missing extra gives node id 0.
        final long nodeId = intent.getLongExtra(EXTRA_NODE_ID, 0);

        switch (action) {
            case ACTION_CREATE_FROM_DOWNLOAD:
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        createFromDownload(nodeId);
                    }
                });
                break;
            case ACTION_CREATE_FROM_URI:
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The URI is read inside the task, from the intent that the anonymous
                        // Runnable captured.
                        createFromUri(nodeId, intent.getData());
                    }
                });
                break;
            case ACTION_CANCEL:
                // shutdownNow interrupts the running task and discards the queued ones; the new
                // executor takes the commands that arrive afterwards.
                mExecutor.shutdownNow();
                mExecutor = Executors.newSingleThreadExecutor();
                break;
            default:
                throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
        }

        // After being killed, the service is not recreated unless new starts are pending, so
        // queued work is lost then.
        return START_NOT_STICKY;
    }

    /**
     * Downloads the unencrypted images among the children of parentNodeId that have no
     * thumbnail. Not done over mobile data unless the settings allow it.
     */
    private void createFromDownload(long parentNodeId) {
        // All the work is skipped on mobile data unless the setting allows it; other connection
        // types always proceed.
        if (mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE
                && !mApplication.getSettings().isThumbnailDownloadMobile()) {
            return;
        }

        // The SQL selects unencrypted file children that still lack a thumbnail; the image
        // extension check is done per row in Java.
        Cursor cursor = getContentResolver().query(PelladexProviderContract.Nodes.CONTENT_URI,
                new String[] { "_id", "extension" },
                "parent_id = ? AND type = ? AND has_thumbnail = ? AND is_encrypted = 0",
                new String[] { Long.toString(parentNodeId), PelladexConstants.NodeTypes.FILE,
                        Integer.toString(PelladexConstants.ThumbnailStatus.HAS_NO_THUMBNAIL) }, null);
        if (cursor == null) {
            return;
        }

        PelladexService service = mApplication.getPelladexService();
        try {
            // The interrupt flag set by CANCEL stops the loop between nodes; a request that throws
            // InterruptedException also ends it.
            while (cursor.moveToNext() && !Thread.currentThread().isInterrupted()) {
                long nodeId = cursor.getLong(0);
                if (!StringUtils.contains(PelladexConstants.SupportedFileExtensions.IMAGE, cursor.getString(1))) {
                    continue;
                }

                Response<DownloadToken> tokenResponse = HttpUtils.executeHttpRequest(LOG_TAG,
                        service.getDownloadToken(mApplication.getAuthToken(), nodeId));
                // A failed token or download skips only this node, which keeps HAS_NO_THUMBNAIL
                // and is picked up by a later run.
                if (!tokenResponse.isSuccessful()) {
                    Log.e(LOG_TAG, String.format("Download token for thumbnail of node '%d' failed!", nodeId));
                    continue;
                }
                Response<ResponseBody> response = HttpUtils.executeHttpRequest(LOG_TAG,
                        service.downloadFile(tokenResponse.body().token));
                if (!response.isSuccessful()) {
                    Log.e(LOG_TAG, String.format("Download for thumbnail of node '%d' failed!", nodeId));
                    continue;
                }
                // bytes() loads the whole image into memory. An IOException here or in
                // createThumbnail ends the loop for all remaining nodes.
                createThumbnail(nodeId, response.body().bytes());
            }
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "Thumbnail creation was canceled.");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Server communication failed at thumbnail creation!", e);
        } finally {
            cursor.close();
        }
    }

    private void createFromUri(long nodeId, Uri uri) {
        try {
            // The whole stream is buffered, since createThumbnail decodes the bytes twice.
            InputStream in = getContentResolver().openInputStream(uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            createThumbnail(nodeId, out.toByteArray());
        } catch (IOException | SecurityException e) {
            Log.e(LOG_TAG, String.format("Reading URI '%s' failed! (%s)", uri, e));
        }
    }

    /**
     * Decodes the image scaled down by a power of two to about THUMBNAIL_SIZE and stores it as
     * JPEG; an image that does not decode is marked corrupted.
     */
    private void createThumbnail(long nodeId, byte[] bytes) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass decodes only the dimensions into outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while both halved sides stay at least 256. For 4000 by 3000: 2
        // gives 2000 by 1500, 4 gives 1000 by 750, 8 gives 500 by 375, and 16 would give 250 on
        // the long side, so the image decodes at 8 as 500 by 375. An image under 512 on either
        // side keeps 1.
        while (options.outWidth / (options.inSampleSize * 2) >= THUMBNAIL_SIZE
                && options.outHeight / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        // Returns null when the bytes are not a decodable image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        int status = PelladexConstants.ThumbnailStatus.CORRUPTED_IMAGE;
        if (bitmap != null) {
            File file = new File(new File(getFilesDir(), PelladexConstants.FilePaths.THUMBNAILS), Long.toString(nodeId));
            OutputStream out = new FileOutputStream(file);
            try {
                // Compressed at JPEG quality 80 into the node's thumbnail file, overwriting any
                // earlier one.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                out.close();
            }
            bitmap.recycle();
            status = PelladexConstants.ThumbnailStatus.HAS_THUMBNAIL;
        }

        // The node row is written in both outcomes, so a decode failure is recorded as
        // CORRUPTED_IMAGE instead of leaving the node as it was.
        ContentValues values = new ContentValues();
        values.put("has_thumbnail", status);
        getContentResolver().update(PelladexProviderContract.Nodes.buildUri(nodeId), values, null, null);
    }
}
