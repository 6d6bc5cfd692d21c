/*
 * Supplies the title, OK button text and result handlers that NameDialogFragment uses, here for
 * naming a new folder. The entered name or a cancel goes to the activity through
 * CreateFolderDialogListener.
 */
package com.pelladex.client.view;

import com.pelladex.client.R;

/**
 * Asks for a name: the name of a new folder.
 */
public class CreateFolderDialogFragment extends NameDialogFragment {

    public interface CreateFolderDialogListener {
        void onCreateFolderDialogCreate(String name);

        void onCreateFolderDialogCancel();
    }

    @Override
    protected int getTitleId() {
        return R.string.dialog_create_folder;
    }

    @Override
    protected int getOkTextId() {
        return R.string.dialog_create;
    }

    /**
     * Receives the entered name from NameDialogFragment; the activity must implement
     * CreateFolderDialogListener.
     */
    @Override
    protected void onOk(String name) {
        ((CreateFolderDialogListener) getActivity()).onCreateFolderDialogCreate(name);
    }

    @Override
    protected void onCanceled() {
        ((CreateFolderDialogListener) getActivity()).onCreateFolderDialogCancel();
    }
}
