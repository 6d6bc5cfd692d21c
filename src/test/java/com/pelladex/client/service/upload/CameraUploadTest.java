/*
 * Drives the camera upload service against the fake server and a fake media store, with
 * Robolectric standing in for the system. Setup seeds one image as the baseline, connects Wi-Fi
 * and registers a receiver that records each camera upload broadcast together with what
 * notification 2 showed at that moment. Tests change settings, then call deliver to hand the
 * queued start intents to the one service instance, because Robolectric only records started
 * services, and then wait on the recorded events. The kept last-upload id is the shared state that
 * decides which images count as new.
 */
package com.pelladex.client.service.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;

import com.pelladex.client.service.download.TransferTestBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Camera upload as switched on in the settings: new media store images go to the chosen folder.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraUploadTest extends TransferTestBase {

    /**
     * Registered under authority "media" in setup, so the app's media queries and addImage both
     * reach this one instance.
     */
    private FakeMediaStore mMedia;
    /**
     * Built once in setup; deliver passes every start request to this instance, so its worker
     * thread and state carry over between runs within a test.
     */
    private CameraUploadService mService;
    /**
     * Folder fetched in setup and used as the upload target by most tests.
     */
    private long mFolderId;
    /** Each camera event, with the text and progress of notification 2 once it was handled. */
    private final List<String> mCameraEvents = new ArrayList<>();
    /**
     * Parallel to mCameraEvents: entry i is notification 2's text plus "progress/max" when event i
     * arrived, or null if no notification was showing.
     */
    private final List<String> mNotifications = new ArrayList<>();

    @Before
    public void setUpCamera() throws Exception {
        // Must come before any image is added, because addImage inserts through this instance.
        mMedia = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        connect(ConnectivityManager.TYPE_WIFI);
        mFolderId = fetch("/Documents/Reports", false);
        // The in-memory table is fresh, so this first row gets id 1, the baseline the tests
        // expect; later images get 2, 3 and 4 in insertion order.
        addImage("old.jpg");
        // create() runs only onCreate; start requests reach the service later through deliver.
        mService = Robolectric.buildService(CameraUploadService.class).create().get();

        final NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        // Every camera upload action is listened for, so the recorded list shows the whole
        // sequence, including cancel and failure.
        for (String event : new String[] { "STARTED", "PROGRESS", "FINISHED", "CANCELED", "FAILED" }) {
            filter.addAction("de.ima.sharev4.event.CAMERA_UPLOAD_" + event);
        }
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, for example "FINISHED", so assertions compare short
                // names.
                mCameraEvents.add(intent.getAction().replace("de.ima.sharev4.event.CAMERA_UPLOAD_", ""));
                // Read when the broadcast arrives, so each entry is a snapshot of the notification
                // right after that event; the text "Uploading a.jpg…" with progress 100 and max
                // 100 becomes "Uploading a.jpg… 100/100".
                Notification n = shadowOf(nm).getNotification(2);
                mNotifications.add(n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                        + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);
    }

    @After
    public void tearDownCamera() {
        // START_DELAY is static, so a value set by one test would otherwise carry into the next
        // test in the same process.
        CameraUploadService.START_DELAY = 30000;
    }

    @Test
    public void newPhotosGoToTheChosenFolderOnceWithProgressAndEndShown() throws Exception {
        // Zero delay lets the worker begin as soon as the service is started.
        CameraUploadService.START_DELAY = 0;
        mApp.getSettings().setCameraUploadFolderId(mFolderId);
        mApp.getSettings().setCameraUploadEnabled(true);
        deliver();
        // The photo taken before switching it on is the baseline, not uploaded.
        assertEquals(1, mApp.getStates().getLastCameraUploadId());
        // Enabling camera upload leaves exactly one scheduled job pending.
        assertEquals(1, mApp.getSystemService(JobScheduler.class).getAllPendingJobs().size());
        worker().join(); // the first run finds nothing new

        addImage("a.jpg");
        int last = addImage("b.jpg");
        // The two new images, ids 2 and 3, are uploaded only once the connectivity broadcast
        // starts a run.
        reconnect();
        waitFor(cameraEvent("FINISHED"));

        assertArrayEquals(bytes("a.jpg"), mServer.node("/Documents/Reports/a.jpg").content);
        assertArrayEquals(bytes("b.jpg"), mServer.node("/Documents/Reports/b.jpg").content);
        assertEquals(last, mApp.getStates().getLastCameraUploadId());
        // One PROGRESS event per uploaded image, between a single STARTED and a single FINISHED.
        assertEquals(Arrays.asList("STARTED", "PROGRESS", "PROGRESS", "FINISHED"), mCameraEvents);
        // Snapshots in event order: the preparing text with max 100, each image at 100/100 when
        // its PROGRESS event fires, and the finished text with no progress bar, which reads 0/0.
        assertEquals(Arrays.asList("Preparing upload of new photos and videos… 0/100",
                "Uploading a.jpg… 100/100", "Uploading b.jpg… 100/100",
                "All new photos and videos have been uploaded. 0/0"), mNotifications);

        // A second run uploads only what is newer than the kept id.
        mCameraEvents.clear();
        // c.jpg gets id 4, above the kept id 3, so it is the only new image.
        last = addImage("c.jpg");
        reconnect();
        waitFor(cameraEvent("FINISHED"));
        assertEquals(4, mServer.node("/Documents/Reports").children.size());
        assertArrayEquals(bytes("c.jpg"), mServer.node("/Documents/Reports/c.jpg").content);
        assertEquals(last, mApp.getStates().getLastCameraUploadId());
    }

    @Test
    public void disablingFromTheNotificationCancelsTheWaitingUpload() throws Exception {
        // A two-second delay keeps the run waiting, so the disable broadcast arrives before any
        // upload starts.
        CameraUploadService.START_DELAY = 2000;
        switchOnWithNewPhoto(mFolderId);
        Thread worker = worker();

        // Plays the part of the notification's disable action.
        mApp.sendBroadcast(new Intent(CameraUploadNotifier.EVENT_UPLOAD_DISABLE));
        idle();
        // Hands any start request queued by the disable to the service before the worker is
        // joined.
        deliver();
        worker.join();
        idle();

        assertFalse(mApp.getSettings().isCameraUploadEnabled());
        assertTrue(mApp.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertNull(mServer.node("/Documents/Reports/a.jpg"));
        // The kept id stays 1, so a.jpg would still count as new if camera upload were switched on
        // again.
        assertEquals(1, mApp.getStates().getLastCameraUploadId());
        assertTrue(mCameraEvents.isEmpty());
    }

    @Test
    public void onMobileDataItWaitsUntilMobileUploadIsAllowed() throws Exception {
        CameraUploadService.START_DELAY = 0;
        connect(ConnectivityManager.TYPE_MOBILE);
        switchOnWithNewPhoto(mFolderId);
        // On mobile data without mobile upload allowed, there may be no worker, so the join is
        // guarded.
        Thread worker = worker();
        if (worker != null) {
            worker.join();
        }
        idle();
        assertTrue(mCameraEvents.isEmpty());

        // The following deliver hands over the start request that this settings change leads to.
        mApp.getSettings().setCameraUploadMobile(true);
        deliver();
        waitFor(cameraEvent("FINISHED"));
        assertArrayEquals(bytes("a.jpg"), mServer.node("/Documents/Reports/a.jpg").content);
    }

    @Test
    public void aFailedPhotoIsShownWithRetryAndTriedAgainInTheNewFolder() throws Exception {
        CameraUploadService.START_DELAY = 0;
        // "Photos" is read-only for this user.
        switchOnWithNewPhoto(fetch("/Photos", false));
        waitFor(cameraEvent("FAILED"));

        Notification n = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("Upload of a.jpg failed.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Retry", n.actions[0].title.toString());
        // After the failure the kept id stays 1, so a.jpg remains pending for the retry.
        assertEquals(1, mApp.getStates().getLastCameraUploadId());

        // Changing the folder is enough to start a new run, which uploads a.jpg there and moves
        // the kept id to 2.
        mApp.getSettings().setCameraUploadFolderId(mFolderId);
        deliver();
        waitFor(cameraEvent("FINISHED"));
        assertArrayEquals(bytes("a.jpg"), mServer.node("/Documents/Reports/a.jpg").content);
        assertEquals(2, mApp.getStates().getLastCameraUploadId());
    }

    /** The network the device is on. */
    private void connect(int type) {
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                        NetworkInfo.State.CONNECTED));
        // Called after the shadow's network is replaced, so the app picks up the new connection
        // type.
        mApp.initConnectivityState();
    }

    /** A photo newer than the last uploaded id is there, and camera upload is switched on for the folder. */
    private void switchOnWithNewPhoto(long folderId) throws Exception {
        addImage("a.jpg");
        // a.jpg has id 2 because old.jpg took 1; keeping 1 marks a.jpg as the one new photo.
        mApp.getStates().setLastCameraUploadId(1);
        mApp.getSettings().setCameraUploadFolderId(folderId);
        mApp.getSettings().setCameraUploadEnabled(true);
        deliver();
    }

    /** The service's running upload thread, or null. */
    private Thread worker() {
        // Reads the private field by reflection, so renaming mWorkerThread breaks these tests
        // without a compile error.
        return ReflectionHelpers.getField(mService, "mWorkerThread");
    }

    private int addImage(String name) throws Exception {
        // Writes the bytes to a cache file and returns the store's row id, the value compared with
        // the kept last-upload id.
        return (int) mMedia.add(mApp.getCacheDir(), name, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, bytes(name));
    }

    private static byte[] bytes(String name) {
        // Each image's content embeds its name, for example "photo a.jpg", so a file uploaded
        // under the wrong name fails the byte comparison.
        return ("photo " + name).getBytes(StandardCharsets.UTF_8);
    }

    /** The network comes back: ConnectivityReceiver starts the camera upload. */
    private void reconnect() {
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        deliver();
    }

    /** Hands the app's start requests for the camera upload to the one service instance. */
    private void deliver() {
        // Replays only the recorded start requests meant for the camera upload service, each with
        // start id 1, and ignores requests for other services.
        for (Intent intent : shadowOf(mApp).getAllStartedServices()) {
            if (CameraUploadService.class.getName().equals(intent.getComponent().getClassName())) {
                mService.onStartCommand(intent, 0, 1);
            }
        }
        // Clearing keeps the next deliver from replaying the same requests.
        shadowOf(mApp).clearStartedServices();
    }

    private BooleanSupplier cameraEvent(final String event) {
        // True once the event has ever been recorded, which is why mCameraEvents is cleared before
        // waiting for a second FINISHED.
        return () -> mCameraEvents.contains(event);
    }
}
