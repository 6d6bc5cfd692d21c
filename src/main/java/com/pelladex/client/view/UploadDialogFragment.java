package com.pelladex.client.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.pelladex.client.R;
import com.pelladex.client.util.FormatUtils;

/**
 * Shows the progress of an upload (for a batch: which file of how many) with a cancel button,
 * reported to the activity.
 */
public class UploadDialogFragment extends DialogFragment {

    private static final String ARG_IS_BATCH = "is_batch";

    public interface UploadDialogListener {
        void onUploadDialogCancel();
    }

    private int mUploadPos;
    private int mUploadTotal;
    private long mBytesSend;
    private long mBytesTotal;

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
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(isBatchUpload ? R.string.dialog_upload_title_batch : R.string.dialog_upload_title);
        dialog.setMessage("");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(true);
        dialog.setProgressNumberFormat(null);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((UploadDialogListener) getActivity()).onUploadDialogCancel();
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // progress that arrived before the dialog was shown
        if (mUploadPos > 0) {
            updateProgress(mUploadPos, mUploadTotal, mBytesSend, mBytesTotal);
        }
    }

    public void updateStart(int uploadPos, int uploadTotal, long bytesTotal) {
        updateProgress(uploadPos, uploadTotal, 0, bytesTotal);
    }

    public void updateProgress(int uploadPos, int uploadTotal, long bytesSend, long bytesTotal) {
        mUploadPos = uploadPos;
        mUploadTotal = uploadTotal;
        mBytesSend = bytesSend;
        mBytesTotal = bytesTotal;
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            if (getArguments().getBoolean(ARG_IS_BATCH)) {
                dialog.setMessage(getString(R.string.dialog_upload_count, uploadPos, uploadTotal));
            }
            dialog.setIndeterminate(false);
            dialog.setProgressNumberFormat(FormatUtils.createReadableByteIntervalFormat(bytesTotal));
            dialog.setMax(FormatUtils.calculateTotalBytesProgress(bytesTotal));
            dialog.setProgress(FormatUtils.calculateCurrentBytesProgress(bytesSend, bytesTotal));
        }
    }
}
