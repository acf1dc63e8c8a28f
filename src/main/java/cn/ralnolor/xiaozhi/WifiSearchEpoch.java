/*
 * Hands out at most one live search job at a time, and only while visible. begin and pause both
 * cancel the previous job, and a worker checks current with its job before acting and calls
 * complete to release the slot.
 */
package cn.ralnolor.xiaozhi;

// Tracks the single active search job; older jobs are cancelled when a new one begins.
final class WifiSearchEpoch {
    private boolean visible;
    private Job active;

    synchronized void resume() { visible = true; }

    synchronized void pause() {
        visible = false;
        cancel();
    }

    synchronized void cancel() {
        if (active != null) active.cancelled = true;
        active = null;
    }

    synchronized Job begin() {
        if (!visible) return null;
        cancel();
        active = new Job();
        return active;
    }

    synchronized boolean current(Job job) {
        return visible && job != null && job == active && !job.cancelled;
    }

    synchronized boolean busy() { return active != null; }

    /**
     * Clears the slot only for the current job, so a stale job that finishes late cannot release a
     * newer one.
     */
    synchronized boolean complete(Job job) {
        if (!current(job)) return false;
        active = null;
        return true;
    }

    static final class Job {
        private volatile boolean cancelled;
    }
}
