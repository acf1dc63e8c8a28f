/*
 * Keeps one process-wide runtime that owns the remote task coordinator, its single-thread
 * executors and the sync and maintenance jobs, and relays every change to UI observers on the main
 * thread. The connection settings are read from shared preferences. configure() rewrites them,
 * retires the current instance and leaves the next get() to rebuild everything from the new
 * settings. A sync pulls report pages and then, unless retired, starts maintenance, which
 * reconciles message progress, refreshes conversations, posts notices and reconciles pending work.
 * Lock-screen and background playback run through the report worker and a RemoteReportPoll,
 * guarded by a single outstanding request token.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class RemoteWorkRuntime {
    /**
     * Guarded by the class lock; configure() retires it and sets it to null so get() builds a
     * fresh runtime.
     */
    private static RemoteWorkRuntime instance;
    final RemoteWorkCoordinator coordinator;
    private RemoteMessages messages; private RemoteQuestions questions;
    private final Handler ui;
    /**
     * worker and reportWorker queue up to four tasks behind their one thread; syncWorker and
     * maintenanceWorker accept a task only when their thread is idle.
     */
    final ExecutorService worker; private final ExecutorService syncWorker;
    private final ExecutorService maintenanceWorker, reportWorker;
    private final RemoteSyncJob maintenanceJob;
    private final RemoteSyncJob syncJob;
    private final Set<Runnable> listeners = new HashSet<>(); private RemoteWorkWatch activeWatch;
    /**
     * Each call yields a new one-thread executor with room for one queued task, so every watch
     * gets its own executor.
     */
    WatchWorkers watchWorkers = () -> new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1));
    private RemoteReportPoll keyReportPoll;
    /**
     * keyReportRequest is non-null while a background report request is in flight, which blocks
     * new ones; both fields are volatile because worker threads read them without the lock.
     */
    private volatile RemoteReportPoll.Token keyReportRequest; private volatile boolean retired;
    /**
     * Written from worker threads and the UI thread; holds the outcome of the last run() or an
     * observer failure.
     */
    private volatile String operationStatus = "";
    /**
     * peek() hides a retired runtime, but get() only checks for null, so it returns whatever
     * instance is stored.
     */
    static synchronized RemoteWorkRuntime peek() { return instance == null || instance.retired ? null : instance; }
    static synchronized RemoteWorkRuntime get(Context context) throws Exception {
        // Holds the application context so the singleton never keeps an activity alive.
        if (instance == null) instance = new RemoteWorkRuntime(context.getApplicationContext());
        return instance;
    }
    synchronized RemoteMessages messages(Context context) throws Exception {
        if (retired) throw new IllegalStateException("连接已切换");
        // Messages exist only for an HTTP transport; otherwise this returns null. The supplied
        // predicate turns false once the runtime is retired.
        if (messages == null && coordinator.transport instanceof RemoteWorkHttp) messages = RemoteMessages.create(context, (RemoteWorkHttp)coordinator.transport, () -> !retired, coordinator.client);
        return messages;
    }
    synchronized RemoteQuestions questions(Context context) throws Exception {
        if (retired) throw new IllegalStateException("连接已切换");
        if (questions == null) {
            String raw = context.getSharedPreferences("remote_work_connection", Context.MODE_PRIVATE).getString("config", "");
            // With no saved connection this returns null without caching, so a later call retries
            // once settings exist.
            if (raw.isEmpty()) return null;
            questions = RemoteQuestions.create(context.getApplicationContext(), new RemoteWorkConnection(new JSONObject(raw)), coordinator.client, this::changed);
            // Passes the messages instance, which is null when the transport is not HTTP.
            questions.messages(messages(context));
        }
        return questions;
    }
    synchronized void startQuestions(Context context) throws Exception { RemoteQuestions value = questions(context); if (value != null) value.startWatch(); }
    synchronized void stopQuestions() { if (questions != null) questions.stopWatch(); }
    /**
     * Production wiring: the maintenance job has a no-op completion callback and an empty initial
     * message, so it never shows status of its own.
     */
    private RemoteWorkRuntime(Context context) throws Exception {
        coordinator = makeCoordinator(context, this::changed); ui = new Handler(Looper.getMainLooper());
        worker = serial(false); syncWorker = serial(true); maintenanceWorker = serial(true); reportWorker = serial(false);
        RemoteReportPoll.Clock clock = SystemClock::elapsedRealtime; RemoteReportPoll.Scheduler scheduler = mainScheduler();
        maintenanceJob = new RemoteSyncJob(clock, scheduler, maintenanceWorker::execute, this::maintain, () -> {}, "");
        syncJob = makeSync(clock, scheduler);
    }
    /**
     * Shorter overload: maintenance shares the sync executor and report work shares the general
     * worker.
     */
    RemoteWorkRuntime(RemoteWorkCoordinator coordinator, Handler handler, ExecutorService worker, ExecutorService syncWorker, RemoteReportPoll.Clock clock, RemoteReportPoll.Scheduler scheduler) { this(coordinator, handler, worker, syncWorker, syncWorker, worker, clock, scheduler); }
    RemoteWorkRuntime(RemoteWorkCoordinator coordinator, Handler handler, ExecutorService worker, ExecutorService syncWorker, ExecutorService maintenanceWorker, ExecutorService reportWorker, RemoteReportPoll.Clock clock, RemoteReportPoll.Scheduler scheduler) {
        this.coordinator = coordinator; ui = handler; this.worker = worker; this.syncWorker = syncWorker; this.maintenanceWorker = maintenanceWorker; this.reportWorker = reportWorker;
        // A null scheduler falls back to posting on the supplied handler.
        if (scheduler == null) scheduler = mainScheduler();
        maintenanceJob = new RemoteSyncJob(clock, scheduler, this.maintenanceWorker::execute, this::maintain, () -> {}, "");
        syncJob = makeSync(clock, scheduler);
    }
    static synchronized void configure(Context context, RemoteWorkConnection connection) throws Exception {
        // Stops the background service before touching settings. A failed commit throws before the
        // old instance is retired, so the running runtime stays in place.
        context.stopService(new Intent(context, RemoteWorkService.class));
        SharedPreferences.Editor editor = context.getSharedPreferences("remote_work_connection", Context.MODE_PRIVATE).edit();
        // A null connection removes the config; the next get() then builds a coordinator with an
        // Unconfigured transport.
        if (connection == null) editor.remove("config"); else editor.putString("config", connection.json().toString());
        if (!editor.commit()) throw new IllegalStateException("连接设置无法保存");
        if (instance != null) { instance.retire(); instance = null; }
        RemoteWorkBackground.reset(); RemoteWorkBackground.ensure(context);
    }
    private static ExecutorService serial(boolean handoff) {
        // With one thread, a SynchronousQueue hands a task over only when the thread is idle and
        // rejects it otherwise. The array queue holds up to four waiting tasks.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS, handoff ? new SynchronousQueue<Runnable>() : new ArrayBlockingQueue<>(4));
    }
    /**
     * Posts on the main handler and returns a cancel handle that removes that same runnable.
     */
    private RemoteReportPoll.Scheduler mainScheduler() { return (runnable, delay) -> { ui.postDelayed(runnable, delay); return () -> ui.removeCallbacks(runnable); }; }
    private RemoteSyncJob makeSync(RemoteReportPoll.Clock clock, RemoteReportPoll.Scheduler scheduler) {
        String initial = coordinator.transport.configured() ? "任务服务器连接信息已保存，等待同步验证" : "任务服务器未配置，请导入连接文件或打开连接设置";
        // Writes the initial text into the coordinator too, so it and the sync job start with the
        // same message.
        coordinator.status = initial;
        return new RemoteSyncJob(clock, scheduler, syncWorker::execute, (token, progress) -> {
            try {
                // Pulls at most eight pages per sync and returns the first status where the server
                // reports no more. If a page claims more but the cursor did not change, it throws
                // instead of looping. If the server still has more after eight advancing pages, it
                // throws so the user syncs again.
                for (int page = 0; page < 8; page++) {
                    String before = coordinator.client.cursor();
                    String status = coordinator.pullReports(token, progress::stage, this::changed);
                    if (!coordinator.moreReports) return status;
                    if (before.equals(coordinator.client.cursor()))
                        throw new IllegalStateException("服务器报告游标未推进，未将旧报告当作最新");
                }
                throw new IllegalStateException("报告仍未同步完整，请继续同步后听最新汇报");
            } finally { if (!retired) maintenanceJob.start(); }
        }, this::changed, initial);
    }
    private String maintain(RemoteReportPoll.Token token, RemoteSyncJob.Progress progress) throws Exception {
        RemoteMessages activeMessages;
        // Reads the field under the lock, then works outside it, so slow network calls never hold
        // the monitor that guards listeners and the lazily built services.
        synchronized (this) {
            activeMessages = messages;
        }
        // Each pending progress request is reconciled on its own: a failure is logged and the loop
        // moves on, and observers are told after every request. It stops early with an empty
        // result once retired or the token expires.
        if (activeMessages != null) for (RemoteMessageProtocol.Request request : activeMessages.pendingProgress()) {
            if (retired || !token.live()) return "";
            try { activeMessages.reconcile(request); }
            catch (Exception e) { safeLog("message_progress", e); }
            changed();
        }
        long directoryStarted = SystemClock.elapsedRealtime();
        coordinator.refreshConversations(token, false);
        timing("report_directory", directoryStarted);
        changed();
        // Sends the client's pending notices to the coordinator for posting, under the same token.
        coordinator.notifyAvailable(coordinator.client.pendingNotices(), token);
        RemoteQuestions activeQuestions;
        synchronized (this) {
            activeQuestions = questions;
        }
        if (activeQuestions != null) activeQuestions.notifyAvailable();
        // Pending work is reconciled last, after conversations and notices are up to date.
        coordinator.reconcilePending(token, this::changed);
        return "";
    }
    private static RemoteWorkCoordinator makeCoordinator(Context context, Runnable refresh) throws Exception {
        String raw = context.getSharedPreferences("remote_work_connection", Context.MODE_PRIVATE).getString("config", "");
        RemoteWorkConnection config = raw.isEmpty() ? null : new RemoteWorkConnection(new JSONObject(raw));
        // State is kept in a preferences file named from a hash of the installation id, so each
        // connection has its own stored state. With no connection the base file name is used.
        SharedPreferences preferences = context.getSharedPreferences(config == null ? "remote_work_v1" : "remote_work_v1_" + WifiProtocol.sha(config.installationId.getBytes(StandardCharsets.UTF_8)), Context.MODE_PRIVATE);
        RemoteWorkClient.Store store = new RemoteWorkClient.Store() {
            @Override public String load() { return preferences.getString("state", ""); }
            @Override public void save(String value) throws Exception {
                // A failed commit turns into a STORAGE problem, so callers learn the state was not
                // saved.
                if (!preferences.edit().putString("state", value).commit()) throw new RemoteWorkCoordinator.Problem(RemoteWorkCoordinator.Failure.STORAGE);
            }
        };
        // Ids come from random UUIDs, and the clock is in whole seconds since the epoch.
        RemoteWorkClient client = new RemoteWorkClient(store, () -> UUID.randomUUID().toString(), () -> System.currentTimeMillis() / 1000L,
                config == null ? null : config.installationId);
        // When a report has been heard, marks it listened. A failed save is only logged, and
        // observers are refreshed either way.
        ReportVoiceAdapter speech = new ReportVoiceAdapter(context, refresh); speech.onHeard(key -> { try { client.markListened(key); } catch (Exception e) { Log.w("RalnoLorReport", "Could not save listened status", e); } refresh.run(); });
        // Posts report notices only when background work is enabled. The reportReady text is
        // chosen only when the entry is visible and speech has prepared its audio. Preparation is
        // scheduled only after a notice was actually posted.
        final class ReportNotifications implements RemoteWorkCoordinator.Notifications {
            ReportPreparation preparation;
            @Override public boolean post(RemoteWorkProtocol.Report report) throws Exception {
                if (!RemoteWorkBackground.enabled(context)) return false;
                RemoteWorkClient.Entry entry = client.visible(report.key()); boolean prepared = entry != null && speech.prepared(report, entry.analysis);
                boolean posted = RemoteWorkRuntime.post(context, report, prepared);
                if (posted && preparation != null)
                    preparation.schedule(report);
                return posted;
            }
            @Override public void cancel(RemoteWorkProtocol.Report report) throws Exception { RemoteWorkRuntime.cancelNotification(context, report); }
        }
        ReportNotifications notifications = new ReportNotifications(); RemoteWorkCoordinator coordinator = new RemoteWorkCoordinator(client,
                config == null ? new RemoteWorkCoordinator.Unconfigured() : new RemoteWorkHttp(config), notifications, speech);
        // Preparation needs the finished coordinator, so it is attached afterwards and only when a
        // connection is configured.
        if (config != null) {
            notifications.preparation = new ReportPreparation(context, coordinator, speech);
            speech.bindPreparation(notifications.preparation);
        }
        return coordinator;
    }
    synchronized void observe(Runnable observer) { listeners.add(observer); }
    synchronized void remove(Runnable observer) { listeners.remove(observer); }
    /**
     * Copies the observers under the lock and posts each to the UI thread. When one runs it checks
     * again that the runtime is live and the observer is still registered, so an observer removed
     * in the meantime is skipped. Runtime and linkage errors from an observer go into
     * operationStatus and the log; other errors propagate.
     */
    private void changed() {
        List<Runnable> copy;
        synchronized (this) {
            if (retired) return;
            copy = new ArrayList<>(listeners);
        }
        for (Runnable runnable : copy) ui.post(() -> {
            synchronized (this) {
                if (retired || !listeners.contains(runnable))
                    return;
            }
            try { runnable.run(); }
            catch (RuntimeException | LinkageError error) { operationStatus = "界面刷新异常（" + error.getClass().getSimpleName() + "），请重新打开工作台"; safeLog("observer", error); }
        });
    }
    /**
     * Logs only the stage and the exception class name, never the message.
     */
    private static void safeLog(String stage, Throwable error) {
        Log.w("RalnoLorRemoteWork", "stage=" + stage + " error_type=" + error.getClass().getSimpleName());
    }
    /**
     * Returns false when retired or when the worker rejects the task (four already queued, or shut
     * down). Otherwise it sets a busy status and dispatches. On success the status becomes the
     * coordinator's; any throwable is described and logged, and VM errors and ThreadDeath are
     * rethrown. Observers are told in every case.
     */
    boolean run(Runnable action) {
        if (retired) return false;
        operationStatus = "任务操作处理中…"; changed();
        try { worker.execute(() -> {
            if (retired) return;
            try { action.run(); operationStatus = coordinator.status; }
            catch (Throwable error) { operationStatus = RemoteWorkCoordinator.describe(error); safeLog("action", error); if (error instanceof VirtualMachineError || error instanceof ThreadDeath) throw error; }
            finally { changed(); }
        });
        return true; }
        catch (RejectedExecutionException error) { operationStatus = "操作未开始：工作队列正在退出或已满，请稍后重试；未派发新任务"; changed(); return false; }
    }
    /**
     * Like run() but silent: no status text, and only runtime and linkage errors are caught and
     * logged.
     */
    boolean runReport(Runnable action) {
        if (retired) return false;
        try { reportWorker.execute(() -> {
            if (retired) return;
            try { action.run(); }
            catch (RuntimeException | LinkageError error) { safeLog("report_action", error); }
            finally { changed(); }
        }); return true; }
        catch (RejectedExecutionException error) { return false; }
    }
    boolean startLatestFromLockScreen() {
        // Refuses while the playback service is already active, then picks the newest unheard
        // report.
        if (ReportPlaybackService.active()) return false;
        RemoteWorkClient.Entry entry = coordinator.client.newestUnheard();
        return entry != null && startBackgroundReport(entry.report.key());
    }
    /**
     * && binds tighter than ||, so this is pending when a request token exists or a created poll
     * is waiting.
     */
    boolean backgroundReportPending() { return keyReportRequest != null || keyReportPoll != null && keyReportPoll.waiting(); }
    boolean startBackgroundReport(String key) {
        // Refuses while any microphone user, the speech engine or another background request is
        // busy.
        if (retired || coordinator.speech.busy() || backgroundReportPending() || RemoteService.microphoneBusy || WifiRemoteService.microphoneBusy || BleRemoteService.microphoneBusy) return false;
        RemoteWorkClient.Entry entry = coordinator.client.visible(key);
        // Only terminal, visible reports are played, and only with a configured transport and
        // available speech.
        if (entry == null || !entry.report.terminal() || !coordinator.transport.configured() || !coordinator.speech.available()) return false;
        // Created on first use and reused for every later request.
        if (keyReportPoll == null) keyReportPoll = new RemoteReportPoll(SystemClock::elapsedRealtime, mainScheduler(), reportWorker::execute, coordinator, this::changed);
        // If the coordinator already has a watch for this key, the poll simply follows it and no
        // new request is made.
        RemoteWorkCoordinator.ReportWatch existing = coordinator.attachPlayback(key, true);
        if (existing != null) { keyReportPoll.start(existing); return true; }
        if (coordinator.listenBusy()) return false;
        // The request token expires 16000 ms of elapsed realtime after now.
        RemoteReportPoll.Token token = new RemoteReportPoll.Token(SystemClock::elapsedRealtime, SystemClock.elapsedRealtime() + 16000L); keyReportRequest = token;
        boolean submitted = runReport(() -> {
            // The request counts as live only while not retired, the token is still the current
            // request and the selected entry's key matches.
            RemoteWorkCoordinator.Active active = () -> { RemoteWorkClient.Entry selected = coordinator.client.selected(); return !retired && keyReportRequest == token && selected != null && key.equals(selected.report.key()); };
            try { if (token.live() && keyReportRequest == token) { coordinator.client.selectForPlayback(key); coordinator.requestReport(active, RemoteWorkCoordinator.ReportAction.LISTEN, token); } }
            catch (Exception error) { coordinator.speechStatus = RemoteWorkCoordinator.describe(error); }
            finally { final RemoteWorkCoordinator.ReportWatch watch = coordinator.reportWatch(); ui.post(() -> { if (keyReportRequest != token) return; boolean owned = active.active(); keyReportRequest = null; if (owned) keyReportPoll.start(watch); else if (watch != null && key.equals(watch.key)) coordinator.endReportWait(watch, false); token.cancel(); changed(); }); }
        });
        // A rejected submission clears the token at once, so backgroundReportPending() does not
        // stay true.
        if (!submitted) { keyReportRequest = null; token.cancel(); } return submitted;
    }
    boolean stopReportFromLockScreen() {
        // Returns false when there is no playback, request or waiting poll to stop.
        if (!ReportPlaybackService.active() && keyReportRequest == null && (keyReportPoll == null || !keyReportPoll.waiting())) return false;
        if (keyReportRequest != null) { keyReportRequest.cancel(); keyReportRequest = null; }
        if (keyReportPoll != null) keyReportPoll.cancel();
        coordinator.stopQuietly(); changed(); return true;
    }
    static void timing(String phase, long startedRealtimeMillis) {
        // Clamps to zero so a start time later than now never logs a negative duration.
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - startedRealtimeMillis);
        Log.i("RalnoLorReportTiming", "phase=" + phase + " elapsed_ms=" + elapsed);
    }
    /**
     * Without a configured transport this only refreshes observers and returns false; otherwise it
     * clears the last operation status before starting.
     */
    boolean sync() { if (retired) return false; if (!coordinator.transport.configured()) { changed(); return false; } operationStatus = ""; return syncJob.start(); }
    boolean syncBusy() { return syncJob.busy(); }
    long syncCompleted() { return syncJob.completed(); }
    boolean syncSucceeded() { return syncJob.succeeded(); }
    /**
     * While busy, the elapsed seconds are appended to the job message.
     */
    String syncStatus() { return syncJob.message() + (syncJob.busy() ? "\n已等待 " + syncJob.elapsedSeconds() + " 秒 · 最多20秒" : ""); }
    String operationStatus() { return operationStatus; }
    void cancelSync() { syncJob.cancel(); }
    synchronized RemoteWorkWatch watchReports() {
        if (retired) throw new IllegalStateException("连接已切换");
        // Only one watch is active: the previous one is closed before its replacement starts.
        if (activeWatch != null) activeWatch.close();
        activeWatch = new RemoteWorkWatch(SystemClock::elapsedRealtime, mainScheduler(), watchWorkers.create(), coordinator.transport, token -> {
            if (retired || !token.live()) return false; String previous = coordinator.client.cursor();
            RemoteWorkCoordinator.Page page = coordinator.transport.watchPull(previous, token);
            if (retired || !token.live()) return false;
            coordinator.ingestPage(page, token, this::changed); if (!retired) maintenanceJob.start();
            // Reports progress only when the cursor advanced; both cursors must be decimal long
            // strings for parsing to succeed.
            return Long.parseLong(page.cursor) > Long.parseLong(previous);
        });
        activeWatch.start(); return activeWatch;
    }
    /**
     * Clears activeWatch only when it is the watch being stopped, so closing an older watch leaves
     * the newer one active.
     */
    synchronized void stopWatch(RemoteWorkWatch watch) { if (watch != null) watch.close(); if (activeWatch == watch) activeWatch = null; }
    synchronized void cancelWatch() { stopWatch(activeWatch); stopQuestions(); }
    void retire() {
        RemoteLegacyNotice.cancel();
        // Set before the teardown so callbacks and queued tasks already running see the runtime as
        // retired and return.
        retired = true;
        ReportPlaybackService.stopPendingNotice(); stopReportFromLockScreen(); if (messages != null) messages.close(); cancelWatch(); if (questions != null) questions.close(); syncJob.close(); maintenanceJob.close(); coordinator.transport.close(); coordinator.stopQuietly(); coordinator.speech.retire();
        // shutdownNow interrupts running tasks and drops queued ones; clearing listeners ensures
        // no further refresh reaches the UI.
        worker.shutdownNow(); syncWorker.shutdownNow(); maintenanceWorker.shutdownNow(); reportWorker.shutdownNow(); synchronized (this) { listeners.clear(); }
    }
    private static boolean post(Context context, RemoteWorkProtocol.Report report) throws Exception { return post(context, report, false); }
    private static boolean post(Context context, RemoteWorkProtocol.Report report, boolean reportReady) throws Exception {
        if (!RemoteWorkBackground.enabled(context)) return false;
        // The tag is a hash of the report key, so posting and cancelling reach the same
        // notification.
        String event = report.key(); String tag = reportNotificationTag(event);
        return postNotification(context, tag, event, false, reportReady);
    }
    private static String reportNotificationTag(String event) throws Exception {
        return "remote-work-" + WifiProtocol.sha(event.getBytes(StandardCharsets.UTF_8));
    }
    private static void cancelNotification(Context context, RemoteWorkProtocol.Report report) throws Exception {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses id 84, the id report notices are posted with, so test notices are never cancelled
        // here.
        if (manager != null) manager.cancel(reportNotificationTag(report.key()), 84);
    }
    static boolean testNotification(Context context) throws Exception {
        // A random tag makes each test a separate notification.
        return postNotification(context, "remote-work-test-" + UUID.randomUUID().toString(), null, true, false);
    }
    /**
     * Returns false when there is no manager, notifications are disabled (API 24+) or the post
     * permission is missing (API 33+). The channel is created on every call on API 26+.
     */
    private static boolean postNotification(Context context, String tag, String event, boolean test, boolean reportReady) throws Exception {
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return false;
        if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("remote_work_complete", "电脑任务完成提醒", NotificationManager.IMPORTANCE_HIGH));
        // The tag in the data URI keeps each report's intents distinct, in addition to using the
        // tag's hash as the request code.
        Intent intent = new Intent(context, RemoteWorkActivity.class).setData(Uri.parse("ralnolor-work:" + tag));
        if (event != null) intent.putExtra("event_key", event).putExtra("report_reader_only", true).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, tag.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, "remote_work_complete") : new Notification.Builder(context);
        // Only the caller that claims the tag alerts. Before API 26 the sound is set directly:
        // none when not alerting, otherwise the legacy marker or the notice sound.
        boolean alert = RemoteNoticeRoute.claim(context, tag); boolean legacyPlayer = RemoteLegacyNotice.enabled(context); if (Build.VERSION.SDK_INT < 26) builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(0).setSound(!alert ? null : legacyPlayer ? RemoteLegacyNotice.marker(context) : RemoteNoticeSound.uri(context), RemoteNoticeSound.attributes());
        // On API 26+ a non-alerting notice joins a group whose alert behaviour is summary-only, so
        // the child itself stays silent.
        if (!alert && Build.VERSION.SDK_INT >= 26) builder.setGroup("remote_work_silent_updates").setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentTitle(test ? "语麦 · 提示音测试" : "语麦 · 有新报告").setContentText(test ? "这是本机提醒测试" : reportReady ? "音频已就绪，点通知即可播放" : "点通知即可播放完整汇报").setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_EVENT).setVisibility(Notification.VISIBILITY_PUBLIC);
        if (event != null) {
            // A report notice opens the notice activity on tap, plays through the playback service
            // (a foreground service on API 26+) and has a second action for viewing.
            Intent read = ReportPlaybackService.noticeRequest(context, event).setData(Uri.parse("ralnolor-read:" + tag));
            PendingIntent play = Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(context, tag.hashCode(), read, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getService(context, tag.hashCode(), read, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Intent notice = new Intent(context, ReportNotificationActivity.class).setAction("play-notification").setData(Uri.parse("ralnolor-notice-play:" + tag)).putExtra("event", event);
            builder.setContentIntent(PendingIntent.getActivity(context, tag.hashCode(), notice, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).addAction(android.R.drawable.ic_media_play, "听汇报", play).addAction(android.R.drawable.ic_menu_view, "查看报告", pending);
        } else builder.setContentIntent(pending).setAutoCancel(true);
        manager.notify(tag, test ? 86 : 84, builder.build());
        // The post is recorded and the device woken only when this post claimed the alert.
        if (alert) {
            RemoteNoticeRoute.recordPost(context, test); RemoteNoticeRoute.wakeForReport(context, manager, "remote_work_complete");
            if (legacyPlayer) RemoteLegacyNotice.afterPosted(context, tag);
        }
        return true;
    }
    /**
     * Supplies the executor for each new watch.
     */
    interface WatchWorkers { ExecutorService create(); }
}
