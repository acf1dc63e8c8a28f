/*
 * Runs one background sync round at a time under a 20-second limit and publishes its message, busy
 * flag and outcome through a change callback. start claims a fresh token under the lock, schedules
 * a timeout and hands execute to the worker. The worker, the timer, cancel and close then race to
 * call finish, and only the call whose token is still active applies its result. Token identity is
 * what makes late results and progress from an ended round get dropped.
 */
package cn.ralnolor.xiaozhi;

final class RemoteSyncJob {
    static final long LIMIT_MS = 20_000L;

    interface Progress {
        void stage(String value);
    }

    interface Work {
        String run(RemoteReportPoll.Token token, Progress progress) throws Exception;
    }

    private final RemoteReportPoll.Clock clock;
    private final RemoteReportPoll.Scheduler scheduler;
    private final RemoteReportPoll.Worker worker;
    private final Work work;
    private final Runnable changed;
    /**
     * Getters read these volatile fields without the lock, and all writes after construction
     * happen inside synchronized blocks.
     */
    private volatile String message;
    private volatile boolean busy;
    private volatile long started;
    private volatile long completed;
    private volatile boolean succeeded;
    /**
     * Token of the running round, or null when idle; read and written only while holding the
     * monitor.
     */
    private RemoteReportPoll.Token active;
    private RemoteReportPoll.Handle timer;
    /**
     * Once set, start refuses every later round.
     */
    private boolean closed;

    long completed() {
        return completed;
    }

    boolean succeeded() {
        return succeeded;
    }

    RemoteSyncJob(
            RemoteReportPoll.Clock clock,
            RemoteReportPoll.Scheduler scheduler,
            RemoteReportPoll.Worker worker,
            Work work,
            Runnable changed,
            String message) {
        this.clock = clock;
        this.scheduler = scheduler;
        this.worker = worker;
        this.work = work;
        this.changed = changed;
        this.message = message;
    }

    boolean busy() {
        return busy;
    }

    long elapsedSeconds() {
        // Whole seconds since the last start, clamped at zero; for example, started 1000 and now
        // 3500 gives 2.
        return Math.max(0, (clock.now() - started) / 1_000L);
    }

    String message() {
        return message;
    }

    boolean start() {
        RemoteReportPoll.Token token;
        synchronized (this) {
            // A second start while a round is active returns false and does not replace the
            // running round.
            if (closed || active != null) {
                return false;
            }
            started = clock.now();
            token = new RemoteReportPoll.Token(clock, started + LIMIT_MS);
            active = token;
            busy = true;
            message = "正在同步任务，正在连接…";
        }
        // The callback runs outside the lock so that it can call the getters without holding the
        // monitor.
        signal();
        try {
            RemoteReportPoll.Handle handle = scheduler.after(
                    () -> finish(token, "同步等待已超过20秒，已停止本轮核对；可重试，未重复派发任务"),
                    LIMIT_MS);
            // The round may already have finished before the handle comes back; if so, the handle
            // is cancelled rather than stored as a stale timer.
            synchronized (this) {
                if (active == token) {
                    timer = handle;
                } else {
                    handle.cancel();
                }
            }
            worker.execute(() -> execute(token));
        } catch (RuntimeException error) {
            finish(token, "同步未开始：上一轮连接仍在退出或执行器不可用，请稍后重试");
        }
        return true;
    }

    private void execute(RemoteReportPoll.Token token) {
        try {
            if (!current(token)) {
                return;
            }
            // Progress updates the message only while this token is active and live, so text from
            // an ended round is dropped.
            String result = work.run(token, text -> {
                synchronized (this) {
                    if (active == token && token.live()) {
                        message = text;
                    } else {
                        return;
                    }
                }
                signal();
            });
            // A result counts as success only if the token is still live after run returns;
            // otherwise it is reported as the timeout.
            if (token.live()) {
                finish(token, result, true);
            } else {
                finish(token, "同步等待已超过20秒，已停止本轮核对；可重试，未重复派发任务");
            }
        } catch (Exception error) {
            finish(token, RemoteWorkCoordinator.describe(error));
        } catch (LinkageError error) {
            finish(token, RemoteWorkCoordinator.describe(error));
        } finally {
            // A round that is still active here ended without reporting a result.
            if (current(token)) {
                finish(token, "同步异常结束，请重试；本地报告保留，未自动派发任务");
            }
        }
    }

    private synchronized boolean current(RemoteReportPoll.Token token) {
        return !closed && active == token && token.live();
    }

    private void finish(RemoteReportPoll.Token token, String result) {
        finish(token, result, false);
    }

    /**
     * The first caller holding the active token wins, and every later call for that token returns
     * at once; nested finally blocks make the token cancel and the signal still run if an earlier
     * cancel throws.
     */
    private void finish(RemoteReportPoll.Token token, String result, boolean success) {
        RemoteReportPoll.Handle old;
        synchronized (this) {
            if (active != token) {
                return;
            }
            active = null;
            busy = false;
            message = result;
            succeeded = success;
            // The counter grows once per ended round, so observers can compare it to tell that a
            // new outcome has arrived.
            completed++;
            old = timer;
            timer = null;
        }
        if (old != null) {
            try {
                old.cancel();
            } finally {
                try {
                    token.cancel();
                } finally {
                    signal();
                }
            }
            return;
        }
        try {
            token.cancel();
        } finally {
            signal();
        }
    }

    void close() {
        RemoteReportPoll.Token token;
        synchronized (this) {
            // closed is set first so that current fails in the worker and start refuses new
            // rounds.
            closed = true;
            token = active;
        }
        if (token != null) {
            finish(token, "连接已切换，本轮同步已停止");
        }
    }

    /**
     * Ends the active round without closing, so start can run a new round afterwards.
     */
    void cancel() {
        RemoteReportPoll.Token token;
        synchronized (this) {
            token = active;
        }
        if (token != null) {
            finish(token, "本轮同步已取消；本地报告保留，电脑任务未取消");
        }
    }

    private void signal() {
        try {
            // Callback failures are swallowed so that they cannot interrupt start or finish part
            // way.
            changed.run();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
