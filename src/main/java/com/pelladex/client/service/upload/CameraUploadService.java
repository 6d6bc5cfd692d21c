/*
 * Uploads new camera photos and, if configured, videos from the device media store to a configured
 * folder, one item at a time in ascending media id order. Start intents from the observer job, the
 * camera receiver or the notification pass checks on settings, network and read permission, then
 * launch a single worker thread; cancel and config-change intents interrupt or restart it. The id
 * of the last uploaded item, kept in the application's states, is the shared cursor: the first
 * start sets it to the newest existing item so only later media are uploaded, and the worker
 * advances it after each success. Progress, completion, cancellation and failure go out as
 * broadcasts that CameraUploadNotifier turns into a notification.
 */
package com.pelladex.client.service.upload;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.service.download.ThumbnailService;
import com.pelladex.client.util.DbUtils;
import com.pelladex.client.util.FileUtils;
import com.pelladex.rest.PelladexResponseCode;

public class CameraUploadService extends Service {

	public static final String ACTION_START = "de.ima.sharev4.action.START";
	public static final String ACTION_CANCEL = "de.ima.sharev4.action.CANCEL";
	public static final String ACTION_CONFIG_CHANGE_UPLOAD_MOBILE = "de.ima.sharev4.action.CONFIG_CHANGE_UPLOAD_MOBILE";
	public static final String ACTION_CONFIG_CHANGE_UPLOAD_FOLDER = "de.ima.sharev4.action.CONFIG_CHANGE_UPLOAD_FOLDER";
	public static final String ACTION_CONFIG_CHANGE_UPLOAD_ID = "de.ima.sharev4.action.CONFIG_CHANGE_UPLOAD_ID";

	public static final String EVENT_STARTED = "de.ima.sharev4.event.CAMERA_UPLOAD_STARTED";
	public static final String EVENT_PROGRESS = "de.ima.sharev4.event.CAMERA_UPLOAD_PROGRESS";
	public static final String EVENT_FINISHED = "de.ima.sharev4.event.CAMERA_UPLOAD_FINISHED";
	public static final String EVENT_CANCELED = "de.ima.sharev4.event.CAMERA_UPLOAD_CANCELED";
	public static final String EVENT_FAILED = "de.ima.sharev4.event.CAMERA_UPLOAD_FAILED";

	public static final String EXTRA_FILE_NAME = "FILE_NAME";
	public static final String EXTRA_BYTES_SEND = "BYTES_SEND";
	public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";
	public static final String EXTRA_ERROR_CODE = "ERROR_CODE";
	public static final String EXTRA_CONFIG_NEW_VALUE = "CONFIG_NEW_VALUE";

	/**
	 * Milliseconds, so 30 s, that the worker waits after finding a first item and before
	 * uploading. Not final, so tests can shorten it.
	 */
	static long START_DELAY = 30000;

	private static final String LOG_TAG = CameraUploadService.class.getSimpleName();

	private PelladexApplication mApplication;
	private WorkerThread mWorkerThread;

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
		if (action == null) {
			throw new IllegalStateException("Action missing!");
		}
		switch (action) {
			case ACTION_START:
				startUpload();
				break;
			case ACTION_CANCEL:
				stopUpload();
				break;
			case ACTION_CONFIG_CHANGE_UPLOAD_MOBILE:
				onConfigChangeUploadMobile(intent.getBooleanExtra(EXTRA_CONFIG_NEW_VALUE, false));
				break;
			case ACTION_CONFIG_CHANGE_UPLOAD_FOLDER:
				onConfigChangeUploadFolder();
				break;
			case ACTION_CONFIG_CHANGE_UPLOAD_ID:
				onConfigChangeUploadId();
				break;
			default:
				throw new UnsupportedOperationException("Unsupported action '" + action + "'!");
		}

		// START_NOT_STICKY: if the process is killed, the service is not recreated until another
		// intent arrives, and the next ACTION_START resumes from the stored last id.
		return START_NOT_STICKY;
	}

	private void startUpload() {
		// The checks run in order and return silently, except a missing read permission, which is
		// reported as a failure so the notification can show it.
		if (!mApplication.getSettings().isCameraUploadEnabled()) {
			return;
		}

		if (mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE && !mApplication.getSettings().isCameraUploadMobile()) {
			return;
		}

		if (!mApplication.hasReadExternalStoragePermission()) {
			sendBroadcast(EVENT_FAILED, null, PelladexResponseCode.PERMISSION_NO_READ_EXTERNAL);
			return;
		}

		// -1 means no id has been stored yet. The newest matching id, or 0 if there is none, is
		// stored, so media taken before the first start are skipped.
		if (mApplication.getStates().getLastCameraUploadId() == -1) {
			int lastId = getLastPhotoVideoId(mApplication.getSettings().getCameraUploadItems());
			mApplication.getStates().setLastCameraUploadId(lastId);
		}

		// Only one worker runs at a time; a start request during an upload is absorbed, and the
		// running loop still picks up new media because it queries again after every item.
		if (mWorkerThread == null || !mWorkerThread.isAlive()) {
			Log.d(LOG_TAG, "Starting camera upload.");
			mWorkerThread = new WorkerThread();
			mWorkerThread.start();
		}
	}

	private void stopUpload() {
		if (mWorkerThread != null && mWorkerThread.isAlive()) {
			Log.d(LOG_TAG, "Stopping camera upload.");
			// The interrupt ends the worker during its start delay without any broadcast, or
			// during an upload by cancelling the task and broadcasting EVENT_CANCELED. The
			// reference is cleared so the next start creates a fresh worker.
			mWorkerThread.interrupt();
			mWorkerThread = null;
		}
	}

	private void onConfigChangeUploadMobile(boolean isCameraUploadMobileEnabled) {
		// Only enabling needs action here; turning mobile upload off is noticed by the worker,
		// which checks the connection after each item.
		if (isCameraUploadMobileEnabled) {
			startUpload();
		}
	}

	private void onConfigChangeUploadFolder() {
		// The worker reads the folder id once at the start of run, so it is restarted to pick up
		// the new folder.
		stopUpload();
		startUpload();
	}

	private void onConfigChangeUploadId() {
		stopUpload();
		startUpload();
	}

	/**
	 * Returns the largest _id among external images, plus videos unless only photos are
	 * configured: sorting by _id DESC makes the first row the maximum. No rows or a null cursor
	 * give 0.
	 */
	private int getLastPhotoVideoId(PelladexConstants.CameraUploadItems items) {
		Uri uri;
		String selection;
		String selectionArgs[] = null;
		String order = "_id DESC";
		String projection[] = {MediaStore.Files.FileColumns._ID};
		uri = MediaStore.Files.getContentUri("external");
		String mediaSelection = items == PelladexConstants.CameraUploadItems.PHOTOS ?
				DbUtils.toSelectionString(new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}) :
				DbUtils.toSelectionString(new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO});
		selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + mediaSelection + ")";
		Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, order);

		int lastId = 0;
		try {
			if (cursor != null && cursor.moveToNext()) {
				lastId = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return lastId;
	}

	/**
	 * Runs one upload pass and receives the UploadTask callbacks for each item. mErrorCode is
	 * written by onTaskFailed on the upload thread and read after join, which makes the write
	 * visible here; it is never cleared, but the pass ends at the first failure.
	 */
	private class WorkerThread extends Thread implements UploadTask.Callback {

		private PelladexResponseCode mErrorCode;

		@Override
		public void run() {
			long parentNodeId = mApplication.getSettings().getCameraUploadFolderId();

			UploadItem item = getNextUploadItem();
			// With nothing new, the pass ends before the delay and sends no broadcast, so no
			// notification appears.
			if (item == null) {
				Log.d(LOG_TAG, "No photos/videos have been taken. Nothing to upload.");
				return;
			}

			// Delay task execution
			try {
				sleep(START_DELAY);
			} catch (InterruptedException e) {
				return;
			}

			// Notify Event: Start
			sendBroadcast(EVENT_STARTED);

			// Upload start!
			while (item != null) {
				// Each item runs on a separate thread that this worker joins, so uploads happen
				// one at a time while the worker stays interruptible by stopUpload.
				UploadTask task = new UploadTask(this, mApplication, 0, 0, 1, 1, parentNodeId, item.uri, PelladexConstants.NodeClassification.PUBLIC, "autorename", false);
				Thread thread = new Thread(task);
				thread.start();

				try {
					thread.join();
				} catch (InterruptedException e) {
					// Abort!
					Log.d(LOG_TAG, "Upload of '" + item.name + "' was canceled!");
					// The item's id is not recorded, so the next pass starts with the same item
					// again.
					task.cancelTask();
					sendBroadcast(EVENT_CANCELED);
					return;
				}

				// Notify Event: Failed.
				if (mErrorCode != null) {
					// This also leaves the stored id unchanged, so a retry from the notification
					// begins with the failed item.
					sendBroadcast(EVENT_FAILED, item.name, mErrorCode);
					return;
				}

				// Stored before the connection check, so an item that did upload is not sent again
				// if the pass stops here.
				updateCameraUploadState(item);

				// Stop uploading if connection changes from WIFI to MOBILE and app is configured to stop uploading on MOBILE.
				if (mApplication.getConnectionType() == ConnectivityManager.TYPE_MOBILE && !mApplication.getSettings().isCameraUploadMobile()) {
					sendBroadcast(EVENT_CANCELED);
					return;
				}

				item = getNextUploadItem();
			}

			// Notify Event: Finished
			sendBroadcast(EVENT_FINISHED);
		}

		private UploadItem getNextUploadItem() {
			Uri uri;
			String selection;
			String selectionArgs[] = null;
			String order = "_id ASC";
			String projection[] = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.SIZE};

			int lastId = mApplication.getStates().getLastCameraUploadId();
			PelladexConstants.CameraUploadItems items = mApplication.getSettings().getCameraUploadItems();

			uri = MediaStore.Files.getContentUri("external");
			String mediaSelection = items == PelladexConstants.CameraUploadItems.PHOTOS ?
					DbUtils.toSelectionString(new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}) :
					DbUtils.toSelectionString(new int[]{MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO});
			// Only ids above the stored one match, sorted ascending so the first row is the oldest
			// pending item; e.g. a stored id of 120 with media ids 118, 121 and 125 returns 121,
			// then 125 once 121 is recorded, then null, which ends the loop.
			selection = MediaStore.Files.FileColumns._ID + " > " + lastId + " AND " + MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (" + mediaSelection + ")";
			Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, order);

			UploadItem item = null;
			try {
				if (cursor != null && cursor.moveToNext()) {
					// Column indexes follow the projection order: id, data path, display name,
					// MIME type, size; the content URI is built from the same id.
					item = new UploadItem(
							cursor.getInt(0),
							ContentUris.withAppendedId(uri, cursor.getInt(0)),
							cursor.getString(1),
							cursor.getString(2),
							cursor.getString(3),
							cursor.getInt(4)
					);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return item;
		}

		private void updateCameraUploadState(UploadItem item) {
			mApplication.getStates().setLastCameraUploadId(item.id);
		}

		@Override
		public void onTaskCreated(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri) {
			// Empty
		}

		@Override
		public void onTaskStarted(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, long bytesTotal) {
			Log.d(LOG_TAG, "Camera upload for '" + uploadUri + "' started.");
		}

		@Override
		public void onTaskRunning(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, long bytesSend, long bytesTotal) {
			Log.d(LOG_TAG, "Camera upload for '" + uploadUri + "' running. (" + bytesSend + "/" + bytesTotal + ")");

			// The display name is queried again on every progress callback for the broadcast text.
			String fileName = queryFileName(uploadUri);

			// Notify Event: Progress
			sendBroadcast(EVENT_PROGRESS, fileName, bytesSend, bytesTotal);
		}

		@Override
		public void onTaskFinished(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, long nodeId, long bytesSend, boolean isTakePhotoUpload) {
			Log.d(LOG_TAG, "Camera upload for '" + uploadUri + "' completed.");

			// After each successful upload, ThumbnailService is asked to build a thumbnail from
			// the local URI and FileKeyCreatorService to create file keys for the new node.
			createThumbnailForImage(nodeId, uploadUri);
			createFileKeysForImage(nodeId);
		}

		@Override
		public void onTaskCanceled(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri) {
			Log.d(LOG_TAG, "Camera upload for '" + uploadUri + "' canceled.");
		}

		@Override
		public void onTaskFailed(int uploadId, int uploadBatchId, int uploadPos, int uploadTotal, Uri uploadUri, PelladexResponseCode errorCode) {
			Log.d(LOG_TAG, "Camera upload for '" + uploadUri + "' failed. (" + errorCode.getNumber() + ")");

			// Only stored here; run checks it after join and broadcasts the failure.
			mErrorCode = errorCode;
		}

		private String queryFileName(Uri uri) {
			Cursor cursor;
			try {
				cursor = mApplication.getContentResolver().query(uri, new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME}, null, null, null);
			} catch (SecurityException e) {
				Log.e(LOG_TAG, String.format("Reading URI '%s' failed! (%s)", uri, e));
				return FileUtils.getFileNameFromPath(uri.getLastPathSegment());
			}

			String fileName = null;
			try {
				if (cursor != null && cursor.moveToNext()) {
					fileName = cursor.getString(0);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if (fileName == null) {
				fileName = FileUtils.getFileNameFromPath(uri.getLastPathSegment());
			}

			return fileName;
		}

		private void createThumbnailForImage(long nodeId, Uri uri) {
			Intent intent = new Intent(CameraUploadService.this, ThumbnailService.class);
			intent.setAction("de.ima.sharev4.action.CREATE_FROM_URI");
			intent.putExtra("NODE_ID", nodeId);
			intent.setData(uri);
			startService(intent);
		}

		private void createFileKeysForImage(long nodeId) {
			Intent intent = new Intent(CameraUploadService.this, FileKeyCreatorService.class);
			intent.setAction("de.ima.sharev4.action.CREATE");
			intent.putExtra("NODE_ID", nodeId);
			startService(intent);
		}
	}

	private static class UploadItem {
		public Integer id;
		public Uri uri;
		public String path;
		public String name;
		public String type;
		public int size;

		public UploadItem(Integer id, Uri uri, String path, String name, String type, int size) {
			this.id = id;
			this.uri = uri;
			this.path = path;
			this.name = name;
			this.type = type;
			this.size = size;
		}
	}

	/**
	 * The three overloads send implicit broadcasts whose extra keys and types match what
	 * CameraUploadNotifier reads, e.g. byte counts as long.
	 */
	public void sendBroadcast(String action) {
		sendBroadcast(new Intent(action));
	}

	public void sendBroadcast(String action, String fileName, long bytesSend, long bytesTotal) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_BYTES_SEND, bytesSend);
		intent.putExtra(EXTRA_BYTES_TOTAL, bytesTotal);
		sendBroadcast(intent);
	}

	public void sendBroadcast(String action, String fileName, PelladexResponseCode errorCode) {
		// The intent's action is EVENT_FAILED whatever action is passed, and the error code
		// travels as its number, which the notifier maps back with getErrorCode.
		Intent intent = new Intent(EVENT_FAILED);
		intent.putExtra(EXTRA_FILE_NAME, fileName);
		intent.putExtra(EXTRA_ERROR_CODE, errorCode.getNumber());
		sendBroadcast(intent);
	}
}
