package com.pelladex.client.service.download;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.pelladex.client.PelladexApplication;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.model.TokenData;
import com.pelladex.client.model.UserData;
import com.pelladex.client.service.node.FetchChildNodesTask;
import com.pelladex.client.service.node.FetchNodeTask;
import com.pelladex.server.PelladexServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Logged-in app against the server stand-in, with the transfer events it broadcasts.
 */
public abstract class TransferTestBase {

    protected PelladexServer mServer;
    protected PelladexApplication mApp;
    protected final List<Intent> mEvents = new ArrayList<>();

    @Before
    public void setUpTransfers() throws Exception {
        mServer = new PelladexServer();
        mApp = (PelladexApplication) RuntimeEnvironment.getApplication();
        mApp.getSettings().setServerName(mServer.start(0));
        mApp.reinitRetrofit();
        mApp.storeTokenData(new TokenData(mServer.login("user")));
        mApp.storeUserData(new UserData(mServer.user("user").id, "Ulla", "User", "ulla@example.com",
                false, false, false, true));
        // the daily app update check is done
        mApp.getStates().setLastAppUpdateCheckTime(System.currentTimeMillis());
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");

        IntentFilter filter = new IntentFilter();
        for (String event : new String[] { "DOWNLOAD_STARTED", "DOWNLOAD_PROGRESS", "DOWNLOAD_FINISHED",
                "DOWNLOAD_CANCELED", "DOWNLOAD_FAILED", "UPLOAD_STARTED", "UPLOAD_PROGRESS",
                "UPLOAD_FINISHED", "UPLOAD_CANCELED", "UPLOAD_FAILED" }) {
            filter.addAction("de.ima.sharev4.event." + event);
        }
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mEvents.add(intent);
                onEvent(intent);
            }
        }, filter);
    }

    @After
    public void tearDownTransfers() {
        mServer.stop();
    }

    /** Called for each transfer event, before the activity's receiver gets it. */
    protected void onEvent(Intent intent) {
    }

    /** Stores the node at path and its ancestors (and with children, its children) locally. */
    protected long fetch(String path, boolean children) throws Exception {
        PelladexServer.Node node = mServer.node(path);
        List<PelladexServer.Node> nodes = new ArrayList<>();
        for (PelladexServer.Node n = node; n != null; n = n.parent) {
            nodes.add(0, n);
        }
        for (PelladexServer.Node n : nodes) {
            new FetchNodeTask(mApp).fetch(n.id);
        }
        if (children) {
            new FetchChildNodesTask(mApp).fetch(node.id);
        }
        return node.id;
    }

    /** The file browser, with a viewer for text files installed. */
    protected DirectoryActivity startDirectory() throws Exception {
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.ViewActivity");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        shadowOf(mApp).clearStartedServices();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // only what the test does counts
        }
        return activity;
    }

    /** Runs the last start request of the given service the app made. */
    protected <T extends Service> T runService(Class<T> serviceClass) {
        Intent found = null;
        for (Intent intent : shadowOf(mApp).getAllStartedServices()) {
            if (new ComponentName(mApp, serviceClass).equals(intent.getComponent())) {
                found = intent;
            }
        }
        assertTrue(serviceClass.getSimpleName() + " not started", found != null);
        shadowOf(mApp).clearStartedServices();
        T service = Robolectric.buildService(serviceClass, found).create().get();
        service.onStartCommand(found, 0, 1);
        return service;
    }

    protected byte[] read(Uri uri) throws Exception {
        InputStream in = mApp.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // not closed: closing a ParcelFileDescriptor under JDK 17 needs --add-opens java.base/java.io
        return out.toByteArray();
    }

    protected boolean hasEvent(String event) {
        for (Intent intent : mEvents) {
            if (intent.getAction().equals("de.ima.sharev4.event." + event)) {
                return true;
            }
        }
        return false;
    }

    protected Callable<Boolean> event(final String event) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasEvent(event);
            }
        };
    }

    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("Timed out");
    }
}
