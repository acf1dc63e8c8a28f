/*
 * Runs a foreground service that keeps one authenticated WebSocket to a desktop receiver and, on
 * request, streams 16 kHz mono PCM from the phone microphone over it. Intents drive it: connect
 * pairs or reuses saved credentials on a background executor, then opens the socket on the main
 * thread; mic starts a handshake in which the computer must confirm with a matching request id
 * before a capture thread starts; action sends a whitelisted key action. Server messages are
 * parsed on the main thread and published through static volatile fields for other code to read.
 * Two counters, generation for connections and micGeneration for capture sessions, let late
 * callbacks from superseded work see that they are stale and do nothing.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 独立前台服务持有电脑长连接，并承载远程虚拟麦克风的实际音频采集。
 */
public final class RemoteService extends Service {
    /**
     * Static mirrors of the live instance's state, readable without binding. The main thread
     * writes them, except sentBytes, which the capture thread increments.
     */
    static volatile boolean active;
    static volatile boolean connected;
    static volatile boolean microphone;
    static volatile boolean microphoneBusy;
    static volatile boolean hotkeys;
    static volatile String status = "尚未连接电脑";
    static volatile String computer = "";
    /**
     * Replaced as a whole by each hello and emptied on connect; caption and action search it by
     * id.
     */
    static volatile JSONArray actions = new JSONArray();
    /**
     * Counts PCM bytes written to the socket in the current session; startMic resets it and
     * receivedBytes to zero.
     */
    static volatile long sentBytes;
    static volatile long receivedBytes;
    static volatile String desktopStatus = "电脑版语麦状态待检查";

    /** 是否仍有远程麦克风请求、录音或采集线程在进行。 */
    static boolean remoteInputPending() {
        // Reads the volatile reference once, so a concurrent onDestroy clearing it cannot null it
        // between the check and the field reads.
        RemoteService service = liveService;
        return service != null && !service.disposed
                && (service.requestedMic || service.recording || microphoneBusy
                || microphone || service.captureThread != null && service.captureThread.isAlive());
    }

    /** 停止远程麦克风，并返回停止前是否需要恢复唤醒词。 */
    static boolean stopMicrophoneForReport() {
        RemoteService service = liveService;
        if (service == null) return false;
        // Read on the caller's thread before the stop is queued, because the posted task clears
        // resumeWake.
        boolean wasWakeActive = service.resumeWake;
        // The stop runs later on the main thread and is skipped if the service was destroyed or
        // replaced in the meantime.
        service.ui.post(() -> {
            if (liveService == service && !service.disposed) {
                service.resumeWake = false;
                service.endMic(true);
            }
        });
        return wasWakeActive;
    }

    private static final int ID = 70;
    private static final String CHANNEL = "remote";
    private static final int MIC_RATE = 16_000;

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance.
     */
    private static volatile RemoteService liveService;

    /**
     * Main-thread handler through which all mic, socket and status changes are serialized.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so pairing work for successive connects runs one at a time and off the main
     * thread.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private OkHttpClient http;
    private WebSocket socket;
    /**
     * Bumped by each connect and by onDestroy and captured as a token by callbacks. For example,
     * two connects give tokens 1 and 2, and a failure callback still holding 1 is then ignored.
     */
    private int generation;
    /**
     * Set in onDestroy; posted tasks check it so that nothing restarts after teardown.
     */
    private boolean disposed;

    /**
     * Volatile so that endMic on the main thread can stop the AudioRecord that the capture thread
     * is blocked reading.
     */
    private volatile AudioRecord recorder;
    private Thread captureThread;
    private volatile boolean recording;
    /**
     * Bumped by capture and by endMic. A capture thread compares its sessionId with it and stops
     * once a newer session begins or the mic is ended.
     */
    private int micGeneration;
    /**
     * True from startMic until endMic; it separates a wanted confirmation from a stale one.
     */
    private boolean requestedMic;
    /**
     * Remembers that the wake-word service was running in background mode before startMic stopped
     * it.
     */
    private boolean resumeWake;
    /**
     * Id of the current mic handshake. send attaches it to every message, pings included, and mic
     * replies carrying another id are ignored.
     */
    private String micRequest = "";

    private PowerManager.WakeLock lock;

    @Override public void onCreate() {
        super.onCreate();
        liveService = this;
        active = true;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    "语麦电脑遥控", NotificationManager.IMPORTANCE_LOW));
        }
        // Must be called right after creation; the notification shows the current status text.
        startForeground(ID, notification());
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalnoLor:Remote");
        // Not reference counted, so the single release in finishMic frees it however many sessions
        // acquired it.
        lock.setReferenceCounted(false);
        // First keepalive after 10 s; ping then reschedules itself.
        ui.postDelayed(ping, 10_000L);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Without an intent there is no action to perform, so the service stops rather than
        // staying idle in the foreground.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if ("connect".equals(action)) {
            connect(intent.getStringExtra("host"), intent.getStringExtra("key"));
        } else if ("disconnect".equals(action)) {
            state("已断开电脑");
            stopSelf();
        } else if ("mic".equals(action)) {
            // Works as a toggle: a pending request or a live mic is ended with notice to the
            // computer, otherwise a new request starts.
            if (requestedMic || microphone) endMic(true);
            else startMic();
        } else if ("action".equals(action)) {
            action(intent.getStringExtra("id"), intent.getStringExtra("chord"));
        }
        return START_NOT_STICKY;
    }

    private void connect(String input, String key) {
        // Token for this attempt; every async step below compares it with generation.
        int token = ++generation;
        // Old mic, socket and published state are cleared first, so the UI never shows the
        // previous computer while this connect is in progress.
        endMic(true);
        disconnectSocket();
        connected = false;
        computer = "";
        actions = new JSONArray();
        hotkeys = false;
        RemoteUpdates.supported = false;
        RemoteUpdates.available = false;
        desktopStatus = "电脑版语麦状态待检查";
        state("正在连接电脑…");
        // Pairing and TLS setup can block on the network, so they run on the work executor.
        work.execute(() -> {
            try {
                String host = RemoteProtocol.host(input);
                SharedPreferences prefs = getSharedPreferences("remote", MODE_PRIVATE);
                // A blank or whitespace-only key means reuse the saved pairing. That is only
                // allowed for the same host, with a 64-char lowercase hex token and pin.
                boolean newPairing = key != null && !key.trim().isEmpty();
                // Holds host, token and pin at indexes 0, 1 and 2; both branches fill the same
                // layout.
                String[] material;
                if (newPairing) {
                    material = RemoteTls.pair(host, key);
                } else {
                    if (!host.equals(prefs.getString("host", ""))) {
                        throw new IllegalArgumentException("首次连接或更换电脑时，请填写电脑的配对密钥");
                    }
                    material = new String[]{host,
                            prefs.getString("token", ""), prefs.getString("pin", "")};
                    // The empty defaults from getString fail these patterns, so missing saved
                    // values lead to the pairing prompt.
                    if (!material[1].matches("[0-9a-f]{64}")
                            || !material[2].matches("[0-9a-f]{64}")) {
                        throw new IllegalArgumentException("请先与电脑配对");
                    }
                }
                OkHttpClient client = RemoteTls.client(material[2]);
                // Socket creation moves back to the main thread. If a newer connect or teardown
                // happened meanwhile, the client just built is shut down and dropped.
                ui.post(() -> {
                    if (disposed || token != generation) {
                        client.dispatcher().executorService().shutdown();
                        return;
                    }
                    // Credentials from a new pairing are written synchronously before use; a
                    // failed write stops the service instead of connecting with a pairing that is
                    // not saved.
                    if (newPairing && !prefs.edit().putString("host", material[0])
                            .putString("token", material[1])
                            .putString("pin", material[2]).commit()) {
                        state("无法保存配对信息，请检查存储空间");
                        stopSelf();
                        return;
                    }
                    http = client;
                    // The token goes in a bearer header, and the host comes from the pairing
                    // material, not from the raw input.
                    socket = client.newWebSocket(new Request.Builder()
                            .url("wss://" + material[0] + ":8942/ws")
                            .header("Authorization", "Bearer " + material[1])
                            .build(), new WebSocketListener() {
                        // Listener callbacks run on OkHttp threads; each reposts to the main
                        // thread and drops events whose token is stale.
                        @Override public void onMessage(WebSocket ws, String text) {
                            ui.post(() -> {
                                if (!disposed && token == generation) message(text);
                            });
                        }

                        @Override public void onFailure(WebSocket ws,
                                                        Throwable error, Response response) {
                            ui.post(() -> {
                                if (!disposed && token == generation) {
                                    state("连接失败或已断开，请检查电脑接收端、配对信息和专用网络防火墙");
                                    stopSelf();
                                }
                            });
                        }

                        @Override public void onClosed(WebSocket ws,
                                                       int code, String reason) {
                            ui.post(() -> {
                                if (!disposed && token == generation) {
                                    state("电脑已断开连接");
                                    stopSelf();
                                }
                            });
                        }
                    });
                });
            } catch (Exception error) {
                ui.post(() -> {
                    if (!disposed && token == generation) {
                        // IllegalArgumentException messages are the user-facing texts thrown above
                        // and are shown as they are; any other error gets a generic message.
                        state(error instanceof IllegalArgumentException ? error.getMessage()
                                : "配对或连接失败，请检查地址、密钥与网络；电脑证书变化时需重新配对");
                        stopSelf();
                    }
                });
            }
        });
    }

    private void message(String raw) {
        try {
            // Rejects messages over 4096 characters before parsing. Any parse or validation
            // failure in this method reaches the catch, which stops the service.
            if (raw.length() > 4096) throw new IllegalArgumentException();
            JSONObject object = new JSONObject(raw);
            String type = object.optString("type");
            if ("hello".equals(type)) {
                // Only protocol 1 is accepted, and a hello with more than 40 actions is rejected.
                if (object.optInt("protocol") != 1) throw new IllegalArgumentException();
                JSONArray list = object.getJSONArray("actions");
                if (list.length() > 40) throw new IllegalArgumentException();
                actions = list;
                computer = object.optString("computer", "电脑");
                hotkeys = object.optBoolean("hotkeys");
                RemoteUpdates.supported = object.optBoolean("updates");
                RemoteUpdates.offer(object.optJSONObject("update"));
                desktop(object.optJSONObject("desktop"));
                // Set only after a valid hello; action and startMic refuse to work before then.
                connected = true;
                state("已加密连接 · " + computer);
            } else if ("mic".equals(type)) {
                // A reply tagged for an earlier or ended session is ignored, so it cannot restart
                // capture or cancel the timeout.
                if (!micRequest.equals(object.optString("request_id"))) return;
                ui.removeCallbacks(micTimeout);
                if (object.optBoolean("active")) {
                    // Confirmation while still requested starts capture once. Confirmation after
                    // the user cancelled tells the computer to stop again.
                    if (requestedMic) {
                        if (captureThread == null) capture();
                    } else {
                        send("mic_stop");
                    }
                } else {
                    // No mic_stop is sent here because the computer itself reported the mic
                    // closed.
                    endMic(false);
                    state(object.optString("error", "远程麦克风已关闭"));
                }
            } else if ("pong".equals(type)) {
                // Replaced, not added to: each reported frame counts as two bytes, so 8000 frames
                // give 16000.
                receivedBytes = object.optLong("frames") * 2L;
                desktop(object.optJSONObject("desktop"));
            } else if ("update".equals(type)) {
                RemoteUpdates.offer(object);
                state("电脑提供了更新包，请点“电脑更新”");
            } else if ("action".equals(type)) {
                state("电脑已执行 · " + caption(object.optString("action")));
                // 成功回执后立即请求一次 pong，不等 10 秒保活周期刷新状态。
                send("ping");
            } else if ("error".equals(type)) {
                // A server error cancels any pending mic request along with showing the message.
                if (requestedMic) endMic(true);
                state(object.optString("error", "电脑没有完成操作"));
            }
        } catch (Exception error) {
            state("电脑返回的遥控协议无效，请更新接收端");
            stopSelf();
        }
    }

    private void desktop(JSONObject object) {
        // A missing desktop object, or one marked unavailable, yields the fixed "not running"
        // text.
        if (object == null || !object.optBoolean("available")) {
            desktopStatus = "电脑版语麦未运行或接口未就绪";
            return;
        }
        String mode = object.optString("listen_mode");
        // Only two listen_mode values are known; anything else shows as unknown mode.
        String label = "xiaozhi".equals(mode) ? "对话模式"
                : "typing".equals(mode) ? "输入模式" : "模式未知";
        desktopStatus = "电脑版语麦 · " + label
                + (object.optBoolean("connected") ? " · 语音已连接" : " · 语音未连接");
    }

    private String caption(String id) {
        for (int i = 0; i < actions.length(); i++) {
            JSONObject item = actions.optJSONObject(i);
            // Looks the id up in the hello action list and returns its label. An unlisted id falls
            // back to a fixed label for hotkey, or to the id itself.
            if (item != null && id.equals(item.optString("id"))) return item.optString("label");
        }
        return "hotkey".equals(id) ? "自定义快捷键" : id;
    }

    private void action(String id, String chord) {
        if (!connected) {
            state("请先连接电脑");
            return;
        }
        try {
            // Whitelist check: the id must appear in the hello's action list. A null id throws and
            // ends in the catch with the not-sent status.
            boolean allowed = false;
            for (int i = 0; i < actions.length(); i++) {
                if (id.equals(actions.getJSONObject(i).optString("id"))) allowed = true;
            }
            if ("hotkey".equals(id)) {
                // For hotkey the list is not consulted; only the hotkeys flag and a chord of at
                // most 60 characters decide.
                allowed = hotkeys && chord != null && chord.length() <= 60;
            }
            if (!allowed) throw new IllegalArgumentException();
            boolean accepted = socket.send(new JSONObject().put("type", "action").put("action", id)
                    .put("chord", chord).put("request_id", UUID.randomUUID().toString()).toString());
            // WebSocket.send returns false when the socket is closing or its queue is full, and
            // that is treated as not sent.
            if (!accepted) throw new IllegalArgumentException();
            state("已发送按键，等待电脑回执");
        } catch (Exception error) {
            state("按键尚未发送，请检查连接或重新设置预设键");
        }
    }

    private void startMic() {
        // Guards run in order: a connection, no previous session still releasing, then microphone
        // permission.
        if (!connected) {
            state("请先连接电脑");
            return;
        }
        if (microphoneBusy) {
            state("正在释放上一段录音，请稍候");
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            state("请先允许麦克风权限");
            return;
        }
        requestedMic = true;
        // Stays true until finishMic, so a new start is refused until the previous capture thread
        // has exited.
        microphoneBusy = true;
        sentBytes = 0L;
        receivedBytes = 0L;
        micRequest = UUID.randomUUID().toString();
        // Recorded before the wake-word service is stopped below, so that finishMic can restart it
        // afterwards.
        resumeWake = VoiceService.active && VoiceMode.background(this);
        stopService(new Intent(this, VoiceService.class));
        state("等待电脑开启虚拟麦克风…");
        send("mic_start");
        // The computer has 12 s to confirm. Any matching mic reply and endMic both remove this
        // timeout.
        ui.postDelayed(micTimeout, 12_000L);
    }

    private final Runnable micTimeout = () -> {
        endMic(true);
        state("电脑未确认麦克风开启，请重试");
    };

    private void capture() {
        // Session id for this thread; endMic or a newer capture makes it stale.
        final int sessionId = ++micGeneration;
        recording = true;
        // A partial wake lock keeps the CPU running while recording with the screen off; finishMic
        // releases it.
        if (!lock.isHeld()) lock.acquire();
        captureThread = new Thread(() -> {
            Object lease = new Object();
            boolean held = false;
            AudioRecord audio = null;
            try {
                // 麦克风可能仍被唤醒词占用；最多等待 5 秒取得共享租约。
                long leaseDeadline = System.currentTimeMillis() + 5_000L;
                // Polls every 40 ms and stops early once the session ends.
                while (recording && sessionId == micGeneration && !held) {
                    held = MicrophoneLease.acquire(lease);
                    if (held || System.currentTimeMillis() >= leaseDeadline) break;
                    Thread.sleep(40L);
                }
                // An ended session returns quietly; the finally block still releases everything
                // and posts finishMic.
                if (!recording || sessionId != micGeneration) return;
                // The deadline passed without a lease, so this takes the error path.
                if (!held) throw new IllegalStateException();

                int minimum = AudioRecord.getMinBufferSize(MIC_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                // getMinBufferSize returns zero or a negative error code when the format is
                // unsupported.
                if (minimum <= 0) throw new IllegalStateException();
                // The buffer is at least 5120 bytes, which is 2560 16-bit samples or 160 ms at 16
                // kHz mono.
                audio = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        MIC_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 5_120));
                // Published before the checks below so that endMic can stop it even while it is
                // starting.
                recorder = audio;
                if (audio.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException();
                }
                audio.startRecording();
                if (audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException();
                }
                // The microphone flag is set on the main thread and only if this session is still
                // current and requested.
                ui.post(() -> {
                    if (requestedMic && sessionId == micGeneration) {
                        microphone = true;
                        state("远程麦克风传输中 · 点按钮关闭");
                    }
                });
                // A packet of 640 bytes holds 320 samples, or 20 ms. A read may return fewer
                // bytes, so reads add to the packet until it is full.
                byte[] packet = new byte[640];
                int filled = 0;
                while (recording && sessionId == micGeneration) {
                    int read = audio.read(packet, filled, packet.length - filled);
                    if (read <= 0) throw new IllegalStateException();
                    filled += read;
                    if (filled == packet.length) {
                        // Checks again before sending so that no packet goes out after the session
                        // ended during the read.
                        if (!recording || sessionId != micGeneration) break;
                        WebSocket target = socket;
                        // More than 16000 queued bytes is about 0.5 s of audio at 32000 bytes per
                        // second; capture aborts rather than let the lag grow.
                        if (target == null || target.queueSize() > 16_000L
                                || !target.send(ByteString.of(packet))) {
                            throw new IllegalStateException();
                        }
                        sentBytes += packet.length;
                        filled = 0;
                    }
                }
            } catch (Exception ignored) {
                // Only the current session reports the failure; a thread already ended by endMic
                // stays quiet.
                ui.post(() -> {
                    if (sessionId == micGeneration) {
                        endMic(true);
                        state("远程录音已停止，请检查麦克风权限、网络或其他录音应用");
                    }
                });
            } finally {
                // The AudioRecord is stopped and released on this thread on every exit; stop may
                // throw if recording never started.
                if (audio != null) {
                    try {
                        audio.stop();
                    } catch (Exception ignored) {
                    }
                    audio.release();
                }
                recorder = null;
                // Releases the lease only if this thread acquired it.
                if (held) MicrophoneLease.release(lease);
                // Cleanup runs on the main thread, where endMic runs. This is the deferred
                // finishMic for a session ended while the thread was alive.
                ui.post(() -> {
                    captureThread = null;
                    finishMic();
                });
            }
        }, "RalnoLorRemoteMic");
        captureThread.start();
    }

    private void endMic(boolean notifyComputer) {
        // Captured before the flags are cleared; it decides whether the computer must be told to
        // stop.
        boolean wasRequested = requestedMic || microphoneBusy;
        requestedMic = false;
        recording = false;
        microphone = false;
        // Bumping the counter makes any running capture thread stale, so it exits its loop.
        micGeneration++;
        ui.removeCallbacks(micTimeout);
        AudioRecord audio = recorder;
        if (audio != null) {
            try {
                // Stopping from the main thread unblocks the capture thread's read; release is
                // left to that thread.
                audio.stop();
            } catch (Exception ignored) {
            }
        }
        // mic_stop is sent only when connected and a session existed, not for an idle toggle.
        if (notifyComputer && connected && wasRequested) send("mic_stop");
        // 快速切换时，上一段采集线程可能还持有 AudioRecord；等它退出后再
        // 释放唤醒词并允许下一段录音进入。
        if (captureThread == null || !captureThread.isAlive()) {
            // No live thread, so finish now; otherwise the thread's finally posts finishMic.
            captureThread = null;
            finishMic();
        }
    }

    private void finishMic() {
        // May run twice for one session, from endMic and from the thread's finally. resumeWake is
        // cleared on the first run, so the wake-word restart happens at most once.
        microphoneBusy = false;
        microphone = false;
        if (lock != null && lock.isHeld()) lock.release();
        if (resumeWake) {
            resumeWake = false;
            // 恢复前再次读取设置，已不是后台模式时不重启唤醒词。
            if (VoiceMode.background(this)) {
                try {
                    Intent wake = new Intent(this, VoiceService.class);
                    // From API 26 a background app must start the service with
                    // startForegroundService.
                    if (Build.VERSION.SDK_INT >= 26) startForegroundService(wake);
                    else startService(wake);
                } catch (Exception ignored) {
                    // 系统阻止启动时忽略，不影响当前远程控制会话。
                }
            }
        }
    }

    private final Runnable ping = new Runnable() {
        @Override public void run() {
            // Reschedules itself every 10 s until disposal; onDestroy also removes it.
            if (disposed) return;
            send("ping");
            ui.postDelayed(this, 10_000L);
        }
    };

    private void send(String type) {
        try {
            // Does nothing when there is no socket. micRequest is empty before the first mic
            // start.
            if (socket != null) {
                socket.send(new JSONObject().put("type", type).put("request_id", micRequest)
                        .toString());
            }
        } catch (Exception ignored) {
            // 只影响状态刷新；致命连接错误由 WebSocketListener 处理。
        }
    }

    private void state(String text) {
        // status is updated even after disposal, but the notification is refreshed only while the
        // service is alive.
        status = text;
        if (!disposed) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(ID, notification());
        }
    }

    private Notification notification() {
        // Distinct request codes keep the open and disconnect PendingIntents from replacing each
        // other.
        PendingIntent open = PendingIntent.getActivity(this, 71,
                new Intent(this, RemoteActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent disconnect = PendingIntent.getService(this, 72,
                new Intent(this, RemoteService.class).setAction("disconnect"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // The icon is looked up by resource name at runtime.
        return builder.setSmallIcon(getResources().getIdentifier(
                        "notification_logo", "drawable", getPackageName()))
                .setContentTitle(microphone ? "语麦 · 远程麦克风开启" : "语麦 · 电脑遥控")
                .setContentText(status).setContentIntent(open).setOnlyAlertOnce(true)
                .setOngoing(true).addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        "断开", disconnect).build();
    }

    private void disconnectSocket() {
        if (socket != null) {
            // cancel drops the socket at once without a close handshake; the client's calls,
            // pooled connections and dispatcher threads are then shut down.
            socket.cancel();
            socket = null;
        }
        if (http != null) {
            http.dispatcher().cancelAll();
            http.connectionPool().evictAll();
            http.dispatcher().executorService().shutdown();
            http = null;
        }
    }

    @Override public void onDestroy() {
        // disposed and generation change first, so callbacks posted during teardown are ignored.
        disposed = true;
        generation++;
        // Runs while connected is still true, so mic_stop can still reach the computer before the
        // socket is dropped.
        endMic(true);
        disconnectSocket();
        connected = false;
        active = false;
        computer = "";
        ui.removeCallbacks(ping);
        work.shutdownNow();
        // Cleared only if no newer instance has replaced this one.
        if (liveService == this) liveService = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // The service is only started with intents and never bound.
        return null;
    }
}
