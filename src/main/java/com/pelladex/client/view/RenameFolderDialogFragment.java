/*
 * Gives NameDialogFragment the rename-folder title and OK text, and passes its results to the
 * activity. The activity must implement RenameFolderDialogListener, or the cast throws.
 */
package com.pelladex.client.view;

import com.pelladex.client.R;

/**
 * Asks for a name: the new name of a folder (argument "name").
 */
public class RenameFolderDialogFragment extends NameDialogFragment {

    public interface RenameFolderDialogListener {
        void onRenameFolderDialogOk(String name);

        void onRenameFolderDialogCancel();
    }

    @Override
    protected int getTitleId() {
        return R.string.dialog_title_rename_folder;
    }

    @Override
    protected int getOkTextId() {
        return R.string.dialog_ok;
    }

    /**
     * Receives the name already trimmed by the base class, and never blank.
     */
    @Override
    protected void onOk(String name) {
        ((RenameFolderDialogListener) getActivity()).onRenameFolderDialogOk(name);
    }

    @Override
    protected void onCanceled() {
        ((RenameFolderDialogListener) getActivity()).onRenameFolderDialogCancel();
    }
}
