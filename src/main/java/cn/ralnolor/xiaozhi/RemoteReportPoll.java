/*
 * Polls repeatedly for the result of one ReportWatch until the owner reports nothing more, the
 * WAIT_MS window runs out, or the wait is cancelled. start creates a Token and schedules both a
 * deadline and an immediate first tick; poll runs owner.pollReport on the worker; completed
 * schedules the next tick; finish clears the state and calls owner.endReportWait. All callbacks
 * compare their token with active by identity, so callbacks from an ended wait do nothing. Token
 * is also a general cancellable deadline with an attachable cancel callback.
 */
package cn.ralnolor.xiaozhi;

final class RemoteReportPoll {
    /**
     * Time, delayed tasks and background execution are passed in as these interfaces rather than
     * taken from the platform directly.
     */
    interface Clock { long now(); }
    interface Handle { void cancel(); }
    interface Scheduler { Handle after(Runnable task, long delayMillis); }
    interface Worker { void execute(Runnable task); }

    /**
     * Total wait of 150 000 ms, used for both the token deadline and the deadline timer.
     */
    static final long WAIT_MS = 150_000;
    private static final long FAST_WINDOW_MS = 5_000;
    private static final long FAST_INTERVAL_MS = 650;
    private static final long INTERVAL_MS = 2_000;

    private final Clock clock;
    private final Scheduler scheduler;
    private final Worker worker;
    private final RemoteWorkCoordinator owner;
    private final Runnable changed;
    private RemoteWorkCoordinator.ReportWatch watch;
    private Token active;
    private Handle deadline;
    private Handle tick;

    RemoteReportPoll(Clock clock, Scheduler scheduler, Worker worker, RemoteWorkCoordinator owner, Runnable changed) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.worker = worker;
        this.owner = owner;
        this.changed = changed;
    }

    /**
     * A live wait for the same revision, key and request id keeps running; anything else ends the
     * current wait first, and a null watch only cancels.
     */
    void start(RemoteWorkCoordinator.ReportWatch next) {
        boolean sameOpenWatch;
        synchronized (this) {
            sameOpenWatch = next != null && active != null && active.live()
                    && watch != null && watch.revision == next.revision
                    && watch.key.equals(next.key) && watch.command.requestId.equals(next.command.requestId);
        }
        if (sameOpenWatch) {
            return;
        }
        // The old wait ends before the new token exists, so its pending tick and deadline are
        // ignored.
        cancel();
        if (next == null) {
            return;
        }
        Token token = new Token(clock, clock.now() + WAIT_MS);
        synchronized (this) {
            active = token;
            watch = next;
            // The deadline ends the wait as timed out; the first poll is scheduled with no delay.
            deadline = scheduler.after(() -> finish(token, true), WAIT_MS);
            tick = scheduler.after(() -> poll(token), 0);
        }
    }

    private void poll(Token token) {
        RemoteWorkCoordinator.ReportWatch current;
        synchronized (this) {
            if (active != token) {
                return;
            }
            current = watch;
            // This tick has fired, so finish must not cancel it.
            tick = null;
        }
        if (!token.live()) {
            finish(token, true);
            return;
        }
        try {
            worker.execute(() -> {
                boolean reported = owner.pollReport(current, token);
                // The result is handed back through the scheduler, so completed runs as a
                // scheduled task rather than inside the worker task.
                scheduler.after(() -> completed(token, reported), 0);
            });
        } catch (RuntimeException error) {
            finish(token, false);
        }
    }

    private void completed(Token token, boolean reported) {
        synchronized (this) {
            if (active != token) {
                return;
            }
        }
        // Listeners are notified after every poll result, even when polling continues.
        changed.run();
        if (!token.live()) {
            finish(token, true);
            return;
        }
        // A false result from pollReport ends the wait without counting it as a timeout.
        if (!reported) {
            finish(token, false);
            return;
        }
        // Example: remaining 147 000 ms is above 145 000, so the next poll is in 650 ms; remaining
        // 100 000 gives 2 000 ms; remaining 1 200 is capped to 1 200 ms.
        long remaining = token.remaining();
        // Poll faster during the first seconds of the wait.
        long delay = remaining > WAIT_MS - FAST_WINDOW_MS ? FAST_INTERVAL_MS : INTERVAL_MS;
        synchronized (this) {
            if (active == token) {
                tick = scheduler.after(() -> poll(token), Math.min(delay, remaining));
            }
        }
    }

    /**
     * Runs once per token: clearing active first makes later calls from the deadline, tick or
     * cancel return early. The handles and token are cancelled outside the lock.
     */
    private void finish(Token token, boolean timedOut) {
        RemoteWorkCoordinator.ReportWatch current;
        Handle oldDeadline;
        Handle oldTick;
        synchronized (this) {
            if (active != token) {
                return;
            }
            active = null;
            current = watch;
            watch = null;
            oldDeadline = deadline;
            oldTick = tick;
            deadline = null;
            tick = null;
        }
        if (oldDeadline != null) {
            oldDeadline.cancel();
        }
        if (oldTick != null) {
            oldTick.cancel();
        }
        token.cancel();
        owner.endReportWait(current, timedOut);
        changed.run();
    }

    /**
     * Ends the current wait, if any, as not timed out.
     */
    void cancel() {
        Token token;
        synchronized (this) {
            token = active;
        }
        if (token != null) {
            finish(token, false);
        }
    }

    synchronized boolean waiting() {
        return active != null;
    }

    /**
     * A cancellable deadline: live is false once cancelled or once the clock reaches the deadline.
     */
    static final class Token {
        private final Clock clock;
        final long deadline;
        private boolean cancelled;
        private Runnable cancelCall;

        Token(Clock clock, long deadline) {
            this.clock = clock;
            this.deadline = deadline;
        }

        synchronized boolean live() {
            return !cancelled && clock.now() < deadline;
        }

        /**
         * Never negative; zero once the deadline has passed.
         */
        long remaining() {
            return Math.max(0, deadline - clock.now());
        }

        /**
         * Holds one cancel callback, replacing any earlier one; if the token is already dead, the
         * callback runs at once, outside the lock.
         */
        void attach(Runnable value) {
            boolean inactive;
            synchronized (this) {
                inactive = !live();
                if (!inactive) cancelCall = value;
            }
            if (inactive) value.run();
        }

        /**
         * Removes the callback only if it is the same instance, so a newer callback is left in
         * place.
         */
        synchronized void detach(Runnable value) {
            if (cancelCall == value) cancelCall = null;
        }

        /**
         * Only the first call takes effect; the attached callback runs once, outside the lock.
         */
        void cancel() {
            Runnable value;
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                cancelled = true;
                value = cancelCall;
                cancelCall = null;
            }
            if (value != null) value.run();
        }
    }
}
