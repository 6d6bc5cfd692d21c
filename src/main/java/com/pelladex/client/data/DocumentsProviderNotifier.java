/*
 * Posts a notification about the result of a document upload. Both public methods go through
 * notify, which always uses one fixed notification id, so each new result replaces the previous
 * one instead of stacking.
 */
package com.pelladex.client.data;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.R;
import com.pelladex.rest.PelladexResponseCode;

/**
 * Shows the result of a document upload from the documents provider in one notification.
 */
public class DocumentsProviderNotifier {

    private final Context mContext;

    public DocumentsProviderNotifier(Context context) {
        mContext = context;
    }

    public void showUploadSuccess(String fileName) {
        // The file name fills the placeholder of the success string, and the null sub text leaves
        // that line empty.
        notify(mContext.getString(R.string.notify_doc_upload_text_success, fileName), null);
    }

    public void showUploadError(String fileName, PelladexResponseCode code) {
        // The sub text names the failure through the response code's own string resource.
        notify(mContext.getString(R.string.notify_doc_upload_text_failed, fileName), mContext.getString(code.getTextResId()));
    }

    private void notify(String text, String subText) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle(mContext.getString(R.string.notify_doc_upload_title))
                .setContentText(text)
                .setSubText(subText)
                .setSmallIcon(R.drawable.ic_doc_upload_white_24dp)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(PelladexConstants.NotificationIds.DOCUMENT_PROVIDER_NOTIFIER, builder.build());
    }
}
