/*
 * Schedules a JobScheduler job that fires when the external image media store content changes, and
 * on each firing asks CameraUploadService to start an upload pass. A content-triggered job runs
 * once, so onStartJob schedules it again shortly after starting the service. schedule and cancel
 * first check the pending jobs, so callers may call them repeatedly and only the log output
 * differs.
 */
package com.pelladex.client.service.upload;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.pelladex.client.PelladexConstants;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Content-URI triggers on JobInfo exist only from API 24, so older devices rely on CameraReceiver
 * instead.
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class CameraObserver extends JobService {

    private static final String LOG_TAG = CameraObserver.class.getSimpleName();

    /**
     * Built once in the static initializer and reused by every schedule call; its id is what
     * isScheduled and cancel look for.
     */
    private static final JobInfo JOB_INFO;

    static {
        JobInfo.Builder builder = new JobInfo.Builder(
                PelladexConstants.JobIds.CAMERA_OBSERVER,
                new ComponentName("de.ima.sharev4", CameraObserver.class.getName()));
        // FLAG_NOTIFY_FOR_DESCENDANTS makes changes to individual item URIs under the images
        // collection fire the job too, not only changes to the collection URI itself.
        builder.addTriggerContentUri(
                new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS));
        JOB_INFO = builder.build();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.v(LOG_TAG, "onStartJob " + params.getJobId());

        Intent service = new Intent(this, CameraUploadService.class);
        service.setAction(CameraUploadService.ACTION_START);
        startService(service);

        // Re-register the content trigger, since a triggered job is not scheduled again automatically.
        // The executor ends its thread once the delayed task has run.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                schedule(CameraObserver.this);
            }
        }, 1, TimeUnit.SECONDS);
        executor.shutdown();

        // False tells the scheduler this job's work is complete; the upload itself runs in
        // CameraUploadService, not under this job.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.v(LOG_TAG, "onStartJob " + params.getJobId());
        // Returning false asks the scheduler not to retry this run; the next firing comes from the
        // re-registration done in onStartJob.
        return false;
    }

    public static void schedule(Context context) {
        // Scheduling a job whose id is already pending would replace that job, so the call is
        // skipped when one is found.
        if (!isScheduled(context)) {
            JobScheduler js = context.getSystemService(JobScheduler.class);
            js.schedule(JOB_INFO);
            Log.d(LOG_TAG, "Camera observer job scheduled.");
        } else {
            Log.d(LOG_TAG, "Camera observer job already scheduled.");
        }
    }

    public static void cancel(Context context) {
        if (isScheduled(context)) {
            JobScheduler js = context.getSystemService(JobScheduler.class);
            js.cancel(PelladexConstants.JobIds.CAMERA_OBSERVER);
            Log.d(LOG_TAG, "Camera observer job was canceled.");
        } else {
            Log.d(LOG_TAG, "Camera observer job was already canceled.");
        }
    }

    /**
     * True only if a pending job carries the observer's id; a null job list counts as not
     * scheduled.
     */
    private static boolean isScheduled(Context context) {
        boolean scheduled = false;

        JobScheduler js = context.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = js.getAllPendingJobs();
        if (jobs != null) {
            for (JobInfo job : jobs) {
                if (job.getId() == PelladexConstants.JobIds.CAMERA_OBSERVER) {
                    scheduled = true;
                    break;
                }
            }
        }

        return scheduled;
    }
}
