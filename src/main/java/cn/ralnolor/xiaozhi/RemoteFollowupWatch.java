/*
 * Watches one submitted follow-up command until a new report for its task appears, it fails, its
 * task stops being received, or 90 seconds pass. start records the command, sets the deadline and
 * a new generation, then runs tick at once. Each tick calls refresh to set the message, notifies
 * through changed, runs sync, and reschedules itself. refresh reads the pending command and the
 * client's report list while holding the client's lock. finish and pause end the loop; pause also
 * advances the generation so that an already scheduled tick returns without work.
 */
package cn.ralnolor.xiaozhi;

final class RemoteFollowupWatch {
    static final long INTERVAL_MS = 2_000L;
    static final long WAIT_MS = 90_000L;

    private final RemoteWorkClient client;
    private final RemoteReportPoll.Clock clock;
    private final RemoteReportPoll.Scheduler scheduler;
    private final Runnable sync;
    private final Runnable changed;
    private RemoteReportPoll.Handle timer;
    /**
     * Raised by start and pause; each scheduled tick carries the value current when it was made
     * and stops once they differ.
     */
    private long generation;
    private boolean active;
    private long deadline;
    private RemoteWorkClient.Pending pending;
    private String message = "";
    private String reportKey = "";

    RemoteFollowupWatch(
            RemoteWorkClient client,
            RemoteReportPoll.Clock clock,
            RemoteReportPoll.Scheduler scheduler,
            Runnable sync,
            Runnable changed
    ) {
        this.client = client;
        this.clock = clock;
        this.scheduler = scheduler;
        this.sync = sync;
        this.changed = changed;
    }

    void start(RemoteWorkClient.Pending value) {
        // Any other action, or null, leaves a running watch exactly as it is.
        if (value == null || !value.command.action.equals("submit_followup")) return;
        // A repeat start for the same request id while active is ignored, so its deadline is not
        // pushed back and no second loop begins.
        if (active && pending != null
                && pending.command.requestId.equals(value.command.requestId)) return;
        cancelTimer();
        pending = value;
        reportKey = "";
        active = true;
        deadline = clock.now() + WAIT_MS;
        long run = ++generation;
        tick(run);
    }

    // Each run only continues while its generation is still current.
    private void tick(long run) {
        if (!active || run != generation) return;
        // Cleared first because the handle belongs to the timer that just fired, so finish has
        // nothing live to cancel.
        timer = null;
        refresh();
        changed.run();
        // refresh or the changed listener may have finished or paused the watch, so this is
        // checked again before sync runs.
        if (!active || run != generation) return;
        try {
            sync.run();
        } catch (RuntimeException exception) {
            message = "同步暂未启动；正在保留原请求核对，不会重复发送。";
            changed.run();
        }
        if (active && run == generation) {
            // The delay is the time left, capped at two seconds and at least 1 ms: with 500 ms
            // left it waits 500 ms, and past the deadline it waits 1 ms so the next refresh
            // reaches the timeout branch.
            timer = scheduler.after(
                    () -> tick(run),
                    Math.min(INTERVAL_MS, Math.max(1L, deadline - clock.now()))
            );
        }
    }

    void refresh() {
        if (pending == null) return;
        synchronized (client) {
            if (!client.receives(pending.command.taskId)) {
                // The watch is dropped entirely: pending, message and report key are all cleared.
                finish();
                pending = null;
                message = "";
                reportKey = "";
                return;
            }
            if (pending.status.equals("failed")) {
                message = pending.label();
                finish();
                return;
            }
            RemoteWorkProtocol.Command command = pending.command;
            RemoteWorkClient.Entry newest = null;
            // Reports are scanned only for a delivered command. A match has the command's
            // installation, adapter and task, a different event id, and finishedAt no earlier than
            // createdAt. The latest finishedAt wins, and on a tie the first one listed stays.
            for (RemoteWorkClient.Entry entry : client.list()) {
                if (!pending.status.equals("delivered")) break;
                RemoteWorkProtocol.Report item = entry.report;
                if (!item.installationId.equals(command.installationId)
                        || !item.adapterId.equals(command.adapterId)
                        || !item.taskId.equals(command.taskId)
                        || item.eventId.equals(command.eventId)
                        || item.finishedAt < command.createdAt) continue;
                if (newest == null || item.finishedAt > newest.report.finishedAt) newest = entry;
            }
            if (newest != null) {
                reportKey = newest.report.key();
                message = "原任务有新报告，点击“查看新报告”\n"
                        + client.target(newest.report);
                finish();
                return;
            }
            // A direct refresh after the watch has ended keeps the final message instead of
            // overwriting it with a progress text.
            if (!active) return;
            if (clock.now() >= deadline) {
                message = pending.label() + "\n自动核对已暂停；电脑任务未取消，可点同步任务继续查看。";
                finish();
                return;
            }
            // Below the deadline, the message reflects the status alone, and the delivered queue
            // code gets its own wording.
            if (pending.status.equals("delivered")
                    && pending.code.equals(
                    "native_queue_accepted")) {
                message = "已排入原对话队列，等待 AI 处理；正在执行时可能需要等候。尚未确认任务完成。";
            } else if (pending.status.equals("delivered")) {
                message = "已送达电脑，正在等待原任务的新报告。";
            } else if (pending.status.equals("accepted")) {
                message = "服务器已接收，正在核对电脑是否领取…";
            } else if (pending.status.equals("unknown")) {
                message = "发送结果待核对；正在查询原请求，不会重复发送。";
            } else {
                message = "正在发送到原任务；尚未确认接收…";
            }
        }
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void finish() {
        active = false;
        cancelTimer();
    }

    /**
     * The message changes only if a watch was running, so pausing an idle watch keeps its last
     * result text.
     */
    void pause() {
        if (active) message = "已暂停手机自动核对；电脑任务未取消，返回后会继续查询原请求。";
        active = false;
        generation += 1;
        cancelTimer();
    }

    boolean busy() {
        return active;
    }

    String message() {
        return message;
    }

    String newReportKey() {
        return reportKey;
    }
}
