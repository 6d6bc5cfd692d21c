/*
 * Shared setup for the media tests. start and startIn log in, create a "Media" folder in a room
 * through the REST service, upload the files and fetch the folder's children into the local
 * database. id looks names up in that folder on the server, and cache marks a file as a finished
 * download. Playback is pumped by runUntil: each turn hands pending started intents to single
 * PlayerService and ImageDownloadService instances, advances the main looper by 10 ms, then checks
 * the condition. Because the services are created once and reused, their state lasts across calls
 * within a test.
 */
package com.pelladex.client.media;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.pelladex.client.PelladexConstants;
import com.pelladex.client.ServerTestBase;
import com.pelladex.client.data.PelladexProviderContract;
import com.pelladex.client.service.download.ImageDownloadService;
import com.pelladex.client.service.node.FetchChildNodesTask;
import com.pelladex.rest.model.CreateFolderRequest;
import com.pelladex.rest.model.FileKeyContainer;

import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * "user" logged in at the server stand-in, a folder "Media" in a room with the given files,
 * fetched into the local database, and the media services run as the system would.
 */
public abstract class MediaTestBase extends ServerTestBase {

    /** A 1x1 PNG; other files get bytes of their own name. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    /**
     * Set by startIn; until then it is 0.
     */
    protected long mFolderId;
    /**
     * Ends with "/" so id can append a bare file name.
     */
    private String mFolderPath;
    /**
     * Created on first use and kept, so every started intent reaches the same instance, as with a
     * running service.
     */
    private PlayerService mPlayer;
    private ImageDownloadService mImages;

    protected void start(String... fileNames) throws Exception {
        startIn("/Documents", fileNames);
    }

    /** As start, with the folder in another room. */
    protected void startIn(String roomPath, String... fileNames) throws Exception {
        // With the default room this gives "/Documents/Media/".
        mFolderPath = roomPath + "/Media/";
        logIn("user", true);
        CreateFolderRequest folder = new CreateFolderRequest();
        folder.name = "Media";
        // The folder's parent is the room, looked up by its path on the server.
        folder.parentId = mServer.node(roomPath).id;
        // The call runs synchronously, so the folder exists on the server before the uploads
        // below.
        mFolderId = mApp.getPelladexService().createFolder(mApp.getCurrentAuthToken(), folder).execute().body().id;
        for (String name : fileNames) {
            // the file key is kept by encrypted rooms only
            upload(mFolderId, name, name.endsWith(".png") ? PNG : name.getBytes(), new FileKeyContainer());
        }
        // Fetching the children stores the uploaded files locally, so the app sees them without a
        // sync.
        new FetchChildNodesTask(mApp).fetch(mFolderId);
    }

    protected long id(String name) {
        return mServer.node(mFolderPath + name).id;
    }

    /** The file as a finished download in the cache, where the player looks first. */
    protected File cache(String name) throws Exception {
        // The file goes to downloads/<node id> under the files directory, the same place
        // DownloadTest checks for downloads.
        File file = new File(mApp.getFilesDir(), "downloads/" + id(name));
        Files.write(file.toPath(), name.getBytes());
        ContentValues values = new ContentValues();
        values.put("_id", id(name));
        // A download row with FINISHED status is what makes the file a cache hit; DownloadTest
        // shows that a row left at another status is not one.
        values.put("status", PelladexConstants.DownloadStatus.FINISHED);
        mApp.getContentResolver().insert(PelladexProviderContract.Downloads.CONTENT_URI, values);
        return file;
    }

    /** Sends an action as the browser's audio overlay does. */
    protected void control(String action) {
        // Going through startService queues the intent, so it reaches the service only when
        // runStarted hands it over.
        mApp.startService(new Intent(mApp, PlayerService.class).setAction(action));
    }

    /** Waits for the overlay's event, as the browser reads it. */
    protected void waitForEvent(final String action, final String title) throws Exception {
        // getLastEvent holds only the latest event, so an event replaced before the check is never
        // seen. Both the action and the TITLE extra must match.
        runUntil(() -> {
            Intent event = PlayerService.getLastEvent();
            return event != null && action.equals(event.getAction())
                    && Objects.equals(title, event.getStringExtra("TITLE"));
        });
    }

    /** The player service, created and bindable. */
    protected PlayerService player() {
        if (mPlayer == null) {
            // Only onCreate runs here; later commands arrive through onStartCommand in runStarted.
            mPlayer = Robolectric.buildService(PlayerService.class).create().get();
            // Registers the service's binder, so any bindService to PlayerService connects to this
            // instance.
            shadowOf(mApp).setComponentNameAndServiceForBindService(
                    new ComponentName(mApp, PlayerService.class), mPlayer.onBind(null));
        }
        return mPlayer;
    }

    /** Hands the started intents to the media services and lets the main looper deliver. */
    private void runStarted() {
        Intent intent;
        // The queue is drained, so each started intent is handed over once.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null) {
                // Skipping with continue also skips the idle below.
                continue; // bound, not started
            } else if (name.equals(PlayerService.class.getName())) {
                // Flags are 0 and the start id is always 1 for every command.
                player().onStartCommand(intent, 0, 1);
            } else if (name.equals(ImageDownloadService.class.getName())) {
                if (mImages == null) {
                    mImages = Robolectric.buildService(ImageDownloadService.class).create().get();
                }
                mImages.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    /** Runs the media services and the main looper, 10 ms of its time a turn, until the condition holds. */
    protected void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Each attempt of waitFor first delivers pending intents and moves the clock, then checks
        // the condition.
        waitFor(() -> {
            runStarted();
            // Moving the looper clock 10 ms a turn is what advances the shadow player's position
            // and its scheduled errors.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }
}
