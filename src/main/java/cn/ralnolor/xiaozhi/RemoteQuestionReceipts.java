/*
 * Runs one background check at a time, started by wake or rescheduled after a check, and backs off
 * after failures. poll opens a token that a timer cancels after 20 000, then hands work.check to
 * the worker. done runs under the lock: it drops stale tokens, clears the active one, cancels its
 * timer and decides whether to poll again. close cancels the timers and the active token and shuts
 * the worker down.
 */
package cn.ralnolor.xiaozhi;

import java.util.concurrent.ExecutorService;

final class RemoteQuestionReceipts implements AutoCloseable {
    interface Work { boolean check(RemoteReportPoll.Token token) throws Exception; }

    private final RemoteReportPoll.Clock clock;
    private final RemoteReportPoll.Scheduler timing;
    private final ExecutorService worker;
    private final Work work;
    private boolean closed;
    private boolean requested;
    private int failures;
    private RemoteReportPoll.Handle next;
    private RemoteReportPoll.Handle deadline;
    private RemoteReportPoll.Token active;

    RemoteQuestionReceipts(RemoteReportPoll.Clock clock, RemoteReportPoll.Scheduler timing, ExecutorService worker, Work work) {
        this.clock = clock; this.timing = timing; this.worker = worker; this.work = work;
    }

    synchronized void wake() {
        if (closed) return;
        // While a check is running the wake is only recorded, and done schedules the next poll
        // rather than a second concurrent one.
        if (active != null) requested = true;
        else {
            if (next != null) next.cancel();
            next = timing.after(this::poll, 0);
        }
    }
    private void poll() {
        RemoteReportPoll.Token token;
        synchronized (this) {
            next = null;
            if (closed || active != null) return;
            requested = false;
            token = new RemoteReportPoll.Token(clock, clock.now() + 20_000);
            active = token;
            deadline = timing.after(token::cancel, 20_000);
        }
        try {
            worker.execute(() -> {
                boolean ok = false;
                boolean ready = false;
                try {
                    if (token.live()) {
                        ready = work.check(token);
                        ok = token.live();
                    }
                } catch (Exception | LinkageError ignored) {
                } finally { done(token, ok, ready); }
            });
        } catch (RuntimeException ignored) { done(token, false, false); }
    }
    private synchronized void done(RemoteReportPoll.Token token, boolean ok, boolean ready) {
        if (active != token) return;
        active = null;
        token.cancel();
        if (deadline != null) deadline.cancel();
        deadline = null;
        if (closed) return;
        // Counts consecutive failures, capped at 4. A check whose token died before it finished
        // counts as failed, because ok also needs the token to be live.
        failures = ok ? 0 : Math.min(4, failures + 1);
        if (ready || requested || !ok) {
            // Failure delays are 5 000, 10 000, 20 000, then 40 000 capped to 30 000. A success
            // with nothing ready and no pending wake schedules nothing until the next wake.
            long delay = ok ? 2_000 : Math.min(30_000, 5_000L << (failures - 1));
            next = timing.after(this::poll, delay);
        }
    }
    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        if (next != null) next.cancel(); next = null;
        if (deadline != null) deadline.cancel(); deadline = null;
        if (active != null) active.cancel();
        worker.shutdownNow();
    }
}
