/*
 * Base for transfer tests. Before each test it logs in, installs a viewer for text files and
 * registers a receiver that records every download and upload event. fetch stores nodes locally,
 * and startDirectory opens the browser with its start-up side effects set aside. event builds a
 * condition that waitFor can poll against the recorded events.
 */
package com.pelladex.client.service.download;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelladex.client.ServerTestBase;
import com.pelladex.client.activity.directory.DirectoryActivity;
import com.pelladex.client.service.node.FetchChildNodesTask;
import com.pelladex.client.service.node.FetchNodeTask;
import com.pelladex.server.PelladexServer;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Logged-in app against the server stand-in, with a viewer for text files and the transfer
 * events it broadcasts.
 */
public abstract class TransferTestBase extends ServerTestBase {

    /**
     * Kept in arrival order and never cleared here, so an event seen once still matches event()
     * later in the test.
     */
    protected final List<Intent> mEvents = new ArrayList<>();

    @Before
    public void setUpTransfers() throws Exception {
        logIn("user", true);
        installTextViewer();

        IntentFilter filter = new IntentFilter();
        for (String event : new String[] { "DOWNLOAD_STARTED", "DOWNLOAD_PROGRESS", "DOWNLOAD_FINISHED",
                "DOWNLOAD_CANCELED", "DOWNLOAD_FAILED", "UPLOAD_STARTED", "UPLOAD_PROGRESS",
                "UPLOAD_FINISHED", "UPLOAD_CANCELED", "UPLOAD_FAILED" }) {
            // All transfer actions share this prefix, and event() builds the same full name to
            // compare.
            filter.addAction("de.ima.sharev4.event." + event);
        }
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mEvents.add(intent);
                // Recorded first, then passed on to the hook for subclasses.
                onEvent(intent);
            }
        }, filter);
    }

    /** Called for each transfer event, before the activity's receiver gets it. */
    protected void onEvent(Intent intent) {
    }

    /** Stores the node at path and its ancestors (and with children, its children) locally. */
    protected long fetch(String path, boolean children) throws Exception {
        PelladexServer.Node node = mServer.node(path);
        List<PelladexServer.Node> nodes = new ArrayList<>();
        // Walks the parent links up from the node and inserts each at the front, so the list runs
        // top-most first and each parent is stored before its child.
        for (PelladexServer.Node n = node; n != null; n = n.parent) {
            nodes.add(0, n);
        }
        for (PelladexServer.Node n : nodes) {
            new FetchNodeTask(mApp).fetch(n.id);
        }
        if (children) {
            // Only the node's direct children are fetched, not deeper levels.
            new FetchChildNodesTask(mApp).fetch(node.id);
        }
        return node.id;
    }

    /** The file browser, with what its start started set aside. */
    protected DirectoryActivity startDirectory() throws Exception {
        DirectoryActivity activity = Robolectric.buildActivity(DirectoryActivity.class).setup().get();
        // Services started while the browser set itself up are dropped, so checks such as "no
        // service started" see only what the test did.
        shadowOf(mApp).clearStartedServices();
        // Drains the started activities the same way.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // only what the test does counts
        }
        return activity;
    }

    protected BooleanSupplier event(final String event) {
        return () -> {
            // Scans every recorded event and returns true on the first whose action matches.
            for (Intent intent : mEvents) {
                if (intent.getAction().equals("de.ima.sharev4.event." + event)) {
                    return true;
                }
            }
            return false;
        };
    }
}
