/*
 * Exercises uploads started from the directory screen. Each test opens a room, feeds the activity
 * a picker or camera result through Robolectric shadows, runs the upload service, and waits on the
 * broadcast events that the base class collects in mEvents. The checks cover the bytes on the fake
 * server, the app's own node rows, the upload dialog's progress texts, the error dialog for a
 * refused upload, and a round trip through an encrypted room and the download service. onEvent is
 * the hook that samples the dialog as events arrive.
 */
package com.pelladex.client.service.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;

import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.download.DownloadService;
import com.pelladex.client.service.download.TransferTestBase;
import com.pelladex.rest.PelladexResponseCode;
import com.pelladex.server.PelladexServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends TransferTestBase {

    private DirectoryActivity mActivity;
    /**
     * Distinct dialog messages, in the order they were first seen.
     */
    private final List<String> mDialogTexts = new ArrayList<>();

    @Test
    public void twoPickedFilesAreUploadedCountedAndShown() throws Exception {
        long roomId = openRoom("/Documents");

        pick(file("a.txt", "first"), file("b.txt", "second"));
        waitFor(finishedUploads(2));

        // One text per file, "1 of 2" then "2 of 2"; repeated texts are dropped in onEvent.
        assertEquals(Arrays.asList("1 of 2", "2 of 2"), mDialogTexts);
        assertArrayEquals(bytes("first"), mServer.node("/Documents/a.txt").content);
        assertArrayEquals(bytes("second"), mServer.node("/Documents/b.txt").content);
        // The node table stores a.txt as name "a" with extension "txt"; both rows must sit under
        // the room.
        Cursor c = mApp.getContentResolver().query(PelladexProviderContract.Nodes.CONTENT_URI,
                new String[] { "name" }, "parent_id = ? AND extension = 'txt' AND name IN ('a', 'b')",
                new String[] { Long.toString(roomId) }, null);
        assertEquals(2, c.getCount());
        c.close();
    }

    @Test
    public void uploadTheServerRefusesShowsItsError() throws Exception {
        openRoom("/Photos"); // read only

        pick(file("c.txt", "refused"));
        waitFor(event("UPLOAD_FAILED"));

        // Reads the error code extra of the newest event, the UPLOAD_FAILED that ended the wait; a
        // missing extra reads 0.
        PelladexResponseCode code = PelladexResponseCode.getErrorCode(
                mEvents.get(mEvents.size() - 1).getIntExtra("ERROR_CODE", 0));
        assertEquals(PelladexResponseCode.NODE_NOT_PERMITTED, code);
        DialogFragment error = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("error_fragment");
        // The dialog message is the code's text formatted with the file name.
        assertEquals(mApp.getString(code.getTextResId(), "c.txt"), error.getArguments().getString("message"));
        assertNull(mServer.node("/Photos/c.txt"));
    }

    @Test
    public void takenPhotoIsUploaded() throws Exception {
        ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.CameraActivity");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(camera, filter);
        openRoom("/Documents");

        mActivity.onTakePhoto();
        // the camera writes the photo into the output it was handed
        Intent capture = shadowOf(mActivity).getNextStartedActivity();
        // The capture intent carries the output URI the app chose, and writing to it plays the
        // camera's part.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        OutputStream out = mApp.getContentResolver().openOutputStream(output);
        out.write(bytes("photo"));
        out.close();
        shadowOf(mActivity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        runService(UploadService.class);
        waitFor(finishedUploads(1));

        // The photo is stored on the server under the last segment of that output URI.
        assertArrayEquals(bytes("photo"), mServer.node("/Documents/" + output.getLastPathSegment()).content);
    }

    @Test
    public void fileOfAnEncryptedRoomIsStoredEncryptedAndDownloadsBackEqual() throws Exception {
        setKeyPair("user", "Secret123");
        mApp.storeEncryptionPassword("Secret123");
        openRoom("/Secure");

        pick(file("secret.txt", "top secret"));
        waitFor(finishedUploads(1));

        PelladexServer.Node node = mServer.node("/Secure/secret.txt");
        // The bytes on the server must differ from the plain text, which shows the upload was
        // encrypted.
        assertFalse(Arrays.equals(bytes("top secret"), node.content));

        mActivity.onFileClicked(node.id);
        runService(DownloadService.class);
        waitFor(event("DOWNLOAD_FINISHED"));
        // The download ends by starting an activity whose data URI holds the decrypted file.
        assertArrayEquals(bytes("top secret"), read(shadowOf(mActivity).getNextStartedActivity().getData()));
    }

    /** Records the upload dialog's count as each event arrives (the activity updates it). */
    @Override
    protected void onEvent(Intent intent) {
        DialogFragment fragment = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("upload_fragment");
        // The dialog may not be shown yet, or may be gone, when an event arrives, so both are
        // checked.
        if (fragment != null && fragment.getDialog() != null) {
            String text = String.valueOf(shadowOf((ProgressDialog) fragment.getDialog()).getMessage());
            // Empty messages are skipped and a text already seen is not added again, because
            // several events can arrive while one count is showing.
            if (!text.isEmpty() && !mDialogTexts.contains(text)) {
                mDialogTexts.add(text);
            }
        }
    }

    private long openRoom(String path) throws Exception {
        long roomId = fetch(path, true);
        mActivity = startDirectory();
        mActivity.onDirectoryChanged(roomId);
        return roomId;
    }

    /** Picks the files in the activity's file chooser and runs the upload service. */
    private void pick(Uri... uris) throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        mActivity.onUploadFile();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        // The first URI starts the clip and the rest are added as items, so at least one URI must
        // be passed.
        ClipData clipData = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) {
            clipData.addItem(new ClipData.Item(uris[i]));
        }
        Intent result = new Intent();
        result.setClipData(clipData);
        shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, result);
        runService(UploadService.class);
    }

    private Uri file(String name, String content) throws Exception {
        File file = new File(mApp.getFilesDir(), "uploads/" + name);
        Files.write(file.toPath(), bytes(content));
        return Uri.fromFile(file);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private BooleanSupplier finishedUploads(final int count) {
        return () -> {
            int finished = 0;
            for (Intent intent : mEvents) {
                finished += intent.getAction().endsWith("UPLOAD_FINISHED") ? 1 : 0;
            }
            // Exactly count finishes must be seen; one more than expected keeps the wait from
            // succeeding.
            return finished == count;
        };
    }
}
