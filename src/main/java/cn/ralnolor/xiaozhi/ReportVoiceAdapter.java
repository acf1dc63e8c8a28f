/*
 * Plays a remote task report aloud on the main thread. It uses either a prepared audio file
 * through MediaPlayer or a live read-only VoiceSession that streams speech over a WebSocket. Every
 * play or stop bumps a shared generation counter, and each delayed callback, listener and worker
 * task compares its own id with it and does nothing once stale. Each held resource is tagged with
 * the generation that took it, so closeBefore frees only older ones. A play request ends
 * background voice input, waits for the playback service and then the microphone lease, then picks
 * cached or live audio under an overall timer, and every end path runs through finish.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;

final class ReportVoiceAdapter implements RemoteWorkCoordinator.Speech {
    interface HeardListener { void heard(String reportKey); }
    /**
     * Interval between re-checks while waiting for the playback service, the microphone lease, or
     * a preparation that is still writing its cached file.
     */
    private static final long AUDIO_HANDOFF_POLL_MS = 50;
    // Short grace that lets a preparation still finishing its cached audio complete
    // before falling back to a live read-only session.
    private static final long CACHE_FINISH_GRACE_MS = 400L;
    /**
     * generation is incremented by every start and every stop, so any callback holding an older id
     * becomes a no-op.
     */
    private final Context context; private final Runnable changed; private final AtomicInteger generation = new AtomicInteger();
    private final AtomicBoolean playing = new AtomicBoolean();
    final PreparedReportAudio cache; private final OkHttpClient http; private final ExecutorService worker; private final Handler ui;
    private final RemoteReportPoll.Clock clock;
    /**
     * Each epoch field stores the generation that acquired the matching resource; closeBefore(id)
     * releases a resource only when its epoch is below id, so a newer request never frees its own
     * resources.
     */
    private Runnable deadline; private int timerEpoch; private int serviceEpoch; private int policyEpoch; private VoiceSession session;
    /**
     * cachedDecoded (prepareAsync finished) and cachedAllowed (microphone handoff finished) are
     * the two gates for cached playback, and whichever becomes true last triggers the start.
     */
    private int sessionEpoch; private MediaPlayer cachedPlayer; private int cachedEpoch; private boolean cachedDecoded; private boolean cachedAllowed;
    /**
     * resumeWake records that background voice chat or remote input was interrupted for this
     * report, so stop can resume chat afterwards.
     */
    private boolean resumeWake; private Object playbackLease; private int playbackLeaseEpoch; private ReportPlaybackService.Lease playbackService;
    private ReportPreparation preparation; private volatile ReportSpeechPolicy policy; private volatile String lastEvidence = "";
    private HeardListener heard = reportKey -> { };
    @SuppressWarnings("deprecation")
    ReportVoiceAdapter(Context context, Runnable changed) {
        // Default wiring: 8-second connect, read and write timeouts with a 20-second total per
        // call, no redirects or retries, and a worker with at most one thread and one queued task.
        // When the queue is full, the waiting task is dropped in favour of the newer one. The idle
        // thread exits after 30 seconds.
        this(context, changed,
                new OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
                        .writeTimeout(8, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).followRedirects(false)
                        .followSslRedirects(false).retryOnConnectionFailure(false).build(),
                new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
                        new ThreadPoolExecutor.DiscardOldestPolicy()),
                new Handler(Looper.getMainLooper()), SystemClock::elapsedRealtime);
    }

    ReportVoiceAdapter(Context context, Runnable changed, OkHttpClient http, ExecutorService worker, Handler ui,
            RemoteReportPoll.Clock clock) {
        // The application context is kept so the adapter holds no reference to a shorter-lived
        // component, and prepared audio lives under the app cache directory.
        this.context = context.getApplicationContext(); cache = new PreparedReportAudio(this.context.getCacheDir()); this.changed = changed;
        this.http = http; this.worker = worker; this.ui = ui; this.clock = clock;
    }
    @Override public boolean available() { return XiaozhiService.hasBoundIdentity(context.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE)); }
    @Override public String unavailableReason() { return "原小麦设备尚未绑定，尚未播放"; }
    @Override public boolean busy() { return playing.get(); }
    void bindPreparation(ReportPreparation preparation) { this.preparation = preparation; }
    /**
     * Returns null when no device is bound. Otherwise the client and device preferences, joined by
     * a newline, are passed to the cache as the identity part of the target.
     */
    File cachedFile(RemoteWorkProtocol.Report report, RemoteWorkProtocol.Analysis analysis) {
        SharedPreferences prefs = context.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE);
        if (!XiaozhiService.hasBoundIdentity(prefs)) return null;
        return cache.target(report, analysis, prefs.getString("client", "") + "\n" + prefs.getString("device", ""));
    }
    /**
     * With no bound device, cachedFile yields null and that null is what ready receives.
     */
    @Override public boolean prepared(RemoteWorkProtocol.Report report, RemoteWorkProtocol.Analysis analysis) { return PreparedReportAudio.ready(cachedFile(report, analysis)); }
    @Override public void retire() { if (preparation != null) preparation.close(); }

    /**
     * While a report is active the live policy counters are returned; after stop, the counters
     * snapshotted by stop are returned instead.
     */
    @Override public String diagnostics() {
        ReportSpeechPolicy snapshot = policy;
        return snapshot == null ? lastEvidence : snapshot.counters();
    }
    void onHeard(HeardListener heard) { this.heard = heard; }
    /**
     * Section -1 means the whole report. Only that form looks for cached audio and can mark the
     * report as heard.
     */
    @Override public void play(RemoteWorkProtocol.Report report, RemoteWorkProtocol.Analysis analysis, Result result) { start(report, analysis, -1, result); }
    @Override public void playSection(RemoteWorkProtocol.Report report, RemoteWorkProtocol.Analysis analysis, int section, Result result) {
        start(report, analysis, section, result);
    }

    /**
     * Called from any thread. The counter bump, playing flag and HTTP cancellation happen at once,
     * while all resource handling is deferred to the main thread.
     */
    private void start(RemoteWorkProtocol.Report report, RemoteWorkProtocol.Analysis analysis, int section, Result result) {
        // The request time is taken before the main-thread hop, so the timing entries include any
        // queueing delay.
        int id = generation.incrementAndGet(); long requested = SystemClock.elapsedRealtime(); playing.set(true);
        policy = null; lastEvidence = ""; http.dispatcher().cancelAll();
        onMain(() -> {
            try {
                // closeBefore(id) frees whatever earlier requests still hold before this one takes
                // new resources.
                if (!current(id)) return; closeBefore(id);
                if (!available()) { finish(id, result, "原小麦设备尚未绑定，未开始播放"); return; }
                // Building the policy fails when there is no matching analysis; the report then
                // ends before any service or microphone work starts.
                try { policy = new ReportSpeechPolicy(report, analysis, section); policyEpoch = id; }
                catch (Exception ignored) { finish(id, result, "没有事件匹配的真实分析，未开始播放"); return; }
                // OR-ing keeps a resume that is still pending from an interrupted earlier report,
                // because stop skips the resume when a newer generation has already started.
                resumeWake = resumeWake || VoiceService.active && VoiceMode.background(context);
                context.stopService(new Intent(context, VoiceService.class));
                // stopRemoteInput is placed before the OR so it always runs, even when resumeWake
                // is already true.
                resumeWake = RemoteMicrophoneHandoff.stopRemoteInput() || resumeWake;
                publish(result, "正在结束远程收音并释放麦克风，完成后自动播放汇报；本次不录音");
                serviceEpoch = id;
                // The service callback finishes with serviceFailed false, so a stop from the user
                // or from an audio-focus loss is not reported as a playback failure.
                playbackService = ReportPlaybackService.begin(context, report.key(), report.sourceLabel() + " 任务汇报",
                        () -> finish(id, result, "汇报已停止（用户或音频焦点中断），电脑任务未取消", false));
                // For example, a totalMillis of 90000 posts the deadline 90 seconds later, and its
                // message reads "90秒".
                long delay = policy.totalMillis(); timerEpoch = id;
                deadline = () -> finish(id, result, "汇报达到" + (delay / 1000) + "秒总时限；未确认完整播放");
                ui.postDelayed(deadline, delay);
                File prepared = section == -1 ? cachedFile(report, analysis) : null;
                // Decoding the cached file starts now, in parallel with the microphone handoff, so
                // playback can begin as soon as the microphone is free.
                if (PreparedReportAudio.ready(prepared)) prepareCached(id, result, report.key(), requested, prepared);
                // A fresh Object serves as this request's lease token, and the handoff may take 5
                // seconds of clock time.
                waitRelease(id, result, clock.now() + 5000, new Object(), report.key(), section == -1, requested, prepared);
            } catch (Exception | LinkageError unavailable) {
                finish(id, result, "只读汇报初始化失败（" + unavailable.getClass().getSimpleName() + "），未开始播放");
            }
        });
    }

    /**
     * A request is live only if no later start or stop has bumped the counter and playback has not
     * been stopped.
     */
    private boolean current(int id) { return id == generation.get() && playing.get(); }

    private void waitRelease(int id, Result result, long deadline, Object lease, String reportKey,
            boolean complete, long requested, File prepared) {
        if (!current(id)) return;
        // The speech-capable service is the first serial owner; microphone transfer starts only
        // after its audio focus/mode eligibility has been explicitly granted.
        if (playbackService == null || playbackService.ended) {
            finish(id, result, "后台播放服务未能启动，未播放；请从前台重新点听汇报"); return;
        }
        // Polls every 50 ms until the service reports ready or the 5-second deadline passes.
        if (!playbackService.ready) {
            if (clock.now() >= deadline) {
                finish(id, result, "后台播放服务或音频焦点未就绪，未播放");
            } else ui.postDelayed(() -> waitRelease(id, result, deadline, lease, reportKey, complete, requested, prepared), AUDIO_HANDOFF_POLL_MS);
            return;
        }
        // An active VoiceService takes precedence as the reported owner; otherwise the pending
        // remote source label is used, and an empty string means no owner is known.
        String owners = VoiceService.active ? "原后台语音会话" : RemoteMicrophoneHandoff.pendingSource();
        if (owners.isEmpty() && MicrophoneLease.acquire(lease)) {
            // The request is re-checked after acquiring, and the lease is handed back if it became
            // stale meanwhile.
            if (!current(id)) { MicrophoneLease.release(lease); return; }
            playbackLease = lease; playbackLeaseEpoch = id;
            startAfterHandoff(id, result, reportKey, complete, requested, prepared, clock.now() + CACHE_FINISH_GRACE_MS);
            return;
        }
        if (clock.now() >= deadline) {
            finish(id, result, (owners.isEmpty() ? "麦克风设备" : owners) + "未能在5秒内释放；远程收音已请求停止，尚未播放，可稍后重试");
            return;
        }
        ui.postDelayed(() -> waitRelease(id, result, deadline, lease, reportKey, complete, requested, prepared), AUDIO_HANDOFF_POLL_MS);
    }

    private void startAfterHandoff(int id, Result result, String reportKey, boolean complete, long requested,
            File prepared, long handoffDeadline) {
        if (!current(id)) return;
        // A cached player already created for this id only needs the handoff gate opened.
        // Otherwise the file is tried again here, because it may have become ready during the
        // handoff.
        if (cachedPlayer == null || cachedEpoch != id) {
            if (PreparedReportAudio.ready(prepared) && prepareCached(id, result, reportKey, requested, prepared)) {
                cachedAllowed = true; startCachedIfReady(id, result, requested, prepared); return;
            }
        } else {
            cachedAllowed = true; startCachedIfReady(id, result, requested, prepared); return;
        }
        // A preparation still finishing this file gets up to 400 ms (CACHE_FINISH_GRACE_MS) to
        // complete before falling back to a live session.
        if (preparation != null && clock.now() < handoffDeadline && preparation.finishing(prepared)) {
            ui.postDelayed(() -> startAfterHandoff(id, result, reportKey, complete, requested, prepared, handoffDeadline),
                    AUDIO_HANDOFF_POLL_MS);
            return;
        }
        // Before going live, the preparation gives up its voice connection so the report session
        // can use it.
        if (preparation != null) preparation.releaseVoiceForPlayback();
        publish(result, "收音已结束，正在读取既有设备的语音连接信息；本次不录音");
        try {
            // Socket discovery does network I/O, so it runs on the worker; the resulting request
            // is posted back to the main thread to build the session.
            worker.execute(() -> {
                try {
                    if (!current(id)) return;
                    Request request = new XiaozhiService(
                            context.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE), true).discoverBoundSocket(http);
                    ui.post(() -> {
                        try {
                            if (!current(id)) return;
                            publish(result, "既有语音连接信息已取得，正在建立只读WebSocket；不录音");
                            // The policy is copied into a local so the session and its callbacks
                            // keep using it after stop clears the field.
                            ReportSpeechPolicy bound = policy; sessionEpoch = id;
                            session = new VoiceSession(new VoiceSession.Listener() {
                                @Override public void state(String status, String button, boolean listening) {
                                    if (current(id)) publish(result, "只读汇报：" + status);
                                }
                                @Override public void reportAudioStarted() {
                                    if (current(id)) {
                                        RemoteWorkRuntime.timing("report_audio_first_pcm", requested);
                                        ReportPlaybackService.audioStarted(playbackService); changed.run();
                                    }
                                }
                                @Override public void transcript(String speaker, String text) { }
                                @Override public void ended(String reason) { finish(id, result, "只读汇报未完成：" + reason); }
                                @Override public void turnFinished() {
                                    if (!current(id)) return;
                                    // This is computed before finish because finish stops the
                                    // request. The report counts as heard only for a whole-report
                                    // request whose policy confirms playback.
                                    boolean wholeReportHeard = complete && bound.played();
                                    finish(id, result, bound.completion(), !bound.played());
                                    if (wholeReportHeard) heard.heard(reportKey);
                                }
                                @Override public void silence() { }
                            }, bound);
                            session.connect(http, request);
                        } catch (Exception | LinkageError unavailable) {
                            finish(id, result, "只读语音会话建立失败（" + unavailable.getClass().getSimpleName() + "），未开始播放");
                        }
                    });
                } catch (Exception | LinkageError unavailable) {
                    ui.post(() -> { if (current(id)) finish(id, result,
                            "原音色连接信息获取失败（" + unavailable.getClass().getSimpleName() + "），尚未播放；可查看文字分析"); });
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Reached only when the executor refuses the task outright.
            finish(id, result, "上一次语音连接仍在退出，请稍后重试；未排队新会话");
        }
    }

    private boolean prepareCached(int id, Result result, String reportKey, long requested, File file) {
        MediaPlayer created = null;
        try (FileInputStream input = new FileInputStream(file)) {
            created = new MediaPlayer(); cachedPlayer = created; cachedEpoch = id; cachedDecoded = false; cachedAllowed = false;
            created.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // MediaPlayer duplicates the descriptor during setDataSource, so closing the stream at
            // the end of the try block is allowed.
            created.setDataSource(input.getFD());
            created.setOnPreparedListener(player -> {
                if (current(id) && cachedPlayer == player) { cachedDecoded = true; startCachedIfReady(id, result, requested, file); }
            });
            created.setOnCompletionListener(player -> {
                if (current(id) && cachedPlayer == player) { finish(id, result, "完整汇报播放结束", false); heard.heard(reportKey); }
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            created.setOnErrorListener((player, what, extra) -> {
                if (current(id) && cachedPlayer == player) { file.delete(); finish(id, result, "已准备的音频无法播放，请再点一次听汇报"); }
                return true;
            });
            created.prepareAsync(); return true;
        } catch (Exception | LinkageError unavailable) {
            // The file is deleted so the next request does not retry audio that could not be
            // opened.
            if (created != null) created.release(); cachedPlayer = null; file.delete(); return false;
        }
    }

    private void startCachedIfReady(int id, Result result, long requested, File file) {
        if (!current(id) || cachedPlayer == null || cachedEpoch != id || !cachedAllowed || !cachedDecoded) return;
        // The gate is cleared before starting, so a second trigger for the same player cannot call
        // start twice.
        cachedAllowed = false;
        try {
            cachedPlayer.start();
            RemoteWorkRuntime.timing("report_cached_playback_start", requested);
            ReportPlaybackService.audioStarted(playbackService); changed.run();
        }
        catch (IllegalStateException ignored) { file.delete(); finish(id, result, "已准备的音频无法播放，请再点一次听汇报"); }
    }

    private void finish(int id, Result result, String message) { finish(id, result, message, true); }

    /**
     * Stale ids are ignored, which makes repeated or late end signals harmless.
     */
    private void finish(int id, Result result, String message, boolean serviceFailed) {
        if (!current(id)) return;
        // Evidence and the service lease are read before stop, because stop snapshots and may
        // clear the policy and null playbackService on the main thread.
        String evidence = diagnostics(); ReportPlaybackService.Lease lease = playbackService; stop();
        if (serviceFailed) ReportPlaybackService.playbackFailure(context, lease, message);
        publish(result, message + (evidence.isEmpty() ? "" : "\n" + evidence));
    }
    /**
     * changed runs even if the result callback throws, so listeners always refresh.
     */
    private void publish(Result result, String message) { try { result.state(message); } finally { changed.run(); } }
    /**
     * Runs inline on the main thread so that state changes take effect before the caller
     * continues; otherwise it posts to the main looper.
     */
    private void onMain(Runnable action) { if (Looper.myLooper() == Looper.getMainLooper()) action.run(); else ui.post(action); }

    @Override public void stop() {
        // Counters are kept in lastEvidence so diagnostics still have them after the policy is
        // dropped.
        ReportSpeechPolicy snapshot = policy; if (snapshot != null) lastEvidence = snapshot.counters();
        int id = generation.incrementAndGet(); playing.set(false);
        onMain(() -> {
            closeBefore(id);
            // Network calls are cancelled only if no newer start has begun, so a fresh request's
            // calls survive.
            if (generation.get() == id) http.dispatcher().cancelAll();
            if (serviceEpoch < id) {
                ReportPlaybackService.Lease lease = playbackService; playbackService = null;
                ReportPlaybackService.release(context, lease);
            }
            if (policyEpoch < id) policy = null;
            // Chat resumes only when this stop is still the latest request, so a report that
            // follows at once keeps the microphone.
            if (generation.get() == id && resumeWake) {
                resumeWake = false;
                // Resume the voice chat that was paused for the report; a rejected resume is ignored.
                try { RemoteDictationDialog.resumeChat(context); }
                catch (IllegalStateException | SecurityException ignored) { }
            }
        });
    }

    private void closeBefore(int id) {
        // The player is paused before release so it stops sound first; a pause rejected in its
        // current state is ignored.
        if (cachedPlayer != null && cachedEpoch < id) { try { cachedPlayer.pause(); } catch (IllegalStateException ignored) { } cachedPlayer.release(); cachedPlayer = null; }
        if (session != null && sessionEpoch < id) { session.close(); session = null; }
        if (playbackLease != null && playbackLeaseEpoch < id) { MicrophoneLease.release(playbackLease); playbackLease = null; }
        if (timerEpoch < id && deadline != null) { ui.removeCallbacks(deadline); deadline = null; }
        if (playbackService != null && serviceEpoch < id) { ReportPlaybackService.release(context, playbackService); playbackService = null; }
    }
}
