/*
 * Delivers queued service starts to the node services in a loop. Each round idles the loopers and
 * takes the next started intent. A NodeService, NodeFetchService or NodeSyncService is built and
 * created on its first intent, and every later intent for it goes to the same controller with a
 * rising start id. Intents for other services are set aside and started again after the loop, so
 * the test still finds them queued. The loop ends when the queue is empty and the sync thread is
 * absent or finished; while it runs, the loop joins it and keeps going, since it may start more
 * services.
 */
package com.pelladex.client.service.node;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: runs the node services the app started (and those they start in turn) under
 * Robolectric as Android would, one instance per service, until all are done. Starts of other
 * services are left to the test.
 */
public final class NodeServices {

    private NodeServices() {
    }

    public static void run(Application app) throws InterruptedException {
        Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        List<Intent> others = new ArrayList<>();
        // Shared by all services and incremented before each command, so the first command gets 1.
        int startId = 0;
        while (true) {
            idleLoopers();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Only NodeSyncService is checked for a thread; the other services are done once
                // their loopers are idle.
                ServiceController<? extends Service> sync = running.get(NodeSyncService.class.getName());
                Thread thread = sync != null ? ((NodeSyncService) sync.get()).getSyncThread() : null;
                if (thread == null || !thread.isAlive()) {
                    break;
                }
                // Waits up to 30 s for the thread, then checks the queue again whether or not the
                // thread ended.
                thread.join(30000);
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                if (name.equals(NodeService.class.getName())) {
                    controller = Robolectric.buildService(NodeService.class, intent);
                } else if (name.equals(NodeFetchService.class.getName())) {
                    controller = Robolectric.buildService(NodeFetchService.class, intent);
                } else if (name.equals(NodeSyncService.class.getName())) {
                    controller = Robolectric.buildService(NodeSyncService.class, intent);
                } else {
                    // Restarting these now would put them back in the queue, and this loop would
                    // take them again without end.
                    others.add(intent);
                    continue;
                }
                // Created once; later intents for the same class reuse this controller.
                running.put(name, controller.create());
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Set-aside starts are queued again in their original order.
        for (Intent intent : others) {
            app.startService(intent);
        }
    }

    /** Lets the main looper and the services' looper threads finish what they were given. */
    private static void idleLoopers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The main looper is left for last, and loopers whose thread has ended are skipped.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // Idling the main looper last delivers what the service threads posted to it during this
        // round.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
