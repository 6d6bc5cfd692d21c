/*
 * Confirms the creation of a download share. OK and cancel are forwarded to the activity through
 * CreateDownloadShareDialogListener. Back or touching outside closes the dialog without any
 * listener call, since only the two buttons report.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelladex.client.R;

/**
 * Asks to confirm the creation of a download share link.
 */
public class CreateDownloadShareDialogFragment extends DialogFragment {

    public interface CreateDownloadShareDialogListener {
        void onCreateDownloadShareDialogCreate();

        void onCreateDownloadShareDialogCancel();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_share)
                .setMessage(R.string.message_q_share)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Called from the button handler, so the activity is attached while the
                        // dialog is shown.
                        getListener().onCreateDownloadShareDialogCreate();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onCreateDownloadShareDialogCancel();
                    }
                })
                .create();
    }

    /**
     * The activity must implement CreateDownloadShareDialogListener, or the cast throws
     * ClassCastException.
     */
    private CreateDownloadShareDialogListener getListener() {
        return (CreateDownloadShareDialogListener) getActivity();
    }
}
