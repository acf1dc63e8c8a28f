/*
 * Prepares and caches spoken audio for a freshly finished report in the background, so it can
 * later be played without waiting. schedule filters reports and records a single active Attempt
 * under this object's lock, then begin runs on the main looper: it arms a deadline, takes a wake
 * lock and hands prepare to the one-thread worker. prepare fetches the analysis and connection
 * request off the main thread, then posts open back to the main looper. open starts a voice
 * session that writes the target file. Every path ends in finish or close, which release the
 * attempt's timer, token, network calls, session and wake lock.
 */
package cn.ralnolor.xiaozhi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

final class ReportPreparation {
    /**
     * One budget for the whole attempt: the deadline runnable, the wake lock timeout and the
     * token's expiry are all measured from Attempt.began plus this value.
     */
    private static final long LIMIT_MS = 55_000;
    private static final long RECENT_SECONDS = 180;

    private final Context context;
    private final RemoteWorkCoordinator coordinator;
    private final ReportVoiceAdapter voice;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final OkHttpClient http = new OkHttpClient.Builder().followRedirects(false)
            .followSslRedirects(false).connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build();
    /**
     * With no core threads, at most one thread and a three-slot queue, a fourth pending task makes
     * execute throw RejectedExecutionException, which begin catches and turns into finish.
     */
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(3));
    /**
     * Keys already tried, in insertion order; a key is attempted at most once while it stays in
     * this set, even if that attempt failed.
     */
    private final LinkedHashSet<String> attempted = new LinkedHashSet<>();
    /**
     * At most one attempt runs at a time; reads and writes of this field and closed happen under
     * this object's lock.
     */
    private Attempt active;
    private boolean closed;

    ReportPreparation(Context context, RemoteWorkCoordinator coordinator, ReportVoiceAdapter voice) {
        this.context = context.getApplicationContext();
        this.coordinator = coordinator;
        this.voice = voice;
    }

    void schedule(RemoteWorkProtocol.Report report) {
        RemoteWorkClient.Entry entry = coordinator.client.visible(report.key());
        if (entry == null || voice.prepared(report, entry.analysis) || !voice.available()) return;
        // Only prepare reports that finished recently and are still the newest one.
        long age = System.currentTimeMillis() / 1000 - report.finishedAt;
        if (age < -30 || age > RECENT_SECONDS) return;
        RemoteWorkClient.Entry newest = coordinator.client.newest();
        if (newest == null || !newest.report.key().equals(report.key())) return;
        synchronized (this) {
            // The closed, active and duplicate checks and the assignment below share one lock, so
            // two concurrent calls cannot both start an attempt for the same report.
            if (closed || active != null || !attempted.add(report.key())) return;
            // After the 25th distinct key, the oldest inserted key is dropped, keeping the set at
            // 24.
            if (attempted.size() > 24) attempted.remove(attempted.iterator().next());
            Attempt work = new Attempt(report.key());
            active = work;
            // begin, open, finish and release all run on the main looper; only prepare runs on the
            // worker.
            ui.post(() -> begin(work));
        }
    }

    synchronized boolean finishing(File target) {
        // True only while the active attempt's session is writing to this same file, which lets a
        // caller tell that the file is still being produced.
        return active != null && target != null && target.equals(active.target)
                && active.session != null && active.session.finishingPreparedAudio();
    }

    void releaseVoiceForPlayback() {
        final Attempt work;
        synchronized (this) {
            work = active;
        }
        // Ends the active attempt only once it has a session, so the voice session it holds is
        // closed and playback can use the voice.
        if (work != null && work.session != null) finish(work);
    }

    private synchronized boolean current(Attempt work) {
        // An attempt stays current until it is finished or replaced, the object is closed, or its
        // token stops being live.
        return !closed && active == work && work.token.live();
    }

    private void begin(Attempt work) {
        if (!current(work)) { finish(work); return; }
        // Example: if begin runs 200 ms after the Attempt was created, the deadline fires in 54800
        // ms; the max keeps a late start from getting a negative delay.
        ui.postDelayed(work.deadline, Math.max(0, work.began + LIMIT_MS - SystemClock.elapsedRealtime()));
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power != null) {
                work.wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalnoLor:PrepareReport");
                work.wake.acquire(LIMIT_MS);
            }
            worker.execute(() -> prepare(work));
        } catch (RuntimeException error) {
            finish(work);
        }
    }

    private boolean phoneIdle() {
        return !voice.busy() && VoiceSession.idleForReportPreparation();
    }

    private void prepare(Attempt work) {
        try {
            // Runs on the worker thread, so every exit posts finish back to the main looper rather
            // than calling it here.
            if (!current(work) || !RemoteWorkBackground.enabled(context)) {
                ui.post(() -> finish(work));
                return;
            }
            RemoteWorkClient.Entry entry = coordinator.prepareAnalysis(work.key, work.token);
            // The attempt is re-checked after the analysis call because it may have expired, been
            // finished or been closed while that call ran.
            if (entry == null || !RemoteReportSummary.ready(entry) || !current(work) || !phoneIdle()) {
                ui.post(() -> finish(work));
                return;
            }
            RemoteWorkRuntime.timing("report_prepared_analysis", work.began);
            RemoteWorkProtocol.Analysis analysis = entry.analysis;
            File target = voice.cachedFile(entry.report, analysis);
            // No file to write, or one that is already ready, means nothing is left to prepare.
            if (target == null || PreparedReportAudio.ready(target)) {
                ui.post(() -> finish(work));
                return;
            }
            Request request = new XiaozhiService(context.getSharedPreferences("xiaozhi",
                    Context.MODE_PRIVATE), true).discoverBoundSocket(http);
            ui.post(() -> open(work, entry.report, analysis, target, request));
        } catch (Exception | LinkageError error) {
            ui.post(() -> finish(work));
        }
    }

    private void open(Attempt work, RemoteWorkProtocol.Report report,
                      RemoteWorkProtocol.Analysis analysis, File target, Request request) {
        // Time has passed since prepare, so all conditions are checked again; comparing the cached
        // file also drops the attempt if the report or analysis now maps to a different file.
        if (!current(work) || !RemoteWorkBackground.enabled(context) || !phoneIdle()
                || !target.equals(voice.cachedFile(report, analysis))) {
            finish(work);
            return;
        }
        try {
            ReportSpeechPolicy speech = new ReportSpeechPolicy(report, analysis);
            // target is set before the session exists so finishing can match the file as soon as
            // the session starts writing.
            work.target = target;
            work.session = VoiceSession.prepareReport(new VoiceSession.Listener() {
                @Override public void state(String status, String button, boolean listening) { }
                @Override public void transcript(String role, String text) { }
                @Override public void silence() { }

                @Override public void ended(String reason) { finish(work); }

                @Override public void turnFinished() {
                    if (PreparedReportAudio.ready(target)) {
                        RemoteWorkRuntime.timing("report_prepared_audio", work.began);
                    }
                    finish(work);
                }
            }, speech, voice.cache, target);
            work.session.connect(http, request);
        } catch (Exception | LinkageError error) {
            finish(work);
        }
    }

    private void finish(Attempt work) {
        // Identity check makes finish idempotent: the deadline, listener callbacks, error paths
        // and releaseVoiceForPlayback may each call it, but only the first releases.
        synchronized (this) { if (active != work) return; active = null; }
        release(work);
    }

    void close() {
        final Attempt work;
        synchronized (this) { closed = true; work = active; active = null; }
        // Release is posted to the main looper, where the rest of the attempt's work runs; the
        // token is cancelled first so worker code that checks current stops early.
        if (work != null) { work.token.cancel(); ui.post(() -> release(work)); }
        worker.shutdownNow();
    }

    private void release(Attempt work) {
        ui.removeCallbacks(work.deadline);
        work.token.cancel();
        // Cancels every call on this class's own client, not only the ones belonging to this
        // attempt.
        http.dispatcher().cancelAll();
        if (work.session != null) work.session.close();
        if (work.wake != null && work.wake.isHeld()) work.wake.release();
    }

    private final class Attempt {
        final String key;
        final long began = SystemClock.elapsedRealtime();
        final RemoteReportPoll.Token token =
                new RemoteReportPoll.Token(SystemClock::elapsedRealtime, began + LIMIT_MS);
        final Runnable deadline = () -> finish(this);
        PowerManager.WakeLock wake;
        VoiceSession session;
        File target;

        Attempt(String key) { this.key = key; }
    }
}
