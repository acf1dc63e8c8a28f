/*
 * Pulls remote questions in a loop that starts as soon as the object is constructed, running one
 * pull at a time on a single worker thread. Each poll opens a token that a timer cancels after 20
 * 000. done runs under the lock: it ignores stale tokens, clears the active one and, unless
 * closed, schedules the next poll. Errors are passed to failure only while the token is live, and
 * an HTTP status carried by the error shapes the retry delay.
 */
package cn.ralnolor.xiaozhi;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class RemoteQuestionWatch implements AutoCloseable {
    interface Work { boolean pull(RemoteReportPoll.Token token) throws Exception; }
    interface Failure { void failed(Exception error); }

    private final RemoteReportPoll.Clock clock;
    private final RemoteReportPoll.Scheduler timing;
    private final Work work;
    private final Failure failure;
    /**
     * One thread with a one-slot queue. A rejected task makes execute throw, which poll handles as
     * a failed run.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
    private boolean closed;
    private int failures;
    private RemoteReportPoll.Handle next;
    private RemoteReportPoll.Handle deadline;
    private RemoteReportPoll.Token active;

    RemoteQuestionWatch(RemoteReportPoll.Clock clock, RemoteReportPoll.Scheduler timing, Work work, Failure failure) {
        this.clock = clock; this.timing = timing; this.work = work; this.failure = failure;
        next = timing.after(this::poll, 0);
    }
    private void poll() {
        final long started = clock.now();
        final RemoteReportPoll.Token token;
        synchronized (this) {
            next = null;
            if (closed || active != null) return;
            token = new RemoteReportPoll.Token(clock, started + 20_000);
            active = token;
            deadline = timing.after(token::cancel, 20_000);
        }
        try {
            worker.execute(() -> {
                boolean ok = false;
                boolean ready = false;
                int status = 0;
                try {
                    if (token.live()) {
                        ready = work.pull(token);
                        ok = token.live();
                    }
                } catch (Exception error) {
                    status = error instanceof RemoteWorkCoordinator.Problem ? ((RemoteWorkCoordinator.Problem) error).httpStatus : 0;
                    if (token.live()) failure.failed(error);
                } finally { done(token, started, ok, ready, status); }
            });
        } catch (RuntimeException ignored) { done(token, started, false, false, 0); }
    }
    private synchronized void done(RemoteReportPoll.Token token, long started, boolean ok, boolean ready, int status) {
        if (active != token) return;
        active = null; token.cancel(); if (deadline != null) deadline.cancel(); deadline = null;
        if (closed) return;
        failures = ok ? 0 : Math.min(4, failures + 1);
        // A 404 waits 300 000. Other failures back off 10 000, 20 000, 40 000, then 80 000 capped
        // to 60 000. A ready pull repolls at once. Otherwise the next start is padded to 1 000
        // after the previous start, so a pull taking 300 waits 700.
        long delay = status == 404 ? 5 * 60_000 : !ok ? Math.min(60_000, 10_000L << (failures - 1)) : ready ? 0
            : Math.max(0, 1_000 - (clock.now() - started));
        next = timing.after(this::poll, delay);
    }
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        if (next != null) next.cancel();
        if (deadline != null) deadline.cancel();
        if (active != null) active.cancel();
        worker.shutdownNow();
    }
}
