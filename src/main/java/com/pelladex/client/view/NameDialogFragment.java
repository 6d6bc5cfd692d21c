/*
 * Provides the shared name-entry dialog. Subclasses supply the title and OK text ids and receive
 * the result through onOk or onCanceled. onCreateDialog inflates an input field and prefills it
 * from the arguments. It keeps OK enabled only for non-blank text by checking once when the dialog
 * is shown and again after every edit.
 */
package com.pelladex.client.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pelladex.client.R;

/**
 * Base of the dialogs that ask for a node name (argument "name" prefills it).
 * OK stays disabled while the name is empty.
 */
abstract class NameDialogFragment extends DialogFragment {

    /**
     * Set in onCreateDialog and read by that dialog's callbacks.
     */
    private EditText mNameView;

    protected abstract int getTitleId();

    protected abstract int getOkTextId();

    protected abstract void onOk(String name);

    protected abstract void onCanceled();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_name, null);
        mNameView = (EditText) view.findViewById(R.id.view_name_input);
        // Prefills only on first creation; after recreation savedInstanceState is non-null and the
        // restored state supplies the text.
        if (savedInstanceState == null && getArguments() != null) {
            mNameView.setText(getArguments().getString("name"));
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getTitleId())
                .setView(view)
                .setPositiveButton(getOkTextId(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The name is trimmed, so "  Notes  " arrives as "Notes". Blank input
                        // cannot reach this point because OK is disabled.
                        onOk(mNameView.getText().toString().trim());
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        onCanceled();
                    }
                })
                .create();

        // AlertDialog creates its buttons only when shown, so the first check waits for onShow.
        // The watcher alone would miss the prefilled text because it is added after setText.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                updateOkButton(dialog);
            }
        });
        mNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateOkButton(dialog);
            }
        });
        return dialog;
    }

    /**
     * Uses the same trim as onOk, so whitespace-only text such as "   " disables OK. The null
     * check covers calls made before the buttons exist.
     */
    private void updateOkButton(AlertDialog dialog) {
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setEnabled(!mNameView.getText().toString().trim().isEmpty());
        }
    }
}
