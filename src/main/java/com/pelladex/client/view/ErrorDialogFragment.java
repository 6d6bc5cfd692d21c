/*
 * Shows a title and a message taken from plain strings in the arguments, with a single OK button.
 * The button and a system cancel both go through notifyOk, so the listener sees one kind of
 * outcome, with the fragment's tag. A button click dismisses the dialog rather than cancelling it,
 * so notifyOk runs once per close.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Shows an error with an OK button. OK and cancel are both reported as OK, to the parent fragment
 * if it implements the listener, else to the activity.
 */
public class ErrorDialogFragment extends DialogFragment {

    /**
     * Keys for the plain-text title and message.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    public interface ErrorDialogListener {
        void onErrorDialogOk(String fragmentTag);
    }

    public static ErrorDialogFragment newInstance(String title, String message) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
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
                        notifyOk();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyOk();
    }

    /**
     * The parent fragment is tried first, so an error shown from inside a fragment reaches that
     * fragment. The activity is the fallback, and if neither implements the listener, nothing is
     * called.
     */
    private void notifyOk() {
        if (getParentFragment() instanceof ErrorDialogListener) {
            ((ErrorDialogListener) getParentFragment()).onErrorDialogOk(getTag());
        } else if (getActivity() instanceof ErrorDialogListener) {
            ((ErrorDialogListener) getActivity()).onErrorDialogOk(getTag());
        }
    }
}
