/*
 * Runs a unit of remote work repeatedly, one run at a time, with a 20-second limit on each run.
 * start schedules the first poll at once. Each poll creates a token, arms a deadline that cancels
 * it, and hands the work to the executor; on completion the active token is cleared and the next
 * poll is scheduled with a delay chosen from the outcome. All shared state is guarded by this
 * object's monitor, and close cancels pending timers, the live token and the executor.
 */
package cn.ralnolor.xiaozhi;

import android.util.Log;

import java.util.concurrent.ExecutorService;

final class RemoteWorkWatch implements AutoCloseable {
	interface Work { boolean run(RemoteReportPoll.Token token) throws Exception; }
	private final RemoteReportPoll.Clock clock;
	private final RemoteReportPoll.Scheduler scheduler;
	private final ExecutorService worker;
	private final RemoteWorkCoordinator.Transport transport;
	private final Work work;
	private boolean started, closed;
	private RemoteReportPoll.Handle next, deadline;
	private RemoteReportPoll.Token active;
	/**
	 * Counts consecutive failed runs, capped at 4; any success resets it to 0.
	 */
	private int failures;

	RemoteWorkWatch(RemoteReportPoll.Clock clock, RemoteReportPoll.Scheduler scheduler,
		ExecutorService worker, RemoteWorkCoordinator.Transport transport, Work work) {
		this.clock = clock; this.scheduler = scheduler; this.worker = worker;
		this.transport = transport; this.work = work;
	}

	synchronized void start() { if (!closed && !started) { started = true; schedule(0); } }

	private synchronized void schedule(long delay) {
		if (!closed) next = scheduler.after(this::poll, delay);
	}

	private void poll() {
		long startedAt = clock.now();
		RemoteReportPoll.Token token;
		synchronized (this) {
			// A poll that fires while a run is still active, or after close, does nothing.
			next = null; if (closed || active != null) return;
			token = new RemoteReportPoll.Token(clock, startedAt + 20_000);
			active = token; deadline = scheduler.after(token::cancel, 20_000);
		}
		try {
			worker.execute(() -> {
				boolean success = false, worked = false;
				// Success requires the token to still be live after run returns, so work that
				// overruns the deadline counts as a failure.
				try { if (token.live()) { worked = work.run(token); success = token.live(); } }
				catch (Exception | LinkageError error) { Log.w("RalnoLorRemoteWork",
					"stage=report_watch error_type=" + error.getClass().getSimpleName()); }
				finally { completed(token, startedAt, success, worked); }
			});
		} catch (RuntimeException rejected) { completed(token, startedAt, false, false); }
	}

	private synchronized void completed(RemoteReportPoll.Token token, long startedAt,
		boolean success, boolean worked) {
		// Completions for a token that is no longer the active one are ignored.
		if (active != token) return;
		active = null;
		if (deadline != null) deadline.cancel();
		deadline = null; token.cancel();
		if (closed) return;
		failures = success ? 0 : Math.min(4, failures + 1);
		// On success the delay is 0 ms after useful work when watch is supported, otherwise the
		// rest of a 1-second interval from startedAt, or 10 s without watch support. On failure
		// the delay doubles from 10 s: failures 1 to 4 give 10, 20, 40 and 60 s, the last one
		// capped down from 80 s.
		long delay = success ? transport.supportsWatch() ? worked ? 0 : Math.max(0,
			1_000 - (clock.now() - startedAt)) : 10_000L :
			Math.min(60_000L, 10_000L << failures - 1);
		schedule(delay);
	}

	@Override public synchronized void close() {
		if (closed) return; closed = true;
		if (next != null) next.cancel(); next = null;
		if (deadline != null) deadline.cancel(); deadline = null;
		if (active != null) active.cancel(); worker.shutdownNow();
	}
}
