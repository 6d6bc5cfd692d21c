/*
 * Shows an indeterminate spinner with a message from the arguments and no buttons. The only
 * reported outcome is a cancel from back or an outside touch, which is possible only when the
 * dialog was created cancelable. The tag is passed along so the listener knows which dialog ended.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Shows a progress message. A user cancel is reported to the parent fragment if it implements the
 * listener, else to the activity.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";

    public interface ProgressDialogListener {
        void onProgressDialogCancel(String fragmentTag);
    }

    public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        // With false, the user has no way to close the dialog; the caller must dismiss it.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The parent fragment takes precedence over the activity. If neither implements the
        // listener, the cancel is not reported.
        if (getParentFragment() instanceof ProgressDialogListener) {
            ((ProgressDialogListener) getParentFragment()).onProgressDialogCancel(getTag());
        } else if (getActivity() instanceof ProgressDialogListener) {
            ((ProgressDialogListener) getActivity()).onProgressDialogCancel(getTag());
        }
    }
}
