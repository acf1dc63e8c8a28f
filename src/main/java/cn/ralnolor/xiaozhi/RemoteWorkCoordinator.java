/*
 * Coordinates a remote task service with local report storage, system notifications and speech
 * playback. Syncing refreshes the conversation directory, pulls a page of reports through a
 * Transport, stores it in RemoteWorkClient under the client's own monitor, posts notices for
 * announced events, and then reconciles unresolved outgoing commands by asking for their receipts.
 * Report requests send a read_report command and wait for the analysis, which maybeSpeak plays
 * once it is ready. Listening state is guarded by speechLock and stamped with a revision counter,
 * so late speech callbacks and report polls can tell they were superseded. Failures travel as
 * Problem values and describe turns any throwable into status text.
 */
package cn.ralnolor.xiaozhi;

import android.os.SystemClock;

import cn.ralnolor.xiaozhi.RemoteWorkClient.Draft;
import cn.ralnolor.xiaozhi.RemoteWorkClient.Entry;
import cn.ralnolor.xiaozhi.RemoteWorkClient.Pending;
import cn.ralnolor.xiaozhi.RemoteWorkProtocol.Analysis;
import cn.ralnolor.xiaozhi.RemoteWorkProtocol.Command;
import cn.ralnolor.xiaozhi.RemoteWorkProtocol.Receipt;
import cn.ralnolor.xiaozhi.RemoteWorkProtocol.Report;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class RemoteWorkCoordinator {
    /**
     * Exact messages of IllegalArgumentException or IllegalStateException that describe shows to
     * the user as they are. Matching is whole-string equality, so a message with any extra text
     * falls through to the generic class-name text.
     */
    private static final Set<String> SAFE_VALIDATION = new HashSet<String>(Arrays.asList(
            "任务事件身份不一致", "任务协议版本不兼容", "任务同步游标回退，未覆盖记录",
            "任务同步游标无效", "任务字段必须是字符串", "任务指令内容无效", "任务摘要标识无效",
            "任务文本无效或过长", "任务文本编码无效", "任务时间无效", "任务有效期无效",
            "任务标识无效", "任务目标已更新，请重新选择", "任务目标已更新，请重新选择当前报告",
            "任务目标已过期，请重新查看当前任务", "任务记录已满，未丢弃未读记录", "分析状态无效",
            "分析结果不可用，不能用预览替代", "分析结果与任务事件不符", "单次任务同步超限",
            "回传有效期已过，请重新核对后提交", "回传能力开关必须是布尔值", "回传记录已满，未重复发送",
            "回执与当前目标不一致", "回执任务已不存在", "回执状态无效", "手机专用连接凭据无效",
            "服务路径必须为 /remote-work/v1", "未知任务操作", "未知任务状态", "未知汇报状态",
            "本地任务目标无效", "本地任务记录版本不兼容", "本地任务记录超限", "本地分析结果目标不符",
            "本地发送记录超限", "本地回执无效", "此适配器的任务回传尚未验证，未派发",
            "此对话仅接收报告，未开放回复", "该对话未启用接收，请先选择对话",
            "目标已变化，未发送，请重新选择", "目标对话已更新，请重新核对", "请先配置任务服务器",
            "接收对话数量超限", "对话目录已变化，请重新选择", "汇报送达必须有真实的事件绑定分析结果",
            "目标或内容已变化，请重新核对", "设备或请求标识无效", "该任务适配器尚未验证",
            "请先说出或输入下一步任务", "请先选择任务报告", "请求标识重复",
            "请输入有效的 HTTPS 任务服务地址，不含账号、查询参数或片段"));

    /**
     * Transport for when no server is set up. It reports itself as unconfigured, and every network
     * call throws Problem UNCONFIGURED, which callers that check configured() first never reach.
     */
    static final class Unconfigured implements Transport {
        @Override public boolean configured() { return false; }
        @Override public Page pull(String cursor) throws Exception { throw new Problem(Failure.UNCONFIGURED); }
        @Override public Receipt reconcile(Command command) throws Exception { throw new Problem(Failure.UNCONFIGURED); }
        @Override public Receipt send(Command command) throws Exception { throw new Problem(Failure.UNCONFIGURED); }
    }

    /**
     * Checked before and after each blocking step of requestReport, so the request is abandoned
     * once it returns false.
     */
    interface Active { boolean active(); }
    interface SyncProgress { void stage(String message); }
    /**
     * The token-taking overloads delegate to the token-less ones, so an implementation needs only
     * configured, pull, reconcile and send. Optional features default to null or false, which this
     * class treats as unsupported; for example, a null directory becomes a 404 STALE problem.
     */
    interface Transport {
        boolean configured();
        Page pull(String cursor) throws Exception;
        default Page pull(String cursor, RemoteReportPoll.Token token) throws Exception {
            return pull(cursor);
        }
        Receipt reconcile(Command command) throws Exception;
        Receipt send(Command command) throws Exception;
        default Receipt reconcile(Command command, RemoteReportPoll.Token token) throws Exception {
            return reconcile(command);
        }
        default RemoteWorkProtocol.Detail details(Report report,
                                                  RemoteReportPoll.Token token) throws Exception {
            return null;
        }
        default RemoteWorkDirectory conversations(
                RemoteReportPoll.Token token) throws Exception { return null; }
        default Report exactReport(String eventId) throws Exception { return null; }
        default boolean canFollowup(Report report) {
            return false;
        }
        default boolean repliesConfigured() {
            return false;
        }
        default boolean supportsWatch() { return false; }
        /**
         * Without watch support, a watch pull is an ordinary pull with the same cursor and token.
         */
        default Page watchPull(String cursor,
                               RemoteReportPoll.Token token) throws Exception {
            return pull(cursor, token);
        }
        default Receipt send(Command command, RemoteReportPoll.Token token) throws Exception {
            return send(command);
        }
        default void close() {
        }
    }

    /**
     * post returns whether the notice was actually shown. Only true marks the entry as notified;
     * false is neither recorded nor counted as a failure.
     */
    interface Notifications {
        boolean post(Report report) throws Exception;

        default void cancel(Report report) throws Exception {
        }
    }

    /**
     * The default methods report unavailability as text through Result instead of throwing, so
     * callers always get a status to show.
     */
    interface Speech {
        boolean available();

        default void play(Report report, Analysis analysis, Result result) {
            result.state("原音色汇报接口不可用，尚未播放");
        }

        default String unavailableReason() {
            return "原音色播放待连接，尚未播放";
        }

        default void playSection(Report report, Analysis analysis, int section, Result result) {
            result.state("原音色分段播放接口不可用");
        }

        default boolean busy() {
            return false;
        }

        default String diagnostics() {
            return "";
        }

        void stop();

        default boolean prepared(Report report, Analysis analysis) {
            return false;
        }

        default void retire() {
        }

        /**
         * Receives playback progress text. The coordinator copies it into speechStatus only while
         * the revision and targets captured at play time are still current.
         */
        interface Result {
            void state(String text);
        }
    }

    /**
     * Speech that is never available, so maybeSpeak stops at the default unavailable reason and
     * never plays.
     */
    static final class NoSpeech implements Speech {
        @Override public boolean available() { return false; }

        @Override
        public void stop() {
        }
    }

    /**
     * LISTEN also sets playReport, so a ready analysis starts playing. REFRESH_ANALYSIS sends a
     * new read_report even when a ready analysis already exists.
     */
    enum ReportAction { ANALYZE, REFRESH_ANALYSIS, LISTEN }

    /**
     * cursor must be a decimal number, because ingestPage compares it numerically with the stored
     * cursor.
     */
    static final class Page {
        final List<Report> reports;
        final String cursor;
        final boolean hasMore;

        Page(List<Report> reports, String cursor) {
            this(reports, cursor, false);
        }

        Page(List<Report> reports, String cursor, boolean hasMore) {
            this.reports = reports;
            this.cursor = cursor;
            this.hasMore = hasMore;
        }
    }

    /**
     * An unresolved read_report for the report being listened to, plus the speechRevision value at
     * creation. current() rejects the watch as soon as the revision moves on.
     */
    static final class ReportWatch {
        final Pending pending;
        final Command command;
        final String key;
        final long revision;

        ReportWatch(Pending pending, String key, long revision) {
            this.pending = pending;
            this.command = pending.command;
            this.key = key;
            this.revision = revision;
        }
    }

    /**
     * A classified failure. httpStatus is 0 when no valid status applies, and describe then omits
     * the HTTP code.
     */
    static final class Problem extends Exception {
        final Failure reason;
        final int httpStatus;

        Problem(Failure reason) {
            this(reason, 0);
        }

        Problem(Failure reason, int httpStatus) {
            this.reason = reason;
            // Anything outside the HTTP status range is recorded as 0 (no status).
            this.httpStatus = httpStatus < 100 || httpStatus > 599 ? 0 : httpStatus;
        }
    }

    /**
     * describe gives each reason its own text. INVALID shares the default branch.
     */
    enum Failure {
        UNCONFIGURED, AUTH, TIMEOUT, OFFLINE, DNS, TLS_CERT, TLS, HTTP, JSON, UTF8,
        PROTOCOL, TARGET, LIMIT, BUSY, STALE, INVALID, STORAGE
    }

    /**
     * Last outcome text from a sync, a send or a caught failure.
     */
    volatile String status = "尚未同步任务服务器";
    /**
     * True only when the last page said more remained and its cursor was actually stored.
     */
    volatile boolean moreReports;
    final RemoteWorkClient client;
    final Transport transport;
    private final Notifications notifications;
    final Speech speech;
    /**
     * syncing is read and written only under syncLock. A second concurrent pullReports gets BUSY
     * immediately instead of waiting.
     */
    private final Object syncLock = new Object();
    private boolean syncing;
    /**
     * Key of the report the user asked to analyze or hear. The empty string means nothing is
     * targeted.
     */
    private volatile String listenTarget = "";
    /**
     * Key last handed to speech for playback. maybeSpeak compares against it, so the same report
     * is not restarted on every reconcile.
     */
    private volatile String speakingTarget = "";
    /**
     * Whether a ready analysis should be played automatically, not just reported as generated.
     */
    private boolean playReport;
    private final Object speechLock = new Object();
    /**
     * Incremented whenever listening is started, stopped, retargeted or abandoned. Any callback or
     * ReportWatch holding an older value is ignored.
     */
    private final AtomicLong speechRevision = new AtomicLong();
    private final Object directoryLock = new Object();
    /**
     * checkingDirectory and nextDirectoryCheck are guarded by directoryLock and throttle
     * refreshConversations.
     */
    private boolean checkingDirectory;
    private long nextDirectoryCheck;
    volatile String directoryStatus = "尚未同步对话目录";
    volatile String speechStatus = "原音色分析汇报待连接";
    /**
     * The section being read by playSection. -1 means the whole report or nothing.
     */
    private int speakingSection = -1;

    /**
     * A null token means no deadline. A dead token raises TIMEOUT, so an expired wait gets the
     * same text as a network timeout.
     */
    private static void live(RemoteReportPoll.Token token) throws Problem {
        if (token != null && !token.live()) throw new Problem(Failure.TIMEOUT);
    }

    RemoteWorkCoordinator(RemoteWorkClient client, Transport transport,
                          Notifications notifications, Speech speech) {
        this.client = client;
        this.transport = transport;
        this.notifications = notifications;
        this.speech = speech;
    }

    /**
     * Never throws; every failure only changes directoryStatus. nextDirectoryCheck is set before
     * the request, so a failed attempt also throttles. For example, a check started at 100000 ms
     * blocks non-forced calls until 115000 ms. A forced call still waits if a check is already
     * running.
     */
    void refreshConversations(
            RemoteReportPoll.Token token, boolean force) {
        if (!client.scoped() || !transport.configured()) return;
        synchronized (directoryLock) {
            long now = SystemClock.elapsedRealtime();
            if (checkingDirectory || !force && now < nextDirectoryCheck) return;
            checkingDirectory = true;
            nextDirectoryCheck = now + 15000L;
            directoryStatus = "正在同步对话目录…";
        }
        try {
            RemoteWorkDirectory directory = transport.conversations(token);
            live(token);
            // A transport without directory support is reported like a server 404, which selects
            // the "server needs an update" status.
            if (directory == null) throw new Problem(Failure.STALE, 404);
            // Held on the client monitor so ingest cannot interleave. When there was no directory
            // before, notices for reports the new directory hides are cancelled.
            synchronized (client) {
                boolean empty = !client.hasConversationDirectory();
                client.updateDirectory(directory);
                if (empty) cancelHiddenNotices();
            }
            directoryStatus = "对话目录已同步";
        } catch (Exception caught) {
            directoryStatus = caught instanceof Problem
                    && ((Problem) caught).httpStatus == 404
                    ? "电脑或任务服务待更新。可从已保存的报告选择对话。"
                    : client.hasConversationDirectory()
                    ? "暂时无法同步目录，仍可使用已保存的对话和名称。"
                    : "暂时无法同步对话目录。";
        } finally {
            synchronized (directoryLock) { checkingDirectory = false; }
        }
    }

    /**
     * Restricts receiving to the given conversations and cancels notices that become hidden. If
     * the report being listened to is no longer visible, playback stops quietly, without the
     * explicit stop message.
     */
    void receiveOnly(Set<String> conversationIds) throws Exception {
        synchronized (client) {
            client.receiveOnly(conversationIds);
            cancelHiddenNotices();
        }
        synchronized (speechLock) {
            if (!listenTarget.isEmpty() && client.visible(listenTarget) == null) stopLocal(false);
        }
    }

    /**
     * Each cancel is tried separately, and its failure is ignored so the remaining notices are
     * still cancelled. Callers hold the client monitor.
     */
    private void cancelHiddenNotices() {
        for (Report report : client.hiddenReports()) {
            try { notifications.cancel(report); }
            catch (Exception | LinkageError ignored) { }
        }
    }

    /**
     * A reply needs both the transport's capability and the client's permission for this report.
     */
    boolean canReply(Report report) {
        return transport.canFollowup(report) && client.canReply(report);
    }

    /**
     * Entry point without a deadline or progress. Every failure, including linkage errors, ends up
     * as status text instead of propagating.
     */
    void sync() {
        try { sync(null, ignored -> { }); }
        catch (Exception | LinkageError caught) { status = describe(caught); }
    }

    /**
     * The order is directory, reports, then receipts. A pull failure propagates and skips
     * reconciliation, while a directory failure never blocks the pull.
     */
    String sync(RemoteReportPoll.Token token, SyncProgress progress) throws Exception {
        refreshConversations(token, false);
        String result = pullReports(token, progress);
        reconcilePending(token, () -> { });
        return result;
    }

    String pullReports(RemoteReportPoll.Token token,
                       SyncProgress progress) throws Exception {
        return pullReports(token, progress, () -> { });
    }

    /**
     * The cursor sent is the one stored in the client, so a successful ingest advances the next
     * pull.
     */
    String pullReports(RemoteReportPoll.Token token, SyncProgress progress,
                       Runnable reportChanged) throws Exception {
        synchronized (syncLock) {
            if (syncing) throw new Problem(Failure.BUSY);
            syncing = true;
        }
        try {
            if (!transport.configured()) throw new Problem(Failure.UNCONFIGURED);
            live(token);
            stage(progress, "正在获取任务报告…");
            long pullStarted = SystemClock.elapsedRealtime();
            Page page = transport.pull(client.cursor(), token);
            live(token);
            RemoteWorkRuntime.timing("report_pull", pullStarted);
            boolean noticeIncomplete = ingestPage(page, token, reportChanged);
            synchronized (client) {
                // Compared under the client lock. If ingestPage refused an older cursor, the
                // stored cursor differs and moreReports stays false even when the page said
                // hasMore.
                moreReports = page.hasMore && page.cursor.equals(client.cursor());
            }
            String result = "任务服务器已同步（本次 " + page.reports.size() + " 条）"
                    + (page.hasMore ? "，仍有任务待补拉" : "");
            stage(progress, result);
            return noticeIncomplete ? result + "；提醒未能提交，请检查系统通知" : result;
        } finally {
            // Cleared on every exit, including UNCONFIGURED and TIMEOUT, so the next sync is not
            // blocked with BUSY.
            synchronized (syncLock) { syncing = false; }
        }
    }

    /**
     * Refuses pages whose cursor is numerically behind the stored one. For example, stored "42"
     * and page "40" returns false without storing or notifying, while an equal cursor is accepted.
     * Returns true only when some notice failed. reportChanged runs outside the client lock.
     */
    boolean ingestPage(Page page, RemoteReportPoll.Token token,
                       Runnable reportChanged) throws Exception {
        List<String> announce;
        synchronized (client) {
            live(token);
            if (Long.parseLong(page.cursor) < Long.parseLong(client.cursor())) return false;
            long storeStarted = SystemClock.elapsedRealtime();
            announce = client.ingest(page.reports, page.cursor);
            RemoteWorkRuntime.timing("report_store", storeStarted);
        }
        reportChanged.run();
        return notifyAvailable(announce, token);
    }

    /**
     * Each event is checked again under the client lock and posted only if it is still visible,
     * unread and not yet notified. The lock stays held during post, so read state cannot change in
     * between. A failing post is recorded and the loop continues. A dead token throws TIMEOUT
     * between events.
     */
    boolean notifyAvailable(List<String> eventIds,
                            RemoteReportPoll.Token token) throws Exception {
        boolean noticeIncomplete = false;
        for (String eventId : eventIds) {
            live(token);
            synchronized (client) {
                Entry entry = client.visible(eventId);
                if (entry != null && !entry.read && !entry.notified) {
                    long noticeStarted = SystemClock.elapsedRealtime();
                    try {
                        if (notifications.post(entry.report)) {
                            client.notified(eventId);
                            RemoteWorkRuntime.timing("report_notice", noticeStarted);
                        }
                    } catch (Exception | LinkageError ignored) {
                        noticeIncomplete = true;
                    }
                }
            }
        }
        return noticeIncomplete;
    }

    /**
     * With a token, the request that an active report wait is already polling is skipped, so it is
     * not reconciled twice. A null receipt leaves the command unresolved for a later pass.
     * maybeSpeak runs afterwards because a receipt may have delivered the awaited analysis.
     */
    void reconcilePending(RemoteReportPoll.Token token, Runnable reportChanged) throws Exception {
        long started = SystemClock.elapsedRealtime();
        try {
            for (Pending pending : client.unresolved()) {
                live(token);
                ReportWatch current = reportWatch();
                if (token != null && current != null && current.command.requestId.equals(
                        pending.command.requestId)) continue;
                Receipt receipt = transport.reconcile(pending.command, token);
                live(token);
                if (receipt == null) continue;
                client.receipt(pending, receipt);
                reportChanged.run();
            }
            maybeSpeak();
        } finally { RemoteWorkRuntime.timing("receipt_check", started); }
    }

    /**
     * status is set before the callback. Runtime and linkage errors from the progress listener are
     * swallowed so they cannot abort a sync.
     */
    private void stage(SyncProgress progress, String status) {
        this.status = status;
        try { progress.stage(status); }
        catch (RuntimeException | LinkageError ignored) { }
    }

    /**
     * Returns a section only while that event is the one speaking and speech reports busy;
     * otherwise -1.
     */
    int playingSection(String eventId) {
        synchronized (speechLock) {
            return (eventId != null && eventId.equals(speakingTarget) && speech.busy())
                    ? speakingSection : -1;
        }
    }

    /**
     * The empty string means listening may proceed.
     */
    String listenBlockReason() {
        if (!transport.configured()) return "任务服务器未配置，请打开连接设置";
        if (client.selected() == null) return "请先从下方选择要听的任务报告";
        return "";
    }

    /**
     * Busy when the selected report is the listen target and is either playing or still waiting
     * for its analysis through an unresolved read_report. requestReport uses this to drop
     * duplicate requests.
     */
    boolean listenBusy() {
        synchronized (speechLock) {
            Entry entry = client.selected();
            return entry != null && entry.report.key().equals(listenTarget)
                    && (speech.busy() || entry.analysis == null && reportWatch() != null);
        }
    }

    /**
     * True only while an analysis wait for this event exists without autoplay and nothing is
     * playing.
     */
    boolean canAttachPlayback(String eventId) {
        synchronized (speechLock) {
            ReportWatch watch = reportWatch();
            return !playReport && !speech.busy() && watch != null && watch.key.equals(eventId);
        }
    }

    /**
     * Turns on autoplay for a pending wait. When generationChanged is true, the revision is
     * bumped, so the old watch and earlier callbacks stop being current and the caller must use
     * the returned watch.
     */
    ReportWatch attachPlayback(String eventId, boolean generationChanged) {
        synchronized (speechLock) {
            ReportWatch watch = reportWatch();
            if (speech.busy() || watch == null || !watch.key.equals(eventId)) return null;
            playReport = true;
            speechStatus = "正在等待电脑分析，完成后自动播放";
            return generationChanged ? new ReportWatch(watch.pending, watch.key,
                    speechRevision.incrementAndGet()) : watch;
        }
    }

    void listen() {
        listenWhile(() -> true);
    }

    void listenWhile(Active active) { requestReport(active, ReportAction.LISTEN); }

    void requestReport(Active active, ReportAction action) {
        requestReport(active, action, null);
    }

    /**
     * The revision is taken and speech stopped before any network work, so a later request or stop
     * outranks this one. If the analysis is missing, not ready or a refresh is requested, the
     * selection is checked again under the client lock before building and sending read_report.
     * Failures are reported only while the caller is still active.
     */
    void requestReport(Active active, ReportAction action,
                       RemoteReportPoll.Token token) {
        final boolean listen = action == ReportAction.LISTEN;
        final boolean refresh = action == ReportAction.REFRESH_ANALYSIS;
        try {
            if (!active.active() || listenBusy()) return;
            if (!transport.configured()) throw new Problem(Failure.UNCONFIGURED);
            Entry entry = client.selected();
            if (entry == null) throw new IllegalStateException("请先选择任务报告");
            final long revision;
            synchronized (speechLock) {
                if (!active.active()) return;
                revision = speechRevision.incrementAndGet();
                speech.stop();
                listenTarget = entry.report.key();
                speakingTarget = "";
                playReport = listen;
            }
            // For example, a LISTEN on a report whose analysis state is "ready" sends nothing and
            // goes straight to maybeSpeak, which starts playback.
            if (refresh || entry.analysis == null
                    || !entry.analysis.state.equals("ready")) {
                final Pending pending;
                synchronized (client) {
                    Entry selected = client.selected();
                    if (!active.active() || selected == null
                            || !selected.report.key().equals(entry.report.key())) return;
                    pending = client.readReport(refresh);
                }
                if (!active.active()) return;
                send(pending, token);
            }
            synchronized (speechLock) {
                // Another request, stop or section play bumped the revision during the send, so
                // this request leaves the targets to that newer one.
                if (revision != speechRevision.get()) return;
                // The caller went inactive during the send, so all listening state is cleared and
                // the revision is bumped to disown callbacks.
                if (!active.active()) {
                    listenTarget = "";
                    speakingTarget = "";
                    playReport = false;
                    speechRevision.incrementAndGet();
                    speech.stop();
                    return;
                }
                speechStatus = "等待真实分析结果";
                maybeSpeak();
            }
        } catch (Exception | LinkageError caught) {
            if (!active.active()) return;
            status = describe(caught);
            speechStatus = (listen ? "汇报未开始：" : "分析未开始：") + status;
        }
    }

    /**
     * Only for the selected report, and only if replies are allowed. Failures land in status and
     * are not rethrown.
     */
    synchronized void followup(Draft draft) {
        try {
            if (!transport.configured()) throw new Problem(Failure.UNCONFIGURED);
            Entry entry = client.selected();
            if (entry == null || !canReply(entry.report)) {
                throw new IllegalStateException("此对话仅接收报告，未开放回复");
            }
            send(client.confirm(draft), null);
        } catch (Exception caught) { status = describe(caught); }
    }

    /**
     * Returns the entry at once if it is gone or its summary is ready. Otherwise it sends
     * read_report and then polls every 650 ms: it checks the entry, then reconciles the command.
     * The loop ends when the summary is ready, the entry disappears or the request status is
     * "failed"; if the token expires first, it returns null. A token is required here.
     */
    Entry prepareAnalysis(String eventId, RemoteReportPoll.Token token) throws Exception {
        final Pending pending;
        synchronized (client) {
            Entry entry = client.visible(eventId);
            if (entry == null || RemoteReportSummary.ready(entry)) return entry;
            pending = client.readReport(eventId, false);
        }
        send(pending, token);
        while (token.live()) {
            synchronized (client) {
                Entry entry = client.visible(eventId);
                if (entry == null || RemoteReportSummary.ready(entry)
                        || pending.status.equals("failed")) return entry;
            }
            Thread.sleep(650);
            live(token);
            Receipt receipt = transport.reconcile(pending.command, token);
            // A receipt that arrives after the token died is not recorded.
            if (receipt != null && token.live()) client.receipt(pending, receipt);
        }
        return null;
    }

    /**
     * When the client declines to begin this request id, nothing is sent and only the status is
     * updated. A null receipt counts as INVALID.
     */
    private void send(Pending pending, RemoteReportPoll.Token token) throws Exception {
        live(token);
        if (!client.beginSend(pending.command.requestId)) {
            status = pending.label();
            return;
        }
        long sendStarted = SystemClock.elapsedRealtime();
        try {
            live(token);
            Receipt receipt = transport.send(pending.command, token);
            live(token);
            if (receipt == null) throw new Problem(Failure.INVALID);
            client.receipt(pending, receipt);
            status = pending.label();
            if (pending.command.action.equals("read_report")) {
                RemoteWorkRuntime.timing("analysis_request", sendStarted);
            }
        } catch (Exception caught) {
            // AUTH, STALE and UNCONFIGURED mean the server did not take the command, so it is
            // marked failed. Other failures, such as a timeout, leave the outcome unknown, so the
            // command is marked uncertain and later reconciled instead of resent. The exception is
            // rethrown either way.
            if (caught instanceof Problem && Arrays.asList(Failure.AUTH, Failure.STALE,
                    Failure.UNCONFIGURED).contains(((Problem) caught).reason)) {
                client.receipt(pending, new Receipt(pending.command, "failed"));
            } else {
                client.uncertain(pending.command.requestId);
            }
            throw caught;
        }
    }

    /**
     * Acts only for the selected listen target. It walks the cases in order: analysis missing, not
     * ready, no autoplay, speech unavailable, already speaking. Only the last check that passes
     * starts play. The callback keeps its text only while the revision and both targets are
     * unchanged.
     */
    private void maybeSpeak() {
        synchronized (speechLock) {
            Entry entry = client.selected();
            if (entry == null || !entry.report.key().equals(listenTarget)) return;
            if (entry.analysis == null) {
                speechStatus = playReport ? "正在等待电脑分析，完成后自动播放" : "正在等待电脑分析";
                return;
            }
            if (!entry.analysis.state.equals("ready")) {
                speechStatus = "电脑分析未完成，可点「听汇报」重试。";
                return;
            }
            if (!playReport) {
                speechStatus = "分析已生成";
                return;
            }
            if (!speech.available()) {
                speechStatus = "已分析；" + speech.unavailableReason();
                return;
            }
            if (entry.report.key().equals(speakingTarget)) return;
            String eventId = entry.report.key();
            long revision = speechRevision.get();
            speakingTarget = eventId;
            speakingSection = -1;
            speech.play(entry.report, entry.analysis, state -> {
                synchronized (speechLock) {
                    if (revision == speechRevision.get() && eventId.equals(listenTarget)
                            && eventId.equals(speakingTarget)) speechStatus = state;
                }
            });
        }
    }

    /**
     * Requires a ready analysis whose eventId matches the selected report, and a section index
     * inside TITLES. Asking again for the section already playing is ignored.
     */
    void playSection(String eventId, int section) {
        synchronized (speechLock) {
            Entry entry = client.selected();
            if (entry == null || !eventId.equals(entry.report.key())
                    || entry.analysis == null || !entry.analysis.state.equals("ready")
                    || !entry.report.eventId.equals(entry.analysis.eventId)
                    || section < 0 || section >= ReportSpeechText.TITLES.length) return;
            if (playingSection(eventId) == section) return;
            // A new revision disowns earlier playback callbacks. Targets are cleared before the
            // availability check, so an unavailable speech engine leaves nothing targeted.
            long revision = speechRevision.incrementAndGet();
            listenTarget = "";
            speakingTarget = "";
            playReport = false;
            if (!speech.available()) {
                speech.stop();
                speechStatus = speech.unavailableReason();
                return;
            }
            listenTarget = eventId;
            speakingTarget = eventId;
            speakingSection = section;
            speechStatus = "正在准备朗读「" + ReportSpeechText.TITLES[section] + "」";
            speech.playSection(entry.report, entry.analysis, section, state -> {
                synchronized (speechLock) {
                    // Unlike maybeSpeak, only listenTarget is checked here, together with the
                    // revision.
                    if (revision == speechRevision.get() && eventId.equals(listenTarget)) {
                        speechStatus = state;
                    }
                }
            });
        }
    }

    /**
     * An explicit stop always sets a stop message, which notes that the computer-side task is not
     * cancelled.
     */
    void stop() {
        stopLocal(true);
    }

    /**
     * A quiet stop changes the message only if something was actually playing or waiting.
     */
    void stopQuietly() {
        stopLocal(false);
    }

    /**
     * Busy state and diagnostics are captured before the stop, so the message can include what was
     * happening. The client is stopped too, not just local speech.
     */
    private void stopLocal(boolean explicit) {
        synchronized (speechLock) {
            boolean stopped = listenBusy();
            String previous = speech.diagnostics();
            speechRevision.incrementAndGet();
            listenTarget = "";
            speakingTarget = "";
            playReport = false;
            speech.stop();
            client.stop();
            if (explicit) {
                speechStatus = "已停止本机汇报或口述；电脑任务未取消"
                        + (previous.isEmpty() ? "" : "\n停止前：" + previous);
            } else if (stopped) {
                speechStatus = "本机汇报已暂停/未播放完成；返回后需重新点击听汇报"
                        + (previous.isEmpty() ? "" : "\n暂停前：" + previous);
            }
        }
    }

    /**
     * Only while the selected report is the listen target and has no analysis. Returns the first
     * unresolved read_report matching its installation, event and task ids, stamped with the
     * current revision.
     */
    ReportWatch reportWatch() {
        synchronized (speechLock) {
            Entry entry = client.selected();
            if (entry == null || !entry.report.key().equals(listenTarget)
                    || entry.analysis != null) return null;
            for (Pending pending : client.unresolved()) {
                if (pending.command.action.equals("read_report")
                        && pending.command.installationId.equals(entry.report.installationId)
                        && pending.command.eventId.equals(entry.report.eventId)
                        && pending.command.taskId.equals(entry.report.taskId)) {
                    return new ReportWatch(pending, entry.report.key(), speechRevision.get());
                }
            }
            return null;
        }
    }

    /**
     * Callers hold speechLock. A watch stays current only while its revision, listenTarget and the
     * selected report all still agree.
     */
    private boolean current(ReportWatch watch) {
        Entry entry = client.selected();
        return watch != null && watch.revision == speechRevision.get()
                && watch.key.equals(listenTarget) && entry != null
                && entry.report.key().equals(watch.key);
    }

    /**
     * Returns true while the caller should keep polling. reconcile runs outside speechLock so
     * speech control is not blocked, and the watch is checked again afterwards. A "delivered" or
     * "failed" receipt ends polling. A failed receipt with no analysis gets its own message.
     */
    boolean pollReport(ReportWatch watch, RemoteReportPoll.Token token) {
        synchronized (speechLock) {
            if (!current(watch)) return false;
            if (client.selected().analysis != null) {
                maybeSpeak();
                return false;
            }
        }
        if (!token.live()) {
            endReportWait(watch, true);
            return false;
        }
        try {
            Receipt receipt = transport.reconcile(watch.command, token);
            synchronized (speechLock) {
                if (!current(watch)) return false;
                if (!token.live()) {
                    endReportWait(watch, true);
                    return false;
                }
                if (receipt != null) client.receipt(watch.pending, receipt);
                maybeSpeak();
                if (receipt != null && (receipt.status.equals("delivered")
                        || receipt.status.equals("failed"))) {
                    if (receipt.status.equals("failed")
                            && client.selected().analysis == null) {
                        speechStatus = "分析请求未完成，尚未播放；可稍后核对";
                    }
                    return false;
                }
                return true;
            }
        } catch (Exception caught) {
            synchronized (speechLock) {
                if (!current(watch)) return false;
                if (!token.live()) {
                    endReportWait(watch, true);
                    return false;
                }
                status = describe(caught);
                // Timeouts and offline errors keep polling the same request. Any other error stops
                // the wait, clearing the targets and bumping the revision.
                if (caught instanceof Problem && Arrays.asList(Failure.TIMEOUT,
                        Failure.OFFLINE).contains(((Problem) caught).reason)) {
                    speechStatus = "分析暂未返回，正在自动核对原请求；未重复派发";
                    return true;
                } else {
                    speechStatus = "汇报核对未完成：" + describe(caught);
                }
                listenTarget = "";
                speakingTarget = "";
                speechRevision.incrementAndGet();
                return false;
            }
        }
    }

    /**
     * Does nothing if the watch is stale or the analysis has already arrived. Otherwise it
     * abandons the wait without resending the request.
     */
    void endReportWait(ReportWatch watch, boolean timedOut) {
        synchronized (speechLock) {
            if (!current(watch) || client.selected().analysis != null) return;
            speechRevision.incrementAndGet();
            listenTarget = "";
            speakingTarget = "";
            speech.stop();
            speechStatus = timedOut ? "分析等待已超时（150秒）；未重复派发，可稍后再核对"
                    : "本机分析等待已暂停；返回后可继续获取";
        }
    }

    /**
     * Checks run in order: security setup, linkage errors, Problem, whitelisted validation
     * messages, then a generic fallback that shows only the class name. For example,
     * Problem(STALE, 404) yields the stale text with "（HTTP 404）". An IllegalStateException whose
     * message is not in SAFE_VALIDATION, or has none, gets the fallback text.
     */
    static String describe(Throwable caught) {
        if (caught instanceof GeneralSecurityException) {
            return "HTTPS信任配置初始化失败，未建立连接；未绕过校验";
        }
        if (caught instanceof LinkageError) {
            return "系统组件兼容错误（" + caught.getClass().getSimpleName()
                    + "），请保留此状态供排查；未绕过校验";
        }
        if (caught instanceof Problem) {
            Problem problem = (Problem) caught;
            String code = problem.httpStatus == 0 ? "" : "（HTTP " + problem.httpStatus + "）";
            switch (problem.reason) {
                case UNCONFIGURED: return "任务服务器未配置，请导入连接文件或打开连接设置";
                case AUTH: return "远程任务账号验证失败" + code + "，请重新核对手机连接信息";
                case TIMEOUT: return "远程请求超时；未知回执只会核对，不重复派发";
                case OFFLINE: return "远程连接中断或网络不可达，恢复后可补拉任务和核对回执";
                case DNS: return "DNS解析失败，尚未连到任务服务；请检查网络与服务域名";
                case TLS_CERT: return "HTTPS证书校验失败，请核对手机时间和系统证书兼容性；未绕过校验";
                case TLS: return "HTTPS/TLS握手失败，请核对手机系统与服务器兼容性；未绕过校验";
                case HTTP: return "服务器返回了不支持的响应" + code + "，未继续执行任务";
                case JSON: return "服务器响应不是有效JSON，未读取任务报告";
                case UTF8: return "服务器响应的UTF-8编码无效，未读取任务报告";
                case PROTOCOL: return "任务响应字段或协议版本校验失败，未接纳报告";
                case TARGET: return "任务报告的电脑归属不符，未接纳报告";
                case LIMIT: return "服务器响应超过安全大小上限，已停止读取";
                case BUSY: return "上一轮任务同步仍在退出，请稍后重试；未重复发送";
                case STALE: return "任务目标或服务路径不存在、冲突或已过期" + code + "，请核对连接后刷新";
                case STORAGE: return "本地任务记录无法保存，已停止派发";
                case INVALID: default: return "远程任务数据无效，未执行任何任务";
            }
        }
        if ((caught instanceof IllegalArgumentException || caught instanceof IllegalStateException)
                && SAFE_VALIDATION.contains(caught.getMessage())) return caught.getMessage();
        return "任务操作异常（" + caught.getClass().getSimpleName() + "）；未自动重发，请稍后同步核对";
    }
}
