/*
 * Turns the events broadcast by CameraUploadService into one status notification and handles the
 * disable action offered on it. onReceive maps the intent action to a local code, then dispatches
 * to one handler per event; each handler builds a notification through buildNotification and posts
 * it under a fixed id, so every event replaces the previous notification instead of adding one. A
 * cancel event removes it, and the disable event only turns off the camera upload setting.
 */
package com.pelladex.client.service.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.rest.PelladexResponseCode;

public class CameraUploadNotifier extends BroadcastReceiver {

	/**
	 * Sent by the Disable button's pending intent and received by this same receiver, which then
	 * turns camera upload off.
	 */
	public static final String EVENT_UPLOAD_DISABLE = "de.ima.sharev4.event.CAMERA_UPLOAD_DISABLE";

	private static final String LOG_TAG = CameraUploadNotifier.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		final int ACTION_START = 0;
		final int ACTION_PROGRESS = 1;
		final int ACTION_FINISH = 2;
		final int ACTION_CANCEL = 3;
		final int ACTION_FAIL = 4;
		final int ACTION_DISABLE = 5;

		// All extras are read for every event with defaults of null or 0; each handler uses only
		// the ones its event carries, e.g. progress reads the byte counts and failure reads the
		// file name and error code.
		String fileName = intent.getStringExtra(CameraUploadService.EXTRA_FILE_NAME);
		long bytesSend = intent.getLongExtra(CameraUploadService.EXTRA_BYTES_SEND, 0);
		long bytesTotal = intent.getLongExtra(CameraUploadService.EXTRA_BYTES_TOTAL, 0);
		PelladexResponseCode errorCode = PelladexResponseCode.getErrorCode(intent.getIntExtra(CameraUploadService.EXTRA_ERROR_CODE, 0));

		int action;
		switch (intent.getAction()) {
			case CameraUploadService.EVENT_STARTED:
				action = ACTION_START;
				break;
			case CameraUploadService.EVENT_PROGRESS:
				action = ACTION_PROGRESS;
				break;
			case CameraUploadService.EVENT_FINISHED:
				action = ACTION_FINISH;
				break;
			case CameraUploadService.EVENT_CANCELED:
				action = ACTION_CANCEL;
				break;
			case CameraUploadService.EVENT_FAILED:
				action = ACTION_FAIL;
				break;
			case EVENT_UPLOAD_DISABLE:
				action = ACTION_DISABLE;
				break;
			default:
				// Unknown actions get -1, which matches no case below, so nothing is shown.
				action = -1;
		}

		switch (action) {
			case ACTION_START:
				notifyStarted(context);
				break;
			case ACTION_PROGRESS:
				notifyProgress(context, fileName, bytesSend, bytesTotal);
				break;
			case ACTION_FINISH:
				notifyFinished(context);
				break;
			case ACTION_CANCEL:
				notifyCanceled(context);
				break;
			case ACTION_FAIL:
				notifyFailed(context, fileName, errorCode);
				break;
			case ACTION_DISABLE:
				disableUpload(context);
				break;
		}
	}

	private void notifyStarted(Context context) {
		String title = context.getString(R.string.notify_c_upload_title);
		String text = context.getString(R.string.notify_c_upload_text_started);
		// Progress 0 of 100 shows an empty bar, and no buttons are added because subText is null
		// and isCancelable is false.
		Notification notification = buildNotification(context, title, text, null, 0, 100, false);
		updateNotification(context, notification);
	}

	private void notifyProgress(Context context, String fileName, long bytesSend, long bytesTotal) {
		String title = context.getString(R.string.notify_c_upload_title);
		String text = String.format(context.getString(R.string.notify_c_upload_text_progress), fileName);
		// Percentage of bytes sent, computed in long before the cast; e.g. 512 of 2048 bytes gives
		// 51200 / 2048 = 25. A zero or missing total gives 0 instead of dividing by zero.
		int progress = bytesTotal > 0 ? (int) ((bytesSend * 100) / bytesTotal) : 0;
		Notification notification = buildNotification(context, title, text, null, progress, 100, true);
		updateNotification(context, notification);
	}

	private void notifyFinished(Context context) {
		String title = context.getString(R.string.notify_c_upload_title);
		String text = context.getString(R.string.notify_c_upload_text_complete);
		// A max of 0 removes the progress bar, leaving only the completion text.
		Notification notification = buildNotification(context, title, text, null, 0, 0, false);
		updateNotification(context, notification);
	}

	private void notifyCanceled(Context context) {
		removeNotification(context);
	}

	private void notifyFailed(Context context, String fileName, PelladexResponseCode errorCode) {
		String title = context.getString(R.string.notify_c_upload_title);
		String text = fileName == null ?
				context.getString(R.string.notify_c_upload_text_failed) :
				String.format(context.getString(R.string.notify_c_upload_text_failed_file), fileName);
		// The non-null subText is what makes buildNotification add the Retry button.
		String subText = context.getString(errorCode.getTextResId());
		Notification notification = buildNotification(context, title, text, subText, 0, 0, false);
		updateNotification(context, notification);
	}

	private void disableUpload(Context context) {
		PelladexApplication application = (PelladexApplication) context.getApplicationContext();
		// Only the stored setting changes here; later ACTION_START requests then return early in
		// startUpload.
		application.getSettings().setCameraUploadEnabled(false);
	}

	private Notification buildNotification(Context context, String title, String text, String subText, int progress, int max, boolean isCancelable) {
		// BigTextStyle lets long texts, such as ones holding a file name, expand beyond one line
		// when the notification is opened.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setCategory(NotificationCompat.CATEGORY_PROGRESS)
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(text))
				.setProgress(max, progress, false)
				.setSmallIcon(R.drawable.ic_photo_white_24dp);

		// Retry Button + Text
		if (subText != null) {
			builder.setSubText(subText);
			// Action Button
			int icon = R.drawable.ic_retry_black_24dp;
			String actionTitle = context.getString(R.string.notify_c_upload_action_retry);
			Intent intent = new Intent(context, CameraUploadService.class);
			intent.setAction(CameraUploadService.ACTION_START);
			// Retry sends ACTION_START straight to the service; FLAG_ONE_SHOT lets the pending
			// intent fire once, and FLAG_UPDATE_CURRENT updates a matching existing pending intent
			// instead of creating another.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
			builder.addAction(icon, actionTitle, pendingIntent);
		}

		// Abort Button
		if (isCancelable) {
			int icon = R.drawable.ic_stop_black_24dp;
			String actionTitle = context.getString(R.string.notify_c_upload_action_disable);
			Intent intent = new Intent(EVENT_UPLOAD_DISABLE);
			// An implicit broadcast with EVENT_UPLOAD_DISABLE, which onReceive maps to
			// disableUpload.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
			builder.addAction(icon, actionTitle, pendingIntent);
		}

		return builder.build();
	}

	private void updateNotification(Context context, Notification notification) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Same id as removeNotification uses, so a cancel event clears whatever state was last
		// shown.
		notificationManager.notify(PelladexConstants.NotificationIds.CAMERA_UPLOAD_NOTIFIER, notification);
	}

	private void removeNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(PelladexConstants.NotificationIds.CAMERA_UPLOAD_NOTIFIER);
	}
}
