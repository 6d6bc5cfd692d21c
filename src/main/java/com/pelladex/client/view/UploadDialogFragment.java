/*
 * Reuses the download progress dialog for uploads and changes three things: the title, the cancel
 * target, and, for batches, a message showing the position in the batch. The four-argument
 * updateProgress stores the batch position and total, then calls the two-argument version, which
 * this class overrides. The base onStart calls that same override, so the count message is
 * reapplied whenever the dialog starts.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.pelladex.client.R;

/**
 * Shows the progress of an upload (for a batch: which file of how many) with a cancel button,
 * reported to the activity.
 */
public class UploadDialogFragment extends DownloadDialogFragment {

    private static final String ARG_IS_BATCH = "is_batch";

    public interface UploadDialogListener {
        void onUploadDialogCancel();
    }

    private int mUploadPos;
    private int mUploadTotal;

    public static UploadDialogFragment newInstance(boolean isBatchUpload) {
        UploadDialogFragment fragment = new UploadDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_BATCH, isBatchUpload);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean isBatchUpload = getArguments().getBoolean(ARG_IS_BATCH);
        ProgressDialog dialog = (ProgressDialog) super.onCreateDialog(savedInstanceState);
        dialog.setTitle(isBatchUpload ? R.string.dialog_upload_title_batch : R.string.dialog_upload_title);
        // Starts with an empty message, which batch updates replace with the count.
        dialog.setMessage("");
        return dialog;
    }

    /**
     * Replaces the download listener, so the activity must implement UploadDialogListener instead.
     */
    @Override
    protected void onCancelClicked() {
        ((UploadDialogListener) getActivity()).onUploadDialogCancel();
    }

    public void updateStart(int uploadPos, int uploadTotal, long bytesTotal) {
        updateProgress(uploadPos, uploadTotal, 0, bytesTotal);
    }

    public void updateProgress(int uploadPos, int uploadTotal, long bytesSend, long bytesTotal) {
        mUploadPos = uploadPos;
        mUploadTotal = uploadTotal;
        updateProgress(bytesSend, bytesTotal);
    }

    @Override
    public void updateProgress(long bytesSend, long bytesTotal) {
        super.updateProgress(bytesSend, bytesTotal);
        ProgressDialog dialog = (ProgressDialog) getDialog();
        // Single uploads keep the empty message. For a batch, the position and total fill the
        // dialog_upload_count format, for example 2 and 5 for the second of five files.
        if (dialog != null && getArguments().getBoolean(ARG_IS_BATCH)) {
            dialog.setMessage(getString(R.string.dialog_upload_count, mUploadPos, mUploadTotal));
        }
    }
}
