/*
 * Runs report playback as a foreground service and tracks it through a static Lease that callers
 * hold. A caller's begin stops any earlier lease and starts the service, which takes the active
 * lease in onStartCommand, posts an ongoing notification, gains transient audio focus and a timed
 * wake lock, and then marks the lease ready. A notification tap arrives as PLAY_NOTICE instead:
 * the service creates its own preparing lease, asks RemoteWorkRuntime to prepare the report, and
 * watches it with an observer, a one-second progress tick and a deadline until begin adopts the
 * lease or preparation fails. The static fields active and running are changed under the class
 * lock.
 */
package cn.ralnolor.xiaozhi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

public final class ReportPlaybackService extends Service {
    static final String PLAY_NOTICE = "play-notification";
    static final String PREPARING = "准备播放";
    static final String LISTENING = "正在听汇报";
    /**
     * One playback. stop is the callback that halts speech, and ended is final: no code sets it
     * back to false.
     */
    static final class Lease {
        final String key;
        final String title;
        Runnable stop;
        /**
         * True only for a lease created from a notice, until begin adopts it.
         */
        volatile boolean preparing;
        volatile boolean ready;
        volatile boolean started;
        volatile boolean ended;
        boolean fromNotice;
        /**
         * Progress text shown until audio starts; refresh reads it on the service side.
         */
        volatile String status = PREPARING;

        Lease(String key, String title, Runnable stop) {
            this.key = key;
            this.title = title;
            this.stop = stop;
        }
    }

    /**
     * The current lease, or null; begin and startNotice replace it, while release and onDestroy
     * clear it.
     */
    private static Lease active;
    /**
     * Service instance that last took a lease; onDestroy clears it only if it is still this
     * instance.
     */
    private static ReportPlaybackService running;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Lease this instance took on; it can differ from active once a newer lease replaces it.
     */
    private Lease mine;
    private RemoteWorkRuntime noticeRuntime;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private AudioManager.OnAudioFocusChangeListener focusListener;
    private PowerManager.WakeLock wake;
    private Runnable noticeObserver;
    private Runnable noticeDeadline;
    private Runnable noticeProgress;

    static boolean validNoticeKey(String key) {
        // The whole key must match: 36 hex-or-hyphen characters, one of three names, then two
        // 64-digit lowercase hex parts, separated by slashes.
        return key != null && key.matches(
                "[0-9a-f-]{36}/(codex|kimi|workbuddy)/[0-9a-f]{64}/[0-9a-f]{64}");
    }

    static Intent noticeRequest(Context context, String key) {
        return new Intent(context, ReportPlaybackService.class).setAction(PLAY_NOTICE)
                .putExtra("event", key);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static synchronized Lease begin(Context context, String key, String title,
                                    Runnable stop) {
        Lease old = active;
        if (old != null && !old.ended && old.preparing && old.key.equals(key)
                && running != null && running.mine == old) {
            // A notice lease is already preparing this report in the running
            // service: adopt it instead of stopping and recreating it.
            old.preparing = false;
            old.stop = stop;
            old.status = PREPARING;
            running.endNoticeObservation();
            running.activateAudio();
            return old;
        }
        // Any other live lease is stopped through its own callback before it is replaced.
        if (old != null && !old.ended) old.stop.run();
        Lease lease = new Lease(key, title, stop);
        active = lease;
        try {
            Intent intent = new Intent(context, ReportPlaybackService.class)
                    .setAction("play").putExtra("event", key);
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (RuntimeException e) {
            lease.ended = true;
            active = null;
            throw e;
        }
        return lease;
    }

    static synchronized void update(Lease lease, String status) {
        // Leases that are null, replaced or ended are ignored, as is an unchanged status, so
        // repeated progress ticks do not repost the notification.
        if (lease == null || lease != active || lease.ended || status.equals(lease.status)) return;
        lease.status = status;
        if (running != null) running.refresh();
    }

    static synchronized void release(Context context, Lease lease) {
        if (lease == null) return;
        lease.ended = true;
        lease.ready = false;
        // The lease is always marked ended, but the service stops only if it is still the active
        // lease, so releasing a stale lease cannot end a newer playback.
        if (active == lease) {
            active = null;
            context.stopService(new Intent(context, ReportPlaybackService.class));
        }
    }

    static synchronized void audioStarted(Lease lease) {
        // Only the first call for a live lease switches it to LISTENING.
        if (lease == null || lease != active || lease.ended || lease.started) return;
        lease.started = true;
        update(lease, LISTENING);
    }

    static synchronized String playbackLabel() {
        return active == null || active.ended ? "" : active.started ? LISTENING : PREPARING;
    }

    static synchronized String description() {
        if (active == null || active.ended) return "";
        // A preparing lease shows its progress text and any other lease shows its title, for
        // example LISTENING, a newline, then the title.
        String status = active.preparing ? active.status : active.title;
        return playbackLabel() + "\n" + status;
    }

    static synchronized boolean active() {
        return active != null && !active.ended;
    }

    /**
     * Returns true only when a notice lease is still preparing in a running service; the service
     * reference is taken under the lock and halted outside it.
     */
    static boolean stopPendingNotice() {
        ReportPlaybackService service;
        synchronized (ReportPlaybackService.class) {
            if (active == null || !active.preparing || running == null) return false;
            service = running;
        }
        service.halt();
        service.stopSelf();
        return true;
    }

    static synchronized boolean preparing() {
        return active != null && !active.ended && active.preparing;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or the notification's stop action ends the current lease and the service.
        if (intent == null || "stop".equals(intent.getAction())) {
            halt();
            stopSelf();
            return START_NOT_STICKY;
        }
        if (PLAY_NOTICE.equals(intent.getAction())) {
            startNotice(intent.getStringExtra("event"));
            return START_NOT_STICKY;
        }
        // Focus and the wake lock left from an earlier lease in this same instance are released
        // before activateAudio requests them again.
        clearResources();
        synchronized (ReportPlaybackService.class) {
            mine = active;
            running = this;
        }
        // The lease may have been replaced or ended between begin and this command. A key mismatch
        // means this start is stale; stopping with its start id keeps a newer lease's start alive.
        if (mine == null || mine.ended
                || !mine.key.equals(intent.getStringExtra("event"))) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        activateAudio();
        return START_NOT_STICKY;
    }

    private void startNotice(String key) {
        // While another lease is live, the notice is ignored and that playback keeps the service.
        if (active()) return;
        if (!validNoticeKey(key)) {
            stopSelf();
            return;
        }
        synchronized (ReportPlaybackService.class) {
            mine = new Lease(key, "任务汇报", () -> {
                if (noticeRuntime != null) noticeRuntime.stopReportFromLockScreen();
            });
            mine.preparing = true;
            mine.fromNotice = true;
            mine.status = "正在读取这条报告…";
            active = mine;
            running = this;
        }
        try {
            RemoteLegacyNotice.cancel();
            // The foreground notification is posted right away, because a service started with
            // startForegroundService must call startForeground soon after.
            refresh();
            // 170 s, longer than the 165 s preparation deadline; activateAudio replaces it with a
            // 190 s lock.
            acquireWake(170_000L);
            long opened = SystemClock.elapsedRealtime();
            RemoteWorkRuntime runtime = RemoteWorkRuntime.get(this);
            if (!runtime.startBackgroundReport(key)) {
                // noticeRuntime is still unset here, so stopping the lease
                // leaves the runtime's current speech alone.
                noticeFailed(runtime.coordinator.client.visible(key) == null
                        ? "这条报告未同步或已移出接收列表。"
                        : !runtime.coordinator.speech.available() ? "小麦音色尚未绑定。"
                        : RemoteService.microphoneBusy || WifiRemoteService.microphoneBusy
                        || BleRemoteService.microphoneBusy
                        ? "远程麦克风正在使用，请结束后再点「听汇报」。"
                        : "已有汇报正在准备，可先停止后重试。");
                return;
            }
            noticeRuntime = runtime;
            Lease lease = mine;
            noticeObserver = () -> {
                // Preparation counts as failed once the runtime has no pending background report
                // and speech is idle while the lease still waits for begin; the runtime's
                // speechStatus is then shown.
                if (mine != lease || lease.ended || !lease.preparing) return;
                if (!runtime.backgroundReportPending()
                        && !runtime.coordinator.speech.busy()) {
                    noticeFailed(runtime.coordinator.speechStatus);
                }
            };
            runtime.observe(noticeObserver);
            noticeDeadline = () -> {
                if (mine == lease && lease.preparing && !lease.ended) {
                    noticeFailed("准备汇报超时。可点通知正文核对。");
                }
            };
            ui.postDelayed(noticeDeadline, 165_000L);
            // Every second while preparing it shows elapsed whole seconds, for example 12.7 s
            // after opening gives 12, or PREPARING while speech is busy; it reposts itself until
            // the lease stops preparing or endNoticeObservation removes it.
            noticeProgress = new Runnable() {
                @Override
                public void run() {
                    if (mine != lease || lease.ended || !lease.preparing) return;
                    long seconds = (SystemClock.elapsedRealtime() - opened) / 1000L;
                    update(lease, runtime.coordinator.speech.busy() ? PREPARING
                            : "等待电脑分析 · " + seconds + " 秒");
                    ui.postDelayed(this, 1000L);
                }
            };
            ui.postDelayed(noticeProgress, 1000L);
            RemoteWorkRuntime.timing("notice_background_start", opened);
        } catch (Exception | LinkageError ignored) {
            noticeFailed("暂未播放，请打开汇报后重试。");
        }
    }

    private void noticeFailed(String status) {
        // Acts only while this instance's lease is preparing and live; the lease is left unended
        // so its failure status still reaches the notification.
        if (mine == null || mine.ended || !mine.preparing) return;
        Lease lease = mine; lease.stop.run(); playbackFailure(this, lease, status); endNoticeObservation();
        // Only the first line is shown, so "a\nb" becomes "a".
        update(lease, status.split("\n", 2)[0]);
        // The service stops after 5.5 s unless begin adopted the lease meanwhile, which clears
        // preparing.
        noticeDeadline = () -> { if (mine == lease && lease.preparing) stopSelf(); };
        ui.postDelayed(noticeDeadline, 5_500L);
    }

    private void endNoticeObservation() {
        if (noticeRuntime != null && noticeObserver != null) noticeRuntime.remove(noticeObserver);
        noticeObserver = null;
        noticeRuntime = null;
        if (noticeDeadline != null) ui.removeCallbacks(noticeDeadline);
        if (noticeProgress != null) ui.removeCallbacks(noticeProgress);
        noticeDeadline = null;
        noticeProgress = null;
    }

    static void playbackFailure(Context context, Lease lease, String status) {
        // Only notice leases post this; it auto-cancels, opens the reader for the key, and its
        // fixed id 98 means a later failure replaces an earlier one.
        if (lease == null || !lease.fromNotice) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        PendingIntent pending = PendingIntent.getActivity(context, 98,
                new Intent(context, RemoteWorkActivity.class)
                        .putExtra("event_key", lease.key)
                        .putExtra("report_reader_only", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, "remote_report_playback")
                : new Notification.Builder(context);
        try {
            manager.notify(98,
                    builder.setSmallIcon(android.R.drawable.ic_media_play)
                            .setContentTitle("语麦 · 汇报播放未完成")
                            .setContentText(status.split("\n", 2)[0])
                            .setContentIntent(pending).setAutoCancel(true)
                            .setVisibility(Notification.VISIBILITY_PRIVATE).build());
        } catch (RuntimeException e) {
            Log.w("RalnoLorReport", "phase=playback_notice error_type="
                    + e.getClass().getSimpleName());
        }
    }

    private void acquireWake(long ms) {
        // A held lock is released before a new timed one is taken, so this instance holds at most
        // one.
        if (wake != null && wake.isHeld()) wake.release();
        PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            wake = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalnoLor:ReportPlayback");
            wake.acquire(ms);
        }
    }

    private void activateAudio() {
        try {
            refresh();
            audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audio == null) throw new IllegalStateException("audio unavailable");
            Lease lease = mine;
            focusListener = change -> {
                // The mine == lease check ignores focus changes that arrive for a listener from an
                // earlier lease; any kind of loss, including a duckable one, halts playback.
                if (mine == lease && (change == AudioManager.AUDIOFOCUS_LOSS
                        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                        || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) halt();
            };
            int result;
            if (Build.VERSION.SDK_INT >= 26) {
                focus = new AudioFocusRequest.Builder(
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        .setOnAudioFocusChangeListener(focusListener).build();
                result = audio.requestAudioFocus(focus);
            } else result = audio.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                throw new IllegalStateException("audio focus denied");
            }
            // On success the wake lock is renewed for 190 s and the lease is marked ready; any
            // failure above halts the lease and stops the service.
            acquireWake(190_000L);
            mine.ready = true;
        } catch (RuntimeException e) {
            halt();
            stopSelf();
        }
    }

    private void refresh() {
        if (mine == null || mine.ended) return;
        NotificationManager manager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(
                new NotificationChannel("remote_report_playback", "小麦汇报播放",
                        NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 96,
                new Intent(this, RemoteWorkActivity.class)
                        .putExtra("event_key", mine.key)
                        .putExtra("report_reader_only", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 97,
                new Intent(this, ReportPlaybackService.class).setAction("stop"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, "remote_report_playback")
                : new Notification.Builder(this);
        Notification notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle((mine.started ? LISTENING : PREPARING) + " · " + mine.title)
                .setContentText(mine.started ? mine.title : mine.status)
                .setContentIntent(open).setOngoing(true)
                .setOnlyAlertOnce(true).setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .addAction(android.R.drawable.ic_media_pause, "停止", stop).build();
        // Calling startForeground again with id 96 replaces the notification, which is how status
        // updates appear.
        startForeground(96, notification);
    }

    private void halt() {
        Lease lease;
        synchronized (ReportPlaybackService.class) {
            // This instance's own lease is preferred, with active as the fallback; an ended lease
            // is left alone.
            lease = mine != null ? mine : active;
        }
        if (lease == null || lease.ended) return;
        lease.ended = true;
        lease.ready = false;
        lease.stop.run();
    }

    private void clearResources() {
        if (audio != null && focusListener != null) {
            // Focus is abandoned the same way it was requested: through the request object on API
            // 26 and later, otherwise through the listener.
            if (Build.VERSION.SDK_INT >= 26 && focus != null) audio.abandonAudioFocusRequest(focus);
            else audio.abandonAudioFocus(focusListener);
        }
        audio = null;
        focus = null;
        focusListener = null;
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
    }

    @Override
    public void onDestroy() {
        halt();
        endNoticeObservation();
        clearResources();
        stopForeground(true);
        // Static fields are cleared only if they still point to this instance and its lease, so a
        // newer lease or service survives.
        synchronized (ReportPlaybackService.class) {
            if (active == mine) active = null;
            if (running == this) running = null;
        }
        super.onDestroy();
    }
}
