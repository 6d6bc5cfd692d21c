/*
 * Supplies the title, OK button text and result handlers that NameDialogFragment uses, here for
 * naming a new room. The result goes to the activity through CreateRoomDialogListener.
 */
package com.pelladex.client.view;

import com.pelladex.client.R;

/**
 * Asks for a name: the name of a new room.
 */
public class CreateRoomDialogFragment extends NameDialogFragment {

    public interface CreateRoomDialogListener {
        void onCreateRoomDialogCreate(String name);

        void onCreateRoomDialogCancel();
    }

    @Override
    protected int getTitleId() {
        return R.string.dialog_create_room;
    }

    @Override
    protected int getOkTextId() {
        return R.string.dialog_create;
    }

    /**
     * Receives the entered name from NameDialogFragment; the activity must implement
     * CreateRoomDialogListener.
     */
    @Override
    protected void onOk(String name) {
        ((CreateRoomDialogListener) getActivity()).onCreateRoomDialogCreate(name);
    }

    @Override
    protected void onCanceled() {
        ((CreateRoomDialogListener) getActivity()).onCreateRoomDialogCancel();
    }
}
