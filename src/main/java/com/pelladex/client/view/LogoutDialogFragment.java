/*
 * Builds a logout confirmation from resource ids and a cancelable flag kept in the arguments. The
 * flag is used twice: setCancelable controls back and outside touches, and the stored copy decides
 * in onCreateDialog whether a Cancel button exists. Both therefore agree after recreation. Button
 * clicks reach the activity through getListener, and the activity must implement
 * LogoutDialogListener.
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
 * Asks to confirm a logout. If not cancelable, it has no Cancel button and the logout is the only
 * way out (e.g. after a failed authentication).
 */
public class LogoutDialogFragment extends DialogFragment {

    private static final String ARG_TITLE_ID = "title_id";
    private static final String ARG_MESSAGE_ID = "message_id";
    /**
     * Kept as an argument because onCreateDialog needs the flag again when the fragment is rebuilt
     * from its bundle.
     */
    private static final String ARG_CANCELABLE = "cancelable";

    public interface LogoutDialogListener {
        void onLogoutDialogOk();

        void onLogoutDialogCancel();
    }

    public static LogoutDialogFragment newInstance(int titleResId, int messageResId, boolean cancelable) {
        LogoutDialogFragment fragment = new LogoutDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_ID, titleResId);
        args.putInt(ARG_MESSAGE_ID, messageResId);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE_ID))
                .setMessage(getArguments().getInt(ARG_MESSAGE_ID))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getListener().onLogoutDialogOk();
                    }
                });
        // Without this button, and with setCancelable(false), OK is the only way the dialog
        // closes.
        if (getArguments().getBoolean(ARG_CANCELABLE)) {
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getListener().onLogoutDialogCancel();
                }
            });
        }
        return builder.create();
    }

    /**
     * Cast at click time. In the cancelable case, a back press closes the dialog without any
     * listener call.
     */
    private LogoutDialogListener getListener() {
        return (LogoutDialogListener) getActivity();
    }
}
