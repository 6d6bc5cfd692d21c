/*
 * Shows a title and message from string arguments with one OK button, whose click reaches the
 * parent fragment with this fragment's tag. Only the button reports. When the dialog is
 * cancelable, a back press or an outside touch closes it without calling the listener, and the
 * activity is never called.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shows an information with an OK button, reported to the parent fragment.
 */
public class InfoDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public interface InfoDialogListener {
        void onInfoDialogOk(String fragmentTag);
    }

    /**
     * cancelable decides whether back and outside touches may close the dialog.
     */
    public static InfoDialogFragment newInstance(String title, String message, boolean cancelable) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no parent fragment, or one that does not implement
                        // InfoDialogListener, the click only closes the dialog.
                        if (getParentFragment() instanceof InfoDialogListener) {
                            ((InfoDialogListener) getParentFragment()).onInfoDialogOk(getTag());
                        }
                    }
                })
                .create();
    }
}
