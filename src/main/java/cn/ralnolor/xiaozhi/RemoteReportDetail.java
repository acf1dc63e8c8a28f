/*
 * Loads the full text of one chosen report in the background and publishes each outcome as an
 * immutable State snapshot. open marks the report as loading and starts the load under a Token
 * with a 15 000 ms deadline, backed by a scheduled timeout. finish settles the load only if its
 * token is still the active one; cancel pauses a load that is in flight; close stops all further
 * loads. The state, active token, timeout handle and closed flag are read and written only under
 * this object's monitor, and changed.run() is called after the lock is released.
 */
package cn.ralnolor.xiaozhi;

import android.os.SystemClock;

final class RemoteReportDetail {
    /**
     * Immutable snapshot: detail is non-null only after a successful load for key, and loading is
     * true only while a load is in flight.
     */
    static final class State {
        final String key;
        final String message;
        final RemoteWorkProtocol.Detail detail;
        final boolean loading;

        State(String key, String message, RemoteWorkProtocol.Detail detail, boolean loading) {
            this.key = key;
            this.message = message;
            this.detail = detail;
            this.loading = loading;
        }
    }

    private final RemoteWorkCoordinator.Transport transport;
    private final RemoteReportPoll.Clock clock;
    private final RemoteReportPoll.Scheduler scheduler;
    private final RemoteReportPoll.Worker worker;
    private final Runnable changed;
    /**
     * The empty key matches no report, so the first open for any report always starts a load.
     */
    private State state = new State("", "请选择任务报告", null, false);
    /**
     * The only load whose result may be published; finish compares tokens by identity, so results
     * from older loads are dropped.
     */
    private RemoteReportPoll.Token active;
    private RemoteReportPoll.Handle timeout;
    private boolean closed;

    RemoteReportDetail(RemoteWorkCoordinator.Transport transport, RemoteReportPoll.Clock clock, RemoteReportPoll.Scheduler scheduler, RemoteReportPoll.Worker worker, Runnable changed) {
        this.transport = transport;
        this.clock = clock;
        this.scheduler = scheduler;
        this.worker = worker;
        this.changed = changed;
    }

    synchronized State state() {
        return state;
    }

    void open(RemoteWorkProtocol.Report report, boolean force) {
        synchronized (this) {
            if (closed) {
                return;
            }
            // A non-forced open of the same report just notifies again while it is loading or
            // already loaded; force, or an earlier failure (not loading, no detail), starts a
            // fresh load.
            if (!force && state.key.equals(report.key()) && (state.loading || state.detail != null)) {
                changed.run();
                return;
            }
        }
        // Ends any earlier load before the new token becomes active, outside the lock, because
        // cancelling a token runs its attached callback.
        cancel();
        RemoteReportPoll.Token token = new RemoteReportPoll.Token(clock, clock.now() + 15_000);
        synchronized (this) {
            // close may have run between the two locked blocks.
            if (closed) {
                return;
            }
            active = token;
            state = new State(report.key(), "正在读取报告全文…", null, true);
            // The timeout settles the load with no detail; if the load has already finished,
            // finish cancels this handle, and a late run is ignored because the token is no longer
            // active.
            timeout = scheduler.after(() -> finish(token, null, "读取全文超时，请重试；未发送任何任务"), 15_000);
        }
        changed.run();
        try {
            worker.execute(() -> {
                long startedAt = SystemClock.elapsedRealtime();
                RemoteWorkProtocol.Detail detail = null;
                String message;
                try {
                    // A token that expired or was cancelled before the task started skips the
                    // transport call, and the load settles with the fallback message.
                    if (token.live()) {
                        detail = transport.details(report, token);
                    }
                    // Set even on success; finish shows detail.label() instead whenever detail is
                    // non-null.
                    message = "电脑尚未同步本报告全文，请稍后重试";
                } catch (Exception | LinkageError error) {
                    message = "报告全文暂未取得。" + RemoteWorkCoordinator.describe(error);
                }
                if (detail != null) {
                    RemoteWorkRuntime.timing("report_original", startedAt);
                }
                finish(token, detail, message);
            });
        } catch (RuntimeException error) {
            finish(token, null, "读取未开始，请稍后重试");
        }
    }

    private void finish(RemoteReportPoll.Token token, RemoteWorkProtocol.Detail detail, String message) {
        synchronized (this) {
            if (active != token || closed) {
                return;
            }
            // A result that arrives after the deadline or a cancel is discarded, and only the
            // message is shown.
            if (!token.live()) {
                detail = null;
            }
            // Discards a detail whose key is not the one this state is loading.
            if (detail != null && !detail.key.equals(state.key)) {
                detail = null;
            }
            active = null;
            if (timeout != null) {
                timeout.cancel();
            }
            timeout = null;
            state = new State(state.key, detail != null ? detail.label() : message, detail, false);
        }
        // Cancelled outside the lock so any callback attached to the token runs without holding
        // this monitor.
        token.cancel();
        changed.run();
    }

    /**
     * Clearing active makes a pending finish do nothing; only a load in flight is turned into the
     * paused state, and a settled result is kept.
     */
    void cancel() {
        RemoteReportPoll.Token token;
        boolean pending;
        synchronized (this) {
            token = active;
            active = null;
            if (timeout != null) {
                timeout.cancel();
            }
            timeout = null;
            pending = state.loading;
            if (pending) {
                state = new State(state.key, "已暂停读取，点重新获取全文继续", null, false);
            }
        }
        if (token != null) {
            token.cancel();
        }
        if (pending) {
            changed.run();
        }
    }

    /**
     * After close, open returns early and finish ignores results, and the state is cleared to an
     * empty key and message.
     */
    void close() {
        cancel();
        synchronized (this) {
            closed = true;
            state = new State("", "", null, false);
        }
    }
}
