/*
 * Builds an OK/Cancel alert from title and message resource ids kept in the fragment arguments, so
 * the dialog can be rebuilt from its bundle after recreation. Every outcome goes to the hosting
 * activity with the fragment's tag, which lets one activity tell several of these dialogs apart.
 * OK is sent straight from its button. The Cancel button and a system cancel, from back or an
 * outside touch, both go through reportCancel. If the activity does not implement
 * DecisionDialogListener, nothing is called.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks a question with OK and Cancel, reported to the activity. Back or a touch outside counts
 * as Cancel.
 */
public class DecisionDialogFragment extends DialogFragment {

    /**
     * Argument keys. Both values are string resource ids, not text.
     */
    private static final String ARG_TITLE_RES_ID = "title_res_id";
    private static final String ARG_MESSAGE_RES_ID = "message_res_id";

    public interface DecisionDialogListener {
        void onDecisionDialogOk(String fragmentTag);

        void onDecisionDialogCancel(String fragmentTag);
    }

    public static DecisionDialogFragment newInstance(int titleResId, int messageResId) {
        DecisionDialogFragment fragment = new DecisionDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE_RES_ID, titleResId);
        args.putInt(ARG_MESSAGE_RES_ID, messageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(ARG_TITLE_RES_ID))
                .setMessage(getArguments().getInt(ARG_MESSAGE_RES_ID))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The instanceof check is also false when the fragment is detached and
                        // getActivity() is null, so no call is made then.
                        if (getActivity() instanceof DecisionDialogListener) {
                            ((DecisionDialogListener) getActivity()).onDecisionDialogOk(getTag());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportCancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        reportCancel();
    }

    private void reportCancel() {
        if (getActivity() instanceof DecisionDialogListener) {
            ((DecisionDialogListener) getActivity()).onDecisionDialogCancel(getTag());
        }
    }
}
