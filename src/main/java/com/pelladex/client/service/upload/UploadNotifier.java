/*
 * Turns upload broadcast intents into one shared status notification. onReceive reads the file
 * name, batch id, position, total, byte counts and error code from the extras, then picks a notify
 * method by action. Each notify method builds a notification through buildNotification and posts
 * it via updateNotification under one fixed id, so each new event replaces the last. Start is
 * shown only for the first item of a batch and finish only for the last, while progress, cancel
 * and failure are shown for every event. Only progress notifications carry a cancel action that
 * sends the batch id back to UploadService.
 */
package com.pelladex.client.service.upload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.rest.PelladexResponseCode;

/**
 * BroadCastReceiver to display upload progress in the notification area.
 */
public class UploadNotifier extends BroadcastReceiver {

    private static final String LOG_TAG = UploadNotifier.class.getSimpleName();

    /**
     * The defaults make a lone upload look like position 1 of 1, so a missing total is treated as
     * a single upload rather than a batch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String fileName = intent.getStringExtra("FILE_NAME");
        intent.getIntExtra("UPLOAD_ID", 0);
        int uploadBatchId = intent.getIntExtra("UPLOAD_BATCH_ID", 0);
        int uploadPos = intent.getIntExtra("UPLOAD_POS", 1);
        int uploadTotal = intent.getIntExtra("UPLOAD_TOTAL", 1);
        long bytesSend = intent.getLongExtra("BYTES_SEND", 0L);
        long bytesTotal = intent.getLongExtra("BYTES_TOTAL", 0);
        PelladexResponseCode errorCode =
                PelladexResponseCode.getErrorCode(intent.getIntExtra("ERROR_CODE", 0));

        // Example: a total of 3 counts as a batch, so the finish and cancel texts are the generic
        // ones without a file name.
        boolean isBatchUpload = uploadTotal > 1;

        String action = intent.getAction();
        switch (action) {
            case "de.ima.sharev4.event.UPLOAD_STARTED":
                // Only position 1 shows start, so later items of the batch do not reset the
                // notification to the empty start state.
                if (uploadPos == 1) {
                    notifyStarted(context, fileName);
                }
                break;
            case "de.ima.sharev4.event.UPLOAD_FINISHED":
                // Example: position 3 of 3 shows finished, while 2 of 3 shows nothing and the last
                // notification stays.
                if (uploadPos == uploadTotal) {
                    notifyFinished(context, isBatchUpload, fileName);
                }
                break;
            case "de.ima.sharev4.event.UPLOAD_CANCELED":
                notifyCanceled(context, isBatchUpload, fileName);
                break;
            case "de.ima.sharev4.event.UPLOAD_PROGRESS":
                notifyProgress(context, uploadBatchId, fileName, bytesSend, bytesTotal);
                break;
            case "de.ima.sharev4.event.UPLOAD_FAILED":
                notifyFailed(context, fileName, errorCode);
                break;
            // Unknown actions leave the notification unchanged.
            default:
                break;
        }
    }

    private void notifyStarted(Context context, String fileName) {
        String notificationTitle = context.getString(R.string.notify_upload_title);
        String notificationText =
                String.format(context.getString(R.string.notify_upload_text_progress), fileName);

        Notification notification = buildNotification(
                context, 0, notificationTitle, notificationText, null, 0, 100, false);
        updateNotification(context, notification);
    }

    private void notifyFinished(Context context, boolean isBatchUpload, String fileName) {
        String notificationTitle = context.getString(R.string.notify_upload_title);
        String notificationText = isBatchUpload ?
                context.getString(R.string.notify_upload_text_complete_2) :
                String.format(
                        context.getString(R.string.notify_upload_text_complete_1), fileName);

        Notification notification = buildNotification(
                context, 0, notificationTitle, notificationText, null, 0, 0, false);
        updateNotification(context, notification);
    }

    private void notifyCanceled(Context context, boolean isBatchUpload, String fileName) {
        String notificationTitle = context.getString(R.string.notify_upload_title);
        String notificationText = isBatchUpload ?
                context.getString(R.string.notify_upload_text_canceled_2) :
                String.format(
                        context.getString(R.string.notify_upload_text_canceled_1), fileName);

        Notification notification = buildNotification(
                context, 0, notificationTitle, notificationText, null, 0, 0, false);
        updateNotification(context, notification);
    }

    private void notifyProgress(
            Context context, int uploadBatchId, String fileName, long bytesSend, long bytesTotal) {
        String notificationTitle = context.getString(R.string.notify_upload_title);
        String notificationText =
                String.format(context.getString(R.string.notify_upload_text_progress), fileName);
        // Multiplying before dividing keeps whole percents: 512 of 2048 bytes gives 25. A zero
        // total gives 0 instead of dividing by zero.
        int progress = bytesTotal > 0 ? (int) (bytesSend * 100 / bytesTotal) : 0;

        Notification notification = buildNotification(
                context, uploadBatchId, notificationTitle, notificationText, null,
                progress, 100, true);
        updateNotification(context, notification);
    }

    /**
     * The error code's text resource becomes the subtext under the failure message.
     */
    private void notifyFailed(Context context, String fileName, PelladexResponseCode errorCode) {
        String notificationTitle = context.getString(R.string.notify_upload_title);

        String notificationText =
                String.format(context.getString(R.string.notify_upload_text_failed), fileName);
        String detailText = context.getString(errorCode.getTextResId());

        Notification notification = buildNotification(
                context, 0, notificationTitle, notificationText, detailText, 0, 0, false);
        updateNotification(context, notification);
    }

    /**
     * A totalProgress of 0 removes the progress bar, as the finish, cancel and failure calls use.
     * A non-null detailText is shown as subtext.
     */
    private Notification buildNotification(Context context,
                                           int uploadBatchId,
                                           String title,
                                           String text,
                                           String detailText,
                                           int currentProgress,
                                           int totalProgress,
                                           boolean addCancelAction) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setProgress(totalProgress, currentProgress, false)
                .setSmallIcon(R.drawable.ic_upload_white_24dp);

        if (detailText != null) {
            builder.setSubText(detailText);
        }

        if (addCancelAction) {
            int actionIcon = R.drawable.ic_cancel_black_24dp;
            CharSequence actionText = context.getString(R.string.notify_upload_action_cancel);

            // Request code 0 with FLAG_UPDATE_CURRENT makes every progress update overwrite the
            // extras of one pending intent, so the cancel action carries the latest batch id.
            // FLAG_ONE_SHOT lets it fire only once.
            Intent actionIntent = new Intent(context, UploadService.class);
            actionIntent.setAction("de.ima.sharev4.action.CANCEL");
            actionIntent.putExtra("UPLOAD_BATCH_ID", uploadBatchId);
            PendingIntent actionPendingIntent = PendingIntent.getService(
                    context, 0, actionIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(actionIcon, actionText, actionPendingIntent);
        }

        return builder.build();
    }

    private void updateNotification(Context context, Notification notification) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every event uses this one fixed id, so all uploads share a single notification slot.
        notificationManager.notify(PelladexConstants.NotificationIds.UPLOAD_NOTIFIER, notification);
    }
}
