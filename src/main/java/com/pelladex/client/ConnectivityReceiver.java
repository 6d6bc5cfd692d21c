/*
 * On each received broadcast, re-reads the network state into the application and announces it
 * with EVENT_CONNECTIVITY_CHANGED. It then sends the start action to CameraUploadService.
 * DelayedUpdater does the same refresh and broadcast, but UPDATE_DELAY milliseconds later on a
 * Timer thread.
 */
package com.pelladex.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelladex.client.service.upload.CameraUploadService;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectivityReceiver extends BroadcastReceiver
{
    private static final String LOG_TAG = ConnectivityReceiver.class.getSimpleName();
    
    public static final String EVENT_CONNECTIVITY_CHANGED = "connectivity_changed";
    
    private static final int UPDATE_DELAY = 3000;
    
    /**
     * Collapses calls made while a timer is pending into one run. For example, calls at 0 ms and
     * 1000 ms produce a single run at 3000 ms that uses the context from the second call.
     */
    private static class DelayedUpdater
    {
        private static Context sContext;
        
        private static Timer sDelayedUpdater;
        
        public static void update(Context context)
        {
            sContext = context;
            
            if (sDelayedUpdater == null)
            {
                sDelayedUpdater = new Timer();
                
                sDelayedUpdater.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        PelladexApplication app = (PelladexApplication) sContext.getApplicationContext();
                        app.initConnectivityState();

                        Intent broadcastIntent = new Intent(EVENT_CONNECTIVITY_CHANGED);
                        sContext.sendBroadcast(broadcastIntent);
                        
                        Log.d(LOG_TAG, "Connectivity changed: connected=" + app.isConnected() + " type=" + app.getConnectionType());
                        
                        // Clearing the field lets the next update schedule a new timer.
                        sDelayedUpdater = null;
                    }

                }, UPDATE_DELAY);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Connectivity is refreshed and broadcast before the upload service is started.
        updateConnectivityState(context);
        
        startServices(context);
    }

    private void updateConnectivityState(Context context)
    {
        PelladexApplication app = (PelladexApplication) context.getApplicationContext();
        app.initConnectivityState();

        Intent broadcastIntent = new Intent(EVENT_CONNECTIVITY_CHANGED);
        context.sendBroadcast(broadcastIntent);
    }
    
    private void startServices(Context context)
    {
        Intent intent = new Intent(context.getApplicationContext(), CameraUploadService.class);
        intent.setAction("de.ima.sharev4.action.START");
        context.startService(intent);
    }

}
