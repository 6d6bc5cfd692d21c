/*
 * Starts CameraUploadService with ACTION_START when a new-picture or new-video camera broadcast
 * arrives, on devices below API 24 only.
 */
package com.pelladex.client.service.upload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class CameraReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = CameraReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Use on devices < API 24 only. Newer devices use CameraObserver instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && intent != null) {
            String action = intent.getAction();
            Uri uri = intent.getData();
            Log.d(LOG_TAG, "Action: " + action + " Uri:" + uri);
            // Both the platform camera actions and the camera-app actions map to the same start
            // request; any other action is ignored.
            switch (action) {
                case "android.hardware.action.NEW_PICTURE":
                case "android.hardware.action.NEW_VIDEO":
                case "com.android.camera.NEW_PICTURE":
                case "com.android.camera.NEW_VIDEO":
                    startCameraUploadService(context);
                    break;
            }
        }
    }

    /**
     * The service itself checks settings, network and permission, so this only forwards the
     * request.
     */
    private void startCameraUploadService(Context context) {
        Intent service = new Intent(context, CameraUploadService.class);
        service.setAction(CameraUploadService.ACTION_START);
        context.startService(service);
    }
}
