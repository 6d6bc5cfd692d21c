/*
 * Gives NameDialogFragment the edit-file title and OK text, and forwards its trimmed name or its
 * cancel to the activity. The activity must implement EditFileDialogListener.
 */
package com.pelladex.client.view;

import com.pelladex.client.R;

/**
 * Asks for a name: the new name of a file with its extension (argument "name").
 */
public class EditFileDialogFragment extends NameDialogFragment {

    public interface EditFileDialogListener {
        void onEditFileDialogOk(String name);

        void onEditFileDialogCancel();
    }

    @Override
    protected int getTitleId() {
        return R.string.dialog_title_edit_file;
    }

    @Override
    protected int getOkTextId() {
        return R.string.dialog_ok;
    }

    /**
     * The name may include an extension; it is passed on as the base class trimmed it.
     */
    @Override
    protected void onOk(String name) {
        ((EditFileDialogListener) getActivity()).onEditFileDialogOk(name);
    }

    @Override
    protected void onCanceled() {
        ((EditFileDialogListener) getActivity()).onEditFileDialogCancel();
    }
}
