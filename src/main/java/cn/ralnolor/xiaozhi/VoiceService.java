package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * Background wake word and hands-free turns: WakeEngine listens for 小麦小麦, a wake connects a
 * VoiceSession with the bound device, and each turn starts by itself until silence or an end.
 */
public final class VoiceService extends Service
        implements WakeEngine.Listener, VoiceSession.Listener, PhoneTools.Actions {
    private static final int ID = 44, ACTION_ID = 46;
    static volatile boolean active;
    static volatile String currentStatus = "";
    /** speaker + "  " + text of the latest transcript line, polled by MainActivity. */
    static volatile String lastReply = "";
    private static volatile VoiceService running;
    private static Intent pendingAction;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS).pingInterval(20, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Runnable retry = () -> listen(null);
    private WakeEngine wake;
    private FloatingIsland island;
    private PhoneMusic music;
    private PhoneTools tools;
    private VoiceSession session;
    /** Raised by every wake and every return to listening, so a stale connect result is dropped. */
    private int generation;
    private boolean started, automatic, musicRequested, destroyed;

    @Override public void onCreate() {
        super.onCreate();
        running = this; active = true;
        if (Build.VERSION.SDK_INT >= 26) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .createNotificationChannel(new NotificationChannel("voice", "语麦后台语音", NotificationManager.IMPORTANCE_LOW));
        wake = new WakeEngine(this);
        music = new PhoneMusic(this, t -> reply("音乐", t));
        // A Service context: PhoneTools starts intents itself, or hands them to prepare().
        tools = new PhoneTools(this, this, music);
        island = new FloatingIsland(this, () -> startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)), this::stopSelf);
    }

    @Override public int onStartCommand(Intent intent, int flags, int id) {
        // Every start was made with startForegroundService, so the foreground notice comes first,
        // also for a start that is refused or stops.
        startForeground(ID, notification());
        String action = intent == null ? null : intent.getAction();
        if ("stop".equals(action)) { stopSelf(); return START_NOT_STICKY; }
        String refusal = refusal("ensure".equals(action));
        if (refusal != null) { started = false; status(refusal); stopSelf(); return START_NOT_STICKY; }
        island.show();
        // Starts are idempotent: a running service keeps its wake engine or session.
        if (!started) { started = true; listen(null); }
        return START_STICKY;
    }

    /** "ensure" comes after a dictation, report or remote microphone let go, so it skips those. */
    private String refusal(boolean ensure) {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            return "未允许麦克风，后台唤醒未开启";
        if (!XiaozhiService.hasBoundIdentity(getSharedPreferences("xiaozhi", MODE_PRIVATE)))
            return "设备尚未绑定，请先连接小麦语音完成绑定";
        if (!VoiceMode.background(this)) return "已切换按键对话，后台唤醒未开启";
        if (ensure) return null;
        if (RemoteService.microphoneBusy || BleRemoteService.microphoneBusy || WifiRemoteService.microphoneBusy)
            return "远程麦克风使用中 · 手机唤醒暂时暂停";
        if (ReportPlaybackService.active()) return "正在听汇报，结束后再开启后台唤醒";
        return null;
    }

    /** Closes the session and listens for the wake word once its microphone is free again. */
    private void listen(VoiceSession old) {
        if (destroyed) return;
        if (old == null) {
            old = session; session = null; generation++;
            if (old != null) old.close();
        }
        VoiceSession closing = old;
        if (closing != null && closing.microphoneBusy()) { ui.postDelayed(() -> listen(closing), 100); return; }
        ui.removeCallbacks(retry);
        status("正在准备唤醒…");
        wake.listen(this);
    }

    @Override public void ready() { status("等待唤醒"); }

    @Override public void wake() {
        // The tone tells the user to speak now.
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
            tone.startTone(ToneGenerator.TONE_PROP_ACK, 200); ui.postDelayed(tone::release, 400);
        } catch (RuntimeException ignored) {}
        status("正在连接语麦…");
        int current = ++generation;
        worker.execute(() -> {
            try {
                Request request = new XiaozhiService(getSharedPreferences("xiaozhi", MODE_PRIVATE), true)
                        .discoverBoundSocket(http);
                ui.post(() -> {
                    if (current != generation || destroyed) return;
                    automatic = false;
                    session = new VoiceSession(this, tools);
                    session.connect(http, request);
                });
            } catch (Exception error) {
                String message = error.getMessage() == null ? "连接失败，请检查网络" : error.getMessage();
                ui.post(() -> { if (current == generation && !destroyed) ended("未能连接语麦：" + message); });
            }
        });
    }

    /** The model asset may be missing or the microphone busy: the status says so and it retries. */
    @Override public void error() {
        status("唤醒未能启动，5秒后重试");
        ui.removeCallbacks(retry); ui.postDelayed(retry, 5_000);
    }

    @Override public void state(String value, String button, boolean listening) {
        status(value);
        if ("正在录音".equals(value)) music.pause();
        if ("语麦正在回复".equals(value)) music.silenceForSpeech();
        // The first "已连接" comes with hello and starts the first turn; after a reply it is
        // followed by turnFinished, which goes on.
        if ("已连接".equals(value) && !automatic) { automatic = true; next(); }
    }

    /** Posted so the session finishes its own callback before the next turn toggles recording. */
    private void next() {
        VoiceSession current = session;
        ui.post(() -> { if (current != null && current == session) current.startAutomatic(); });
    }

    @Override public void transcript(String speaker, String text) { reply(speaker, text); }

    @Override public void silence() { listen(null); }

    @Override public void turnFinished() {
        // Music that starts now would be paused by the next recording, so the wake word takes
        // over instead.
        boolean playing = music.hasPending() || musicRequested; musicRequested = false;
        music.startPending();
        if (playing) listen(null); else next();
    }

    @Override public void ended(String reason) { reply("手机", reason); listen(null); }

    @Override public void prepare(String action, Intent intent) {
        synchronized (VoiceService.class) { pendingAction = intent; }
        PendingIntent open = PendingIntent.getActivity(this, ACTION_ID,
                new Intent(this, MainActivity.class).setAction("execute-phone"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ACTION_ID, builder()
                .setContentTitle("语麦 · 点此" + action).setContentText("后台不能直接打开页面，点此继续")
                .setContentIntent(open).setAutoCancel(true).build());
    }

    @Override public void report(String line) { reply("手机", line); }

    @Override public void musicRequested() { musicRequested = true; }

    static synchronized Intent takePendingAction() {
        Intent action = pendingAction; pendingAction = null; return action;
    }

    static PhoneMusic localMusic() {
        VoiceService service = running;
        return service == null ? null : service.music;
    }

    static boolean photograph(String prompt, McpHandler.Done done) throws Exception {
        VoiceService service = running;
        return service != null && service.tools.async("self.camera.take_photo",
                new JSONObject().put("question", prompt), done);
    }

    private void reply(String speaker, String text) {
        if (text == null || text.trim().isEmpty()) return;
        lastReply = speaker + "  " + text; island.subtitle(speaker, text);
    }

    private void status(String text) {
        currentStatus = text; island.state(text);
        if (!destroyed) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(ID, notification());
    }

    private Notification.Builder builder() {
        return (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, "voice") : new Notification.Builder(this))
                .setSmallIcon(getResources().getIdentifier("notification_logo", "drawable", getPackageName()));
    }

    private Notification notification() {
        PendingIntent open = PendingIntent.getActivity(this, ID, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 47,
                new Intent(this, VoiceService.class).setAction("stop"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder().setContentTitle("语麦 · 小麦小麦后台唤醒").setContentText(currentStatus)
                .setContentIntent(open).setOngoing(true).setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "关闭", stop).build();
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration); island.configurationChanged();
    }

    @Override public void onDestroy() {
        destroyed = true; active = false; running = null; generation++;
        // A refused start keeps its reason as the last status.
        if (started) currentStatus = "后台唤醒已关闭";
        ui.removeCallbacksAndMessages(null);
        wake.close();
        if (session != null) { session.close(); session = null; }
        island.destroy(); music.stop(); tools.close();
        worker.shutdownNow(); http.dispatcher().cancelAll();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
