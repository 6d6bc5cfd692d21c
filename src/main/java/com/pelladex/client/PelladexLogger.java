/*
 * Writes a block of app and device details to the system log under the tag AppStart. It can also
 * start a logcat process that copies the log into a file in the app's external files directory.
 * startLogging builds the file name from getDate and announces the file to the media scanner
 * before logcat starts writing it.
 */
package com.pelladex.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PelladexLogger {

    private Context mContext;

    /**
     * Constructor
     *
     * @param context Context
     */
    public PelladexLogger(Context context) {
        mContext = context;
    }

    /**
     * Log specific details like App version, Android version etc.
     */
    public void logDetails() {

        String appVersionName = "4.7.1";
        int appVersionCode = 100002110;
        String buildFlavour = "branding";
        int androidVersion = Build.VERSION.SDK_INT;
        String deviceManufacturer = Build.MANUFACTURER;
        String deviceModel = Build.MODEL;

        String logMsg = "\n######" +
                "\nAppVersion: " + appVersionName +
                "\nCodeVersion: " + appVersionCode +
                "\nBuildFlavour: " + buildFlavour +
                "\nAndroidVersion: " + androidVersion +
                "\nManufacturer: " + deviceManufacturer +
                "\nModel: " + deviceModel +
                "\n######\n";

        Log.i("AppStart", logMsg);
    }

    /**
     * Start logcat logging
     */
    public void startLogging() {

        // Only an IOException from starting the logcat process is caught and printed. The process
        // is not waited for, so it keeps running after this method returns.
        try {
            // path
            File path = mContext.getExternalFilesDir(null);

            // getExternalFilesDir returns null when shared storage is not available, and then no
            // log file is made. Otherwise logcat writes with time stamps, rotating at 10000 KB and
            // keeping up to 50 rotated files.
            if (path != null) {
                // create dir
                path.mkdirs();

                // create file
                File file = new File(path, "pelladex_log_" + getDate() + ".log");

                // update MediaContentProvider
                updateMediaContentProvider(file);

                // start logcat
                Runtime.getRuntime().exec("logcat -f " + file.getAbsolutePath() + " -r 10000 -n 50 -v time");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get current date
     *
     * @return Date
     */
    private String getDate() {
        long currentTimestamp = System.currentTimeMillis();
        // The pattern gives day_month_year_hour-minute, so two starts within the same minute
        // produce the same file name.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("dd_MM_yyyy_HH-mm", Locale.getDefault());
        return mDateFormat.format(new Date(currentTimestamp));
    }

    /**
     * Update MediaContentProvider
     *
     * @param file File
     */
    private void updateMediaContentProvider(File file) {
        // The scan broadcast lets the media store index the file, so it shows up in file browsers
        // and over USB transfer.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        mContext.sendBroadcast(intent);
    }
}
