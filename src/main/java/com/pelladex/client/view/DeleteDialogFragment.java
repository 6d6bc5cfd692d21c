/*
 * Shows a fixed delete confirmation whose title and texts come from resources, so it needs no
 * arguments. Both buttons call the hosting activity through getListener. That cast requires the
 * activity to implement DeleteDialogListener, or the click throws ClassCastException. A back press
 * or an outside touch closes the dialog without any listener call.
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
 * Asks to confirm the deletion of the selected nodes.
 */
public class DeleteDialogFragment extends DialogFragment {

    public interface DeleteDialogListener {
        void onDeleteDialogOk();

        void onDeleteDialogCancel();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_delete)
                .setMessage(R.string.message_q_delete)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onDeleteDialogOk();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onDeleteDialogCancel();
                    }
                })
                .create();
    }

    /**
     * Read at click time rather than cached, so the current host activity is used after a
     * recreation.
     */
    private DeleteDialogListener getListener() {
        return (DeleteDialogListener) getActivity();
    }
}
