/*
 * Keeps a persisted periodic job that, while a network is available, starts a remote work sync and
 * holds the job open until that sync is no longer busy. onStartJob stores the runtime and job
 * parameters and registers observeSync; the observer, onStopJob and onDestroy all go through
 * clear(), which unregisters the observer and drops both fields, so jobFinished runs at most once
 * per started job.
 */
package cn.ralnolor.xiaozhi;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

/** Periodic, persisted job that runs remote work sync while a network is available. */
public final class RemoteWorkRecovery extends JobService {
    private static final int JOB_ID = 8514;
    /**
     * Fifteen minutes is the shortest period JobScheduler allows for periodic jobs.
     */
    private static final long INTERVAL_MS = 15 * 60 * 1000L;

    static void schedule(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            // An already pending job is left alone, so repeated calls neither replace it nor
            // restart its period.
            for (JobInfo job : scheduler.getAllPendingJobs()) {
                if (job.getId() == JOB_ID) return;
            }
            JobInfo job = new JobInfo.Builder(JOB_ID,
                    new ComponentName(context, RemoteWorkRecovery.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true)
                    .setPeriodic(INTERVAL_MS).build();
            // A rejected schedule is only logged; nothing retries until schedule() is called
            // again.
            if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) {
                Log.w("RalnoLorRemoteWork", "stage=recovery_schedule rejected");
            }
        } catch (RuntimeException failure) {
            Log.w("RalnoLorRemoteWork", "stage=recovery_schedule error_type="
                    + failure.getClass().getSimpleName());
        }
    }

    static void cancel(Context context) {
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) scheduler.cancel(JOB_ID);
        } catch (RuntimeException failure) {
            Log.w("RalnoLorRemoteWork", "stage=recovery_cancel error_type="
                    + failure.getClass().getSimpleName());
        }
    }

    private RemoteWorkRuntime runtime;
    private JobParameters pending;

    @Override public boolean onStartJob(JobParameters parameters) {
        // Returning false tells the system there is no work to wait for, e.g. when background work
        // is off or already running.
        if (!RemoteWorkBackground.enabled(this) || RemoteWorkBackground.running) return false;
        try {
            RemoteWorkBackground.ensure(this);
            runtime = RemoteWorkRuntime.get(this);
            pending = parameters;
            runtime.observe(observeSync);
            // Returning true keeps the job open until observeSync calls jobFinished; otherwise the
            // observer is removed at once.
            if (runtime.sync() || runtime.syncBusy()) return true;
        } catch (Exception | LinkageError failure) {
            Log.w("RalnoLorRemoteWork", "stage=recovery_sync error_type=" + failure.getClass().getSimpleName());
        }
        clear();
        return false;
    }

    /**
     * Only the job this instance tracks is cleared; returning false asks the system not to retry
     * it.
     */
    @Override public boolean onStopJob(JobParameters parameters) { if (pending == parameters) clear(); return false; }
    @Override public void onDestroy() { clear(); super.onDestroy(); }
    private void clear() {
        /* With pending cleared, a later observer callback does nothing. */
        if (runtime != null) runtime.remove(observeSync);
        runtime = null; pending = null;
    }
    private final Runnable observeSync = () -> {
        // The parameters are saved before clear() nulls them, and false means this run is not
        // retried.
        if (pending != null && !runtime.syncBusy()) { JobParameters current = pending; clear(); jobFinished(current, false); }
    };
}
