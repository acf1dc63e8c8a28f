/*
 * Runs a foreground Android service that keeps one encrypted Wi-Fi remote session with a computer,
 * then relays pointer packets, action requests and microphone audio over it. connect() hands a
 * blocking job to a single-thread executor, which walks the WifiFailure stages (address, TCP, TLS,
 * then either token auth or pairing, then hello). It then starts a writer thread that drains the
 * session's WifiSendQueue while the job reads JSON frames and posts them to the main thread.
 * Static volatile fields publish the state to other classes, and the token counter makes
 * main-thread callbacks from an older connection discard themselves. Microphone capture runs on
 * its own thread, guarded by micGeneration, and on finishing releases the wake lock and can
 * restart the wake-word service.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Wi-Fi 遥控会话：TCP 8944 上的 TLS，电脑证书固定为搜索得到的 fingerprint（WifiProtocol.sha(叶证书 DER)）。
 * 每条消息一帧（WifiProtocol.write/read），帧首字节为类型：1 JSON（WifiProtocol.json/message），
 * 2 指针（其后原样是 PointerProtocol 的一个包），3 麦克风音频（16 kHz 单声道 16 位 PCM，每帧 640 字节）。
 * D、N、F、T 都是 64 位小写十六进制。
 * 新配对
 *   PAIR_REQUEST 手机 {"type":"pair","version":1,"device":D,"nonce":N,"name":手机名}（D、N 每次配对随机）
 *   PAIR_REPLY   电脑 {"type":"pair","version":1,"fingerprint":F,"name":电脑名}，F 须等于固定的指纹；
 *                两端都显示 WifiProtocol.code(D, F, N)，由电脑端的人核对后确认或拒绝
 *   CONFIRM      电脑 {"type":"paired","code":六位数字,"token":T}，code 须与手机算出的一致；
 *                拒绝时 {"type":"error","error":原因}
 *   SAVE         手机把 host、name、pin=F、token=T 存入 wifi_remote
 * 已配对
 *   AUTH         手机 {"type":"auth","version":1,"token":T}；电脑 {"type":"auth","ok":true} 或 {"type":"error","error":原因}
 * 之后
 *   HELLO        手机 {"type":"hello","version":1}；电脑 {"type":"hello","version":1,"computer":名称,
 *                "touchpad":bool,"drag":bool,"actions":[{"id":…,"label":…}]}（最多 40 项）
 *   CONNECTED    同 RemoteService：手机 {"type":"action","action":id,"request_id":…} 得
 *                {"type":"action","action":id,"request_id":…}；手机 {"type":"mic_start"|"mic_stop"|"ping",
 *                "request_id":…} 得 {"type":"mic","request_id":…,"active":bool,"error":…} 与
 *                {"type":"pong","frames":已收采样数（音频字节数÷2）}；电脑出错时 {"type":"error","error":原因}
 */
public final class WifiRemoteService extends Service {
    /**
     * These static flags publish the session state to other classes; most writes happen on the
     * main thread, and volatile lets other threads read the latest value.
     */
    static volatile boolean active;
    static volatile boolean connected;
    static volatile boolean microphone;
    static volatile boolean microphoneBusy;
    static volatile boolean touchpad;
    static volatile boolean drag;
    /**
     * Last text given to state(); it is also the notification's content text.
     */
    static volatile String status = "尚未连接电脑";
    static volatile String computer = "";
    static volatile String host = "";
    /**
     * Expected certificate fingerprint; the TLS leaf and the computer's pair reply must both match
     * it.
     */
    static volatile String pin = "";
    /** 配对时两端显示的六位数字，配对结束后清空。 */
    static volatile String code = "";
    /**
     * Furthest step reached by the current connection; background code changes it only through
     * posts to the main thread.
     */
    static volatile WifiFailure.Stage stage = WifiFailure.Stage.ADDRESS;
    /**
     * Replaced as a whole from the hello reply; action() accepts only ids listed here.
     */
    static volatile JSONArray actions = new JSONArray();
    /** Raised by every connect and disconnect; touchpad gestures are bound to one value. */
    static volatile long generation;

    /** 是否仍有远程麦克风请求、录音或采集线程在进行。 */
    static boolean remoteInputPending() {
        // Reads liveService once into a local, so a concurrent onDestroy that clears the field
        // cannot cause a null dereference between the checks.
        WifiRemoteService service = liveService;
        return service != null && !service.disposed
                && (service.requestedMic || service.recording || microphoneBusy
                || microphone || service.captureThread != null && service.captureThread.isAlive());
    }

    /** 停止远程麦克风，并返回停止前是否需要恢复唤醒词。 */
    static boolean stopMicrophoneForReport() {
        WifiRemoteService service = liveService;
        if (service == null) return false;
        // resumeWake is read now but cleared inside the post, so the caller learns whether wake
        // word was active, and finishMic will not restart VoiceService on its own.
        boolean wasWakeActive = service.resumeWake;
        service.ui.post(() -> {
            // The service may be destroyed or replaced before the post runs, so it is checked
            // again here.
            if (liveService == service && !service.disposed) {
                service.resumeWake = false;
                service.endMic(true);
            }
        });
        return wasWakeActive;
    }

    /** Queues one PointerProtocol packet for the current connection; false when it cannot go. */
    static boolean pointer(byte[] packet) {
        // Returns false when there is no service, no completed connection, an invalid packet, or a
        // queue that refuses it; accepted packets travel as frame type 2.
        WifiRemoteService service = liveService;
        return service != null && connected && PointerProtocol.valid(packet)
                && service.queue.offer(WifiProtocol.packet(2, packet));
    }

    /**
     * Notification id shared by startForeground and state(), so each update replaces the same
     * notification.
     */
    private static final int ID = 73;
    private static final String CHANNEL = "remote";
    /**
     * Sample rate of the microphone stream, matching the 16 kHz PCM described above.
     */
    private static final int MIC_RATE = 16_000;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance.
     */
    private static volatile WifiRemoteService liveService;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread runs connect jobs, so a new job waits until the previous one exits; closeSession
     * closes the old socket first so the old blocking read fails and frees the thread.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * A new queue is made per connection; closing the old one ends its writer thread.
     */
    private volatile WifiSendQueue queue = new WifiSendQueue(System::currentTimeMillis);
    private volatile Socket socket;
    /**
     * Incremented by every connect and by onDestroy; background callbacks capture the value and do
     * nothing once it has moved on.
     */
    private int token;
    private boolean disposed;

    /**
     * Volatile so endMic on the main thread can stop the capture thread's AudioRecord and unblock
     * its read.
     */
    private volatile AudioRecord recorder;
    private Thread captureThread;
    private volatile boolean recording;
    /**
     * Incremented by capture() and endMic(); the capture thread and its posts compare their own
     * sessionId and act only while it still matches.
     */
    private int micGeneration;
    private boolean requestedMic;
    /**
     * Whether background wake-word listening was running before the microphone started; finishMic
     * restarts VoiceService when it is set.
     */
    private boolean resumeWake;
    /**
     * Id sent with mic_start, mic_stop and ping; message() ignores mic replies that carry a
     * different id.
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
        // Enters the foreground right after the channel is created, before any connection work
        // starts.
        startForeground(ID, notification());
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalnoLor:WifiRemote");
        // Not reference counted, so several acquire calls from successive captures are undone by
        // one release in finishMic.
        lock.setReferenceCounted(false);
        // Starts the 10 s keep-alive cycle, which runs for the service's lifetime.
        ui.postDelayed(ping, 10_000L);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // A null intent stops the service instead of resuming a session.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if ("connect".equals(action)) {
            connect(intent.getStringExtra("host"), intent.getStringExtra("name"),
                    intent.getStringExtra("pin"));
        } else if ("disconnect".equals(action)) {
            state("已断开电脑");
            stopSelf();
        } else if ("mic".equals(action)) {
            // The mic action toggles: a pending or active microphone is stopped, otherwise a new
            // one is requested.
            if (requestedMic || microphone) endMic(true);
            else startMic();
        } else if ("action".equals(action)) {
            action(intent.getStringExtra("id"));
        }
        return START_NOT_STICKY;
    }

    private void connect(String address, String name, String fingerprint) {
        // The new token makes callbacks from any earlier connect job ignore themselves.
        int current = ++token;
        // Stops the previous connection's microphone before its queue and socket are closed.
        endMic(true);
        closeSession();
        // The local session keeps the writer thread on its own connection's queue even after the
        // field is replaced by a later connect.
        WifiSendQueue session = queue = new WifiSendQueue(System::currentTimeMillis);
        // Ends touchpad gestures bound to the previous generation.
        generation++;
        connected = false;
        touchpad = drag = false;
        actions = new JSONArray();
        code = "";
        computer = name == null ? "电脑" : name;
        host = address == null ? "" : address;
        pin = fingerprint == null ? "" : fingerprint;
        state("正在连接 " + computer + "…");
        work.execute(() -> {
            // Records the last stage entered, so the catch block reports where the attempt failed.
            WifiFailure.Stage at = WifiFailure.Stage.ADDRESS;
            Socket plain = null;
            try {
                String target = WifiProtocol.address(host);
                if (!WifiProtocol.fingerprint(pin)) throw new IllegalArgumentException("电脑身份无效，请重新搜索");
                at = WifiFailure.Stage.CONNECT;
                stage(current, at);
                plain = new Socket();
                // Published so closeSession on the main thread can abort a blocking connect.
                socket = plain;
                // The TCP connect waits at most 6 seconds.
                plain.connect(new InetSocketAddress(target, WifiProtocol.PORT), 6_000);
                at = WifiFailure.Stage.TLS;
                stage(current, at);
                // RemoteTls's client trusts only a leaf whose SHA-256 equals the discovered fingerprint.
                SSLSocket tls = (SSLSocket) RemoteTls.client(pin).sslSocketFactory()
                        .createSocket(plain, target, WifiProtocol.PORT, true);
                // The layered socket is created with autoClose true, so closing it also closes the
                // plain socket underneath.
                socket = tls;
                // 10 s read timeout for the handshake and the protocol replies that follow.
                tls.setSoTimeout(10_000);
                tls.startHandshake();
                InputStream in = tls.getInputStream();
                OutputStream out = tls.getOutputStream();
                WifiSavedComputer saved = WifiDiscovery.saved(this);
                // The stored token is used only when both the host and the fingerprint match the
                // saved computer; anything else starts a fresh pairing.
                if (saved != null && saved.host.equals(target) && saved.pin.equals(pin)) {
                    at = WifiFailure.Stage.AUTH;
                    stage(current, at);
                    // Sends the stored token; when none is stored an empty string goes instead and
                    // the computer is expected to refuse it.
                    WifiProtocol.write(out, WifiProtocol.json(new JSONObject().put("type", "auth")
                            .put("version", 1).put("token", getSharedPreferences("wifi_remote", MODE_PRIVATE)
                                    .getString("token", ""))));
                    JSONObject reply = reply(in);
                    if (!"auth".equals(reply.optString("type")) || !reply.optBoolean("ok"))
                        throw new IllegalArgumentException("电脑未接受已保存的配对，请在连接详情中清除后重新配对");
                } else {
                    at = WifiFailure.Stage.PAIR_REQUEST;
                    stage(current, at);
                    String device = WifiProtocol.random(), nonce = WifiProtocol.random();
                    WifiProtocol.write(out, WifiProtocol.json(new JSONObject().put("type", "pair")
                            .put("version", 1).put("device", device).put("nonce", nonce)
                            .put("name", Build.MODEL == null ? "手机" : Build.MODEL)));
                    at = WifiFailure.Stage.PAIR_REPLY;
                    stage(current, at);
                    JSONObject reply = reply(in);
                    // The computer must report exactly the fingerprint found by the search, or
                    // pairing stops before any code is shown.
                    if (!"pair".equals(reply.optString("type")) || !pin.equals(reply.optString("fingerprint")))
                        throw new IllegalArgumentException("电脑配对信息与搜索到的身份不一致，已停止配对");
                    // Computed locally from D, F and N, then compared with the code that the
                    // computer returns after the person confirms.
                    String digits = WifiProtocol.code(device, pin, nonce);
                    // Stage and code are set together in one post, so the screen never shows the
                    // confirm stage without its digits.
                    at = WifiFailure.Stage.CONFIRM;
                    ui.post(() -> {
                        if (disposed || current != token) return;
                        code = digits;
                        stage = WifiFailure.Stage.CONFIRM;
                        state("请核对电脑上显示的 " + digits + "，一致后在电脑上确认");
                    });
                    // Allows up to 90 s for the person at the computer to compare the digits and
                    // confirm.
                    tls.setSoTimeout(90_000);
                    reply = reply(in);
                    String secret = reply.optString("token");
                    // The token must have the same 64-digit hex form as a fingerprint before it is
                    // stored.
                    if (!"paired".equals(reply.optString("type")) || !WifiProtocol.fingerprint(secret))
                        throw new IllegalArgumentException("电脑没有确认配对");
                    if (!digits.equals(reply.optString("code")))
                        throw new IllegalArgumentException("两端配对数字不一致，已取消配对；请重新搜索后再核对");
                    at = WifiFailure.Stage.SAVE;
                    stage(current, at);
                    // commit() writes synchronously; a failed write throws and is reported as the
                    // SAVE stage.
                    if (!getSharedPreferences("wifi_remote", MODE_PRIVATE).edit().putString("host", target)
                            .putString("name", computer).putString("pin", pin)
                            .putString("token", secret).commit())
                        throw new IllegalStateException();
                }
                at = WifiFailure.Stage.HELLO;
                stage(current, at);
                tls.setSoTimeout(10_000);
                WifiProtocol.write(out, WifiProtocol.json(new JSONObject().put("type", "hello").put("version", 1)));
                JSONObject hello = reply(in);
                JSONArray list = hello.optJSONArray("actions");
                // Requires protocol version 1 and an action list of at most 40 entries; a missing
                // list also counts as incompatible.
                if (!"hello".equals(hello.optString("type")) || hello.optInt("version") != 1
                        || list == null || list.length() > 40)
                    throw new IllegalArgumentException("电脑版语麦的遥控协议不兼容，请更新电脑版");
                at = WifiFailure.Stage.CONNECTED;
                // Pong replies arrive about every 10 s, so 30 s of silence means the link is gone.
                tls.setSoTimeout(30_000);
                // Connection details are published only on the main thread and only if this
                // connect is still current.
                ui.post(() -> {
                    if (disposed || current != token) return;
                    actions = list;
                    computer = hello.optString("computer", computer);
                    touchpad = hello.optBoolean("touchpad");
                    drag = hello.optBoolean("drag");
                    code = "";
                    stage = WifiFailure.Stage.CONNECTED;
                    connected = true;
                    state("已加密连接 · " + computer);
                });
                // take() returns null once the queue is closed, which ends the loop; a write
                // failure closes the TLS socket so the reader below also fails and the catch block
                // runs.
                Thread writer = new Thread(() -> {
                    try {
                        for (byte[] frame; (frame = session.take()) != null; ) WifiProtocol.write(out, frame);
                    } catch (Exception ignored) {
                        close(tls);
                    }
                }, "RalnoLorWifiSend");
                writer.start();
                // The loop only ends by an exception: read timeout, closed socket or a malformed
                // frame.
                while (true) {
                    byte[] frame = WifiProtocol.read(in);
                    // Only JSON frames (type 1) are handled; frames of other types are skipped.
                    if (frame[0] != 1) continue;
                    JSONObject message = WifiProtocol.message(frame);
                    ui.post(() -> {
                        if (!disposed && current == token) message(message);
                    });
                }
            } catch (Exception error) {
                WifiFailure.Stage failed = at;
                // Closing the plain socket also shuts the TCP connection under TLS.
                close(plain);
                ui.post(() -> {
                    if (disposed || current != token) return;
                    code = "";
                    // After a working session a generic disconnect message is shown and the stage
                    // stays CONNECTED; earlier failures record the failed stage and a WifiFailure
                    // description.
                    if (failed == WifiFailure.Stage.CONNECTED) {
                        state("电脑已断开连接，请重新搜索连接");
                    } else {
                        stage = failed;
                        state(WifiFailure.describe(failed, error));
                    }
                    // Any failure of the current connection stops the whole service.
                    stopSelf();
                });
            }
        });
    }

    private void stage(int current, WifiFailure.Stage value) {
        ui.post(() -> {
            if (!disposed && current == token) stage = value;
        });
    }

    private static JSONObject reply(InputStream in) throws Exception {
        // An error reply becomes an exception carrying the computer's reason, which the catch
        // block in connect hands to WifiFailure.describe.
        JSONObject reply = WifiProtocol.message(WifiProtocol.read(in));
        if ("error".equals(reply.optString("type")))
            throw new IllegalArgumentException(reply.optString("error", "电脑拒绝了请求"));
        return reply;
    }

    private void message(JSONObject object) {
        String type = object.optString("type");
        if ("mic".equals(type)) {
            if (!micRequest.equals(object.optString("request_id"))) return;
            ui.removeCallbacks(micTimeout);
            // An active reply starts one capture while the user still wants the microphone; if the
            // user cancelled in the meantime, the computer is told to stop.
            if (object.optBoolean("active")) {
                if (requestedMic) {
                    if (captureThread == null) capture();
                } else {
                    send("mic_stop");
                }
            } else {
                // The computer has already closed its microphone, so it is not notified again.
                endMic(false);
                state(object.optString("error", "远程麦克风已关闭"));
            }
        } else if ("action".equals(type)) {
            state("电脑已执行 · " + caption(object.optString("action")));
        } else if ("error".equals(type)) {
            // A computer error while a microphone request is pending also ends that request.
            if (requestedMic) endMic(true);
            state(object.optString("error", "电脑没有完成操作"));
        }
    }

    private String caption(String id) {
        for (int i = 0; i < actions.length(); i++) {
            JSONObject item = actions.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item.optString("label");
        }
        // Falls back to the raw id when the action has no label in the hello list.
        return id;
    }

    private void action(String id) {
        if (!connected) {
            state("请先连接电脑");
            return;
        }
        try {
            // With no actions the loop never runs and the send is refused; a null id throws inside
            // the try and ends in the same message.
            boolean allowed = false;
            for (int i = 0; i < actions.length(); i++) {
                if (id.equals(actions.getJSONObject(i).optString("id"))) allowed = true;
            }
            if (!allowed || !queue.offer(WifiProtocol.json(new JSONObject().put("type", "action")
                    .put("action", id).put("request_id", UUID.randomUUID().toString())))) throw new IllegalArgumentException();
            state("已发送按键，等待电脑回执");
        } catch (Exception error) {
            state("按键尚未发送，请检查连接或电脑提供的动作");
        }
    }

    private void startMic() {
        if (!connected) {
            state("请先连接电脑");
            return;
        }
        // microphoneBusy stays set until finishMic, so a second start cannot overlap a capture
        // that is still shutting down.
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
        microphoneBusy = true;
        micRequest = UUID.randomUUID().toString();
        // Checked before VoiceService is stopped; otherwise the wake-word state would already be
        // gone.
        resumeWake = VoiceService.active && VoiceMode.background(this);
        stopService(new Intent(this, VoiceService.class));
        state("等待电脑开启虚拟麦克风…");
        send("mic_start");
        // If the computer has not confirmed within 12 s, micTimeout cancels the request.
        ui.postDelayed(micTimeout, 12_000L);
    }

    private final Runnable micTimeout = () -> {
        endMic(true);
        state("电脑未确认麦克风开启，请重试");
    };

    private void capture() {
        // Each capture gets a fresh session id; a later endMic increments micGeneration and makes
        // this thread stop.
        final int sessionId = ++micGeneration;
        recording = true;
        // A partial wake lock keeps the CPU running while audio is streamed.
        if (!lock.isHeld()) lock.acquire();
        captureThread = new Thread(() -> {
            Object lease = new Object();
            boolean held = false;
            AudioRecord audio = null;
            try {
                // 麦克风可能仍被唤醒词占用；最多等待 5 秒取得共享租约。
                long leaseDeadline = System.currentTimeMillis() + 5_000L;
                // Tries every 40 ms until the lease is taken, 5 s pass, or the capture is
                // cancelled.
                while (recording && sessionId == micGeneration && !held) {
                    held = MicrophoneLease.acquire(lease);
                    if (held || System.currentTimeMillis() >= leaseDeadline) break;
                    Thread.sleep(40L);
                }
                // A capture cancelled while waiting exits quietly; the finally block still cleans
                // up.
                if (!recording || sessionId != micGeneration) return;
                if (!held) throw new IllegalStateException();

                int minimum = AudioRecord.getMinBufferSize(MIC_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minimum <= 0) throw new IllegalStateException();
                audio = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                        MIC_RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minimum, 5_120));
                recorder = audio;
                if (audio.getState() != AudioRecord.STATE_INITIALIZED) {
                    throw new IllegalStateException();
                }
                audio.startRecording();
                if (audio.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    throw new IllegalStateException();
                }
                ui.post(() -> {
                    if (requestedMic && sessionId == micGeneration) {
                        microphone = true;
                        state("远程麦克风传输中 · 点按钮关闭");
                    }
                });
                // 640 bytes is one 20 ms frame at 16 kHz. Only whole frames are sent.
                byte[] packet = new byte[640];
                int filled = 0;
                while (recording && sessionId == micGeneration) {
                    // Short reads are added up until the 640-byte frame is full.
                    int read = audio.read(packet, filled, packet.length - filled);
                    if (read <= 0) throw new IllegalStateException();
                    filled += read;
                    if (filled == packet.length) {
                        if (!recording || sessionId != micGeneration) break;
                        // A full send queue ends the session instead of growing latency.
                        if (!queue.offer(WifiProtocol.packet(3, packet))) throw new IllegalStateException();
                        filled = 0;
                    }
                }
            } catch (Exception ignored) {
                // A failure reports only if this session is still current; a stop from endMic
                // makes read fail too, but the changed micGeneration silences the message.
                ui.post(() -> {
                    if (sessionId == micGeneration) {
                        endMic(true);
                        state("远程录音已停止，请检查麦克风权限、网络或其他录音应用");
                    }
                });
            } finally {
                // stop() may fail if endMic already stopped the recorder, so that failure is
                // ignored and release() still runs.
                if (audio != null) {
                    try {
                        audio.stop();
                    } catch (Exception ignored) {
                    }
                    audio.release();
                }
                recorder = null;
                if (held) MicrophoneLease.release(lease);
                // When endMic saw this thread alive it skipped finishMic, so the thread completes
                // the cleanup here.
                ui.post(() -> {
                    captureThread = null;
                    finishMic();
                });
            }
        }, "RalnoLorWifiMic");
        captureThread.start();
    }

    private void endMic(boolean notifyComputer) {
        // Captured before the flags are cleared, so the computer is told to stop only if a request
        // was in progress.
        boolean wasRequested = requestedMic || microphoneBusy;
        requestedMic = false;
        recording = false;
        microphone = false;
        micGeneration++;
        ui.removeCallbacks(micTimeout);
        // Stopping the recorder unblocks the capture thread's read so it can leave its loop.
        AudioRecord audio = recorder;
        if (audio != null) {
            try {
                audio.stop();
            } catch (Exception ignored) {
            }
        }
        if (notifyComputer && connected && wasRequested) send("mic_stop");
        // 上一段采集线程可能还持有 AudioRecord；等它退出后再释放唤醒词。
        if (captureThread == null || !captureThread.isAlive()) {
            captureThread = null;
            finishMic();
        }
    }

    private void finishMic() {
        microphoneBusy = false;
        microphone = false;
        // The wake lock is released only after capture and lease have ended.
        if (lock != null && lock.isHeld()) lock.release();
        if (resumeWake) {
            resumeWake = false;
            // VoiceService is restarted only if background mode still applies now.
            if (VoiceMode.background(this)) {
                try {
                    Intent wake = new Intent(this, VoiceService.class);
                    if (Build.VERSION.SDK_INT >= 26) startForegroundService(wake);
                    else startService(wake);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private final Runnable ping = new Runnable() {
        @Override public void run() {
            if (disposed) return;
            // The computer replies with pong, so a live link does not hit the 30 s read timeout.
            if (connected) send("ping");
            ui.postDelayed(this, 10_000L);
        }
    };

    private void send(String type) {
        try {
            // Every message carries the current micRequest, pings included; the result of offer is
            // ignored.
            queue.offer(WifiProtocol.json(new JSONObject().put("type", type).put("request_id", micRequest)));
        } catch (Exception ignored) {
        }
    }

    private void state(String text) {
        // status is updated even after dispose, but the notification is reposted only while the
        // service is alive.
        status = text;
        if (!disposed) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(ID, notification());
        }
    }

    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, 74,
                new Intent(this, MainActivity.class).putExtra(PhoneNavigation.PAGE, PhoneNavigation.REMOTE)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The notification's disconnect button sends the disconnect action back to this service.
        PendingIntent disconnect = PendingIntent.getService(this, 75,
                new Intent(this, WifiRemoteService.class).setAction("disconnect"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // The small icon is found by resource name at runtime.
        return builder.setSmallIcon(getResources().getIdentifier(
                        "notification_logo", "drawable", getPackageName()))
                .setContentTitle(microphone ? "语麦 · 远程麦克风开启" : "语麦 · Wi-Fi 遥控")
                .setContentText(status).setContentIntent(open).setOnlyAlertOnce(true)
                .setOngoing(true).addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        "断开", disconnect).build();
    }

    private static void close(Socket value) {
        try {
            if (value != null) value.close();
        } catch (Exception ignored) {
        }
    }

    private void closeSession() {
        // The queue is closed first so the writer stops taking frames, then the socket is closed
        // to abort blocking reads.
        queue.close();
        close(socket);
        socket = null;
    }

    @Override public void onDestroy() {
        disposed = true;
        // Incrementing token first makes callbacks still queued from the connect job do nothing.
        token++;
        generation++;
        // endMic runs before connected is cleared, so it can still queue mic_stop.
        endMic(true);
        connected = false;
        closeSession();
        active = false;
        touchpad = drag = false;
        code = "";
        ui.removeCallbacks(ping);
        // Interrupts the connect thread, whose socket has already been closed above.
        work.shutdownNow();
        if (liveService == this) liveService = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }
}
