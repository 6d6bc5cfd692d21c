/*
 * Shows a dialog that offers an app update and reports the user's choice to the hosting activity,
 * if that activity implements UpdateDialogListener. The update button reports
 * onUpdateDialogUpdate. The cancel button, back and touching outside all go through onCancel and
 * report onUpdateDialogCancel.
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
 * Offers an app update. "Update" and cancel (button, back or outside) are reported to the
 * activity.
 */
public class AppUpdateDialogFragment extends DialogFragment {

    public interface UpdateDialogListener {
        void onUpdateDialogUpdate();
        void onUpdateDialogCancel();
    }

    public static AppUpdateDialogFragment newInstance() {
        return new AppUpdateDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built from resources only, with no arguments, so recreating the fragment after a
        // configuration change gives the same dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_update_title)
                .setMessage(R.string.app_update_message)
                .setPositiveButton(R.string.app_update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UpdateDialogListener listener = getListener();
                        if (listener != null) {
                            listener.onUpdateDialogUpdate();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button click dismisses the dialog rather than cancelling it, so
                        // onCancel is called here to report this path the same way as back or
                        // outside.
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        UpdateDialogListener listener = getListener();
        if (listener != null) {
            listener.onUpdateDialogCancel();
        }
    }

    private UpdateDialogListener getListener() {
        // Null when the fragment is detached or the activity does not implement the interface; the
        // clicks are then ignored.
        return getActivity() instanceof UpdateDialogListener
                ? (UpdateDialogListener) getActivity() : null;
    }
}
