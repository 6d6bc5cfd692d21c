/*
 * Shows a list of create and upload actions and forwards the tapped one to the hosting activity
 * through CreateDialogListener. The room entry is dropped by offsetting into ITEM_TEXT_IDS, and
 * the same offset maps the tapped position back to the full action index.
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
 * Lets the user choose what to add: a room (only if argument "show_create_room_view" is set),
 * a folder, an uploaded file, photo or video, or a taken photo.
 */
public class CreateDialogFragment extends DialogFragment {

    public interface CreateDialogListener {
        void onCreateRoom();

        void onCreateFolder();

        void onUploadFile();

        void onUploadPhoto();

        void onUploadVideo();

        void onTakePhoto();
    }

    /**
     * The order must match the switch cases below: index 0 is room and index 5 is take photo.
     */
    private static final int[] ITEM_TEXT_IDS = {R.string.dialog_create_room, R.string.dialog_create_folder,
            R.string.dialog_upload_file, R.string.dialog_upload_photo, R.string.dialog_upload_video,
            R.string.dialog_take_photo};

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // skip room entry if rooms can not be created here
        final int offset = getArguments().getBoolean("show_create_room_view") ? 0 : 1;
        // Example: without the flag, offset is 1, so items holds 5 texts starting at "create
        // folder".
        CharSequence[] items = new CharSequence[ITEM_TEXT_IDS.length - offset];
        for (int i = 0; i < items.length; i++) {
            // getArguments() must be set with the flag, since it is dereferenced above.
            items[i] = getString(ITEM_TEXT_IDS[i + offset]);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_create)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CreateDialogListener listener = getListener();
                        // Adding offset restores the full index: with the room entry hidden,
                        // tapping the first item (which 0) gives case 1, create folder.
                        switch (which + offset) {
                            case 0:
                                listener.onCreateRoom();
                                break;
                            case 1:
                                listener.onCreateFolder();
                                break;
                            case 2:
                                listener.onUploadFile();
                                break;
                            case 3:
                                listener.onUploadPhoto();
                                break;
                            case 4:
                                listener.onUploadVideo();
                                break;
                            // Full index 5, take photo.
                            default:
                                listener.onTakePhoto();
                                break;
                        }
                    }
                })
                .create();
    }

    private CreateDialogListener getListener() {
        // The activity must implement CreateDialogListener, or the cast throws ClassCastException.
        return (CreateDialogListener) getActivity();
    }
}
