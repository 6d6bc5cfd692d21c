/*
 * Wraps a horizontal ProgressDialog that starts indeterminate and switches to byte counts once the
 * first progress arrives. Callers push values through updateStart and updateProgress, which store
 * the latest values in fields and apply them to the dialog if it exists. onStart replays them, so
 * progress sent before the dialog is shown is not lost. The Cancel button goes through
 * onCancelClicked, which subclasses override to reach another listener.
 */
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
 * Shows the progress of a file download with a cancel button, reported to the activity.
 */
public class DownloadDialogFragment extends DialogFragment {

    public interface DownloadDialogListener {
        void onDownloadDialogCancel();
    }

    /**
     * -1 means no progress has arrived yet, so onStart leaves the dialog indeterminate.
     */
    private long mBytesRead = -1;
    private long mBytesTotal;

    public static DownloadDialogFragment newInstance() {
        DownloadDialogFragment fragment = new DownloadDialogFragment();
        // Back and outside touches cannot close the dialog, so the Cancel button is the only way
        // to abort.
        fragment.setCancelable(false);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(R.string.dialog_download_title);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(true);
        // A null format hides the number text while the total size is still unknown.
        dialog.setProgressNumberFormat(null);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onCancelClicked();
            }
        });
        return dialog;
    }

    protected void onCancelClicked() {
        ((DownloadDialogListener) getActivity()).onDownloadDialogCancel();
    }

    @Override
    public void onStart() {
        super.onStart();
        // progress that arrived before the dialog was shown
        if (mBytesRead >= 0) {
            updateProgress(mBytesRead, mBytesTotal);
        }
    }

    public void updateStart(long bytesTotal) {
        updateProgress(0, bytesTotal);
    }

    public void updateProgress(long bytesRead, long bytesTotal) {
        mBytesRead = bytesRead;
        mBytesTotal = bytesTotal;
        // getDialog() is null until onCreateDialog has run; the values then wait in the fields for
        // onStart.
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setIndeterminate(false);
            dialog.setProgressNumberFormat(FormatUtils.createReadableByteIntervalFormat(bytesTotal));
            dialog.setMax(FormatUtils.calculateTotalBytesProgress(bytesTotal));
            dialog.setProgress(FormatUtils.calculateCurrentBytesProgress(bytesRead, bytesTotal));
        }
    }
}
