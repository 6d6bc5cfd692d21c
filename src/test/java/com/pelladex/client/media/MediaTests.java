package com.pelladex.client.media;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.service.download.ImageDownloadService;
import com.pelladex.client.service.node.FetchChildNodesTask;
import com.pelladex.rest.PelladexService;
import com.pelladex.rest.model.CompleteFileUploadRequest;
import com.pelladex.rest.model.CreateFileUploadRequest;
import com.pelladex.rest.model.CreateFolderRequest;
import com.pelladex.rest.model.FileKeyContainer;
import com.pelladex.server.PelladexServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the server stand-in with "user" logged in, a folder "Media" in a room with the
 * given files, fetched into the local database, and the media services run as the system would.
 */
public class MediaTests {

    /** A 1x1 PNG; other files get bytes of their own name. */
    public static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    public final PelladexServer server = new PelladexServer();
    public PelladexApplication app;
    public long folderId;
    private String mFolderPath;
    private PlayerService mPlayer;
    private ImageDownloadService mImages;

    public void start(String... fileNames) throws Exception {
        startIn("/Documents", fileNames);
    }

    /** As start, with the folder in another room. */
    public void startIn(String roomPath, String... fileNames) throws Exception {
        mFolderPath = roomPath + "/Media/";
        app = (PelladexApplication) RuntimeEnvironment.getApplication();
        app.getSettings().setServerName(server.start(0));
        app.reinitRetrofit();
        app.storeTokenData(new TokenData(server.login("user")));
        PelladexService api = app.getPelladexService();
        CreateFolderRequest folder = new CreateFolderRequest();
        folder.name = "Media";
        folder.parentId = server.node(roomPath).id;
        folderId = api.createFolder(app.getAuthToken(), folder).execute().body().id;
        for (String name : fileNames) {
            byte[] content = name.endsWith(".png") ? PNG : name.getBytes();
            CreateFileUploadRequest request = new CreateFileUploadRequest();
            request.parentId = folderId;
            request.name = name;
            request.size = (long) content.length;
            String token = api.createFileUpload(app.getAuthToken(), request).execute().body().token;
            api.uploadFileChunk(token, null, RequestBody.create(
                    MediaType.parse("application/octet-stream"), content)).execute();
            CompleteFileUploadRequest complete = new CompleteFileUploadRequest();
            complete.fileName = name;
            complete.resolutionStrategy = "autorename";
            complete.fileKey = new FileKeyContainer(); // kept by encrypted rooms only
            api.completeFileUpload(token, complete).execute();
        }
        new FetchChildNodesTask(app).fetch(folderId);
    }

    public long id(String name) {
        return server.node(mFolderPath + name).id;
    }

    /** The player service, created and bindable. */
    public PlayerService player() {
        if (mPlayer == null) {
            mPlayer = Robolectric.buildService(PlayerService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, PlayerService.class), mPlayer.onBind(null));
        }
        return mPlayer;
    }

    /** Hands the started intents to the media services and lets the main looper deliver. */
    public void runStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null) {
                continue; // bound, not started
            } else if (name.equals(PlayerService.class.getName())) {
                player().onStartCommand(intent, 0, 1);
            } else if (name.equals(ImageDownloadService.class.getName())) {
                if (mImages == null) {
                    mImages = Robolectric.buildService(ImageDownloadService.class).create().get();
                }
                mImages.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs services and the main looper, 10 ms of its time a turn, until the condition holds. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            runStarted();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.call());
    }
}
