/*
 * Gives NameDialogFragment the edit-room title and OK text, and forwards the trimmed name or a
 * cancel to the activity. The activity must implement EditRoomDialogListener, or the cast throws.
 */
package com.pelladex.client.view;

import com.pelladex.client.R;

/**
 * Asks for a name: the new name of a room (argument "name").
 */
public class EditRoomDialogFragment extends NameDialogFragment {

    public interface EditRoomDialogListener {
        void onEditRoomDialogOk(String name);

        void onEditRoomDialogCancel();
    }

    @Override
    protected int getTitleId() {
        return R.string.dialog_title_edit_room;
    }

    @Override
    protected int getOkTextId() {
        return R.string.dialog_ok;
    }

    /**
     * Runs only for a non-blank name, because the base class disables OK otherwise.
     */
    @Override
    protected void onOk(String name) {
        ((EditRoomDialogListener) getActivity()).onEditRoomDialogOk(name);
    }

    @Override
    protected void onCanceled() {
        ((EditRoomDialogListener) getActivity()).onEditRoomDialogCancel();
    }
}
