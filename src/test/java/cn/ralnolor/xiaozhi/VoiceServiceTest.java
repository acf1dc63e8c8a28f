/*
 * Robolectric tests of VoiceService, the background wake service, with a bound device written to
 * preferences before each test. One test runs a full wake cycle against a local voice cloud, from
 * MainActivity's mode dialog through automatic turns back to listening and stop. The others start
 * the service as the app does and check refusal statuses, the retry, repeated starts, the stop
 * action, and the notifications for a prepared action and after boot. Each service is built from
 * the intent the shadow application recorded, and foreground asserts that it posted a foreground
 * notification. RemoteService.microphoneBusy is static shared state, so it is reset after every
 * test.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class VoiceServiceTest {
    /**
     * Status shown when the wake engine fails to start, as it does here without a wake model.
     */
    private static final String WAKE_ERROR = "唤醒未能启动，5秒后重试";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void boundDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Client id "c1" is what the OTA token is built from below, which lets the test check the
        // Authorization header.
        app.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE).edit().putString("client", "c1")
                .putString("device", "02:11:22:33:44:55").putString("key", "ab".repeat(32)).commit();
    }

    /**
     * Static flag; a test that sets it must not leak it into later tests.
     */
    @After public void freeMicrophone() { RemoteService.microphoneBusy = false; }

    /** Voice cloud side: OTA gives the socket, each listen stop is answered with what arrived. */
    @Test public void wakeLeadsToAutomaticTurnsAndBackToListening() throws Exception {
        // Logs the socket's Authorization header, then "type state" for each message, then
        // "closed" when the socket ends.
        List<String> seen = new CopyOnWriteArrayList<>();
        AtomicInteger frames = new AtomicInteger();
        MockWebServer cloud = TestServers.https("api.tenclass.net");
        cloud.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // The token is built from the Client-Id header, so "Bearer t-c1" proves the stored
                // client id went to OTA and the token to the socket.
                if (request.getPath().equals("/xiaozhi/ota/")) return new MockResponse().setBody(
                        "{\"websocket\":{\"url\":\"wss://api.tenclass.net/xiaozhi/v1/\",\"token\":\"t-" + request.getHeader("Client-Id") + "\"}}");
                seen.add(request.getHeader("Authorization"));
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override public void onMessage(WebSocket socket, String text) {
                        JSONObject message;
                        try { message = new JSONObject(text); } catch (Exception e) { return; }
                        seen.add(message.optString("type") + " " + message.optString("state"));
                        if (message.optString("type").equals("hello")) socket.send("{\"type\":\"hello\",\"transport\":\"websocket\",\"session_id\":\"s1\",\"audio_params\":{\"sample_rate\":24000}}");
                        if (message.optString("state").equals("stop")) {
                            // getAndSet(0) makes each transcript count only the frames of its own
                            // turn.
                            socket.send("{\"type\":\"stt\",\"text\":\"" + frames.getAndSet(0) + "帧语音\"}");
                            socket.send("{\"type\":\"tts\",\"state\":\"start\"}");
                            socket.send("{\"type\":\"tts\",\"state\":\"sentence_start\",\"text\":\"听到了\"}");
                            socket.send("{\"type\":\"tts\",\"state\":\"stop\"}");
                        }
                    }
                    @Override public void onMessage(WebSocket socket, ByteString bytes) { frames.incrementAndGet(); }
                    @Override public void onFailure(WebSocket socket, Throwable t, Response r) { seen.add("closed"); }
                    @Override public void onClosing(WebSocket socket, int code, String reason) { seen.add("closed"); }
                });
            }
        });
        // The microphone hears five loud frames, then quiet (each read is one 60 ms frame).
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                // Reads 1 to 5 are loud, alternating between 4000 and -4000, and every later read
                // is silence.
                short level = (short) (reads.incrementAndGet() <= 5 ? 4000 : 0);
                for (int i = 0; i < size; i++) audio[offset + i] = (short) (i % 2 == 0 ? level : -level);
                try { Thread.sleep(3); } catch (InterruptedException ignored) {}
                return size;
            }
        });
        // Lets the service add its floating island window.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            // 模式 → 切换使用模式 → 后台唤醒: MainActivity starts the service.
            find(home, "语音模式设置").performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            ServiceController<VoiceService> controller = foreground(shadowOf(app).getNextStartedService());
            // The window manager shadow lets island find the floating window.
            ShadowWindowManagerImpl windows = Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE));
            // Without the wake model the engine reports error(), which the status shows.
            until(() -> WAKE_ERROR.equals(VoiceService.currentStatus));
            // Starts a turn directly, since the wake engine never detects anything here.
            controller.get().wake();
            until(() -> VoiceService.lastReply.equals("语麦  听到了"));
            // The first entry is the first socket's Authorization header.
            assertEquals("Bearer t-c1", seen.get(0));
            assertTrue(seen.toString(), seen.contains("hello ") && seen.indexOf("listen start") < seen.indexOf("listen stop"));
            // The reply is followed by the next automatic turn; its silence returns to the wake word.
            until(() -> seen.lastIndexOf("listen start") > seen.indexOf("listen stop"));
            // From here the clock runs, so the wait for the microphone's release can pass.
            until(10, () -> seen.contains("closed") && WAKE_ERROR.equals(VoiceService.currentStatus));
            assertTrue(VoiceService.active);
            // The island's description carries the status and stays while the service is active.
            assertEquals("语麦，" + WAKE_ERROR + "，可拖动贴边", island(windows));
            controller.destroy();
            // Destroying the service clears the active flag and removes the island.
            assertFalse(VoiceService.active);
            assertEquals(null, island(windows));
            // MainActivity's poll sees the stop and offers the key-mode connect again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            find(home, "连接小麦语音");
        } finally {
            home.pause().stop().destroy();
            ShadowAudioRecord.clearSource();
            cloud.shutdown();
        }
    }

    @Test public void refusalsStatusRetryAndIdempotentStarts() throws Exception {
        ServiceController<VoiceService> controller = start(new Intent(app, VoiceService.class));
        until(() -> WAKE_ERROR.equals(VoiceService.currentStatus));
        // The retry comes 5 s later and listens again.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("正在准备唤醒…", VoiceService.currentStatus);
        until(() -> WAKE_ERROR.equals(VoiceService.currentStatus));
        // A second start leaves the running engine alone; "stop" stops.
        controller.startCommand(0, 2);
        assertEquals(WAKE_ERROR, VoiceService.currentStatus);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // The "stop" action makes the service stop itself.
        controller.withIntent(new Intent(app, VoiceService.class).setAction("stop")).startCommand(0, 3);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertFalse(VoiceService.active);
        assertEquals("后台唤醒已关闭", VoiceService.currentStatus);

        // While the remote microphone is busy, a plain start is refused with this status.
        RemoteService.microphoneBusy = true;
        assertEquals("远程麦克风使用中 · 手机唤醒暂时暂停", refused(null));
        // "ensure" comes when the remote microphone is being let go, and resumes anyway.
        controller = start(new Intent(app, VoiceService.class).setAction("ensure"));
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(VoiceService.active);
        controller.destroy();
        RemoteService.microphoneBusy = false;

        // A running report playback lease also refuses the wake until it is released.
        ReportPlaybackService.Lease report = ReportPlaybackService.begin(app, "r1", "汇报", () -> {});
        assertEquals("正在听汇报，结束后再开启后台唤醒", refused(null));
        ReportPlaybackService.release(app, report);

        VoiceMode.choose(app, false);
        assertEquals("已切换按键对话，后台唤醒未开启", refused(null));
        VoiceMode.choose(app, true);
        // Clearing the preferences makes the device unbound.
        app.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("设备尚未绑定，请先连接小麦语音完成绑定", refused("ensure"));
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With preferences cleared and the permission denied, the microphone message wins, so that
        // check comes before the binding check.
        assertEquals("未允许麦克风，后台唤醒未开启", refused("ensure"));
    }

    /** In the background a tool's screen waits for the notification tap, which MainActivity runs. */
    @Test public void preparedActionOpensFromItsNotification() {
        ServiceController<VoiceService> controller = start(new Intent(app, VoiceService.class));
        Intent settings = new Intent(Settings.ACTION_SETTINGS);
        // The screen is not opened; a notification holds it until tapped.
        controller.get().prepare("打开系统设置", settings);
        // The prepared action's notification is posted under id 46.
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(46);
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("execute-phone", tap.getAction());
        controller.destroy();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // MainActivity started with the tap intent opens the stored screen and clears the pending
        // action.
        assertEquals(settings, shadowOf(home.get()).getNextStartedActivity());
        assertEquals(null, VoiceService.takePendingAction());
        home.pause().stop().destroy();
    }

    /** From Android 11 a boot posts 点此恢复后台唤醒; its tap opens the home, where 手机小麦 restores the wake. */
    @Test public void bootNoticeOpensTheHomeThatRestoresTheWake() {
        // The boot receiver posts its notice under id 45, and its tap opens MainActivity.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(45);
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, tap).setup();
        // Cleared so the next started service is the one the click starts.
        shadowOf(app).clearStartedServices();
        home.get().getWindow().getDecorView().findViewWithTag("chat-phone").performClick();
        // The click must start VoiceService in the foreground; it is destroyed at once.
        foreground(shadowOf(app).getNextStartedService()).destroy();
        home.pause().stop().destroy();
    }

    private String refused(String action) {
        // Each refusal must stop the service itself; the status is read after destroy.
        ServiceController<VoiceService> controller = start(new Intent(app, VoiceService.class).setAction(action));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        return VoiceService.currentStatus;
    }

    /** As the app starts it: startForegroundService, then the service is in the foreground. */
    private ServiceController<VoiceService> start(Intent intent) {
        // Clears earlier starts so getNextStartedService returns this intent.
        shadowOf(app).clearStartedServices();
        app.startForegroundService(intent);
        return foreground(shadowOf(app).getNextStartedService());
    }

    private static ServiceController<VoiceService> foreground(Intent intent) {
        assertEquals(VoiceService.class.getName(), intent.getComponent().getClassName());
        // Creates the service and runs one start command with start id 1.
        ServiceController<VoiceService> controller = Robolectric.buildService(VoiceService.class, intent).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        return controller;
    }

    private static View find(ActivityController<MainActivity> home, String description) {
        View found = find(home.get().getWindow().getDecorView(), description);
        // Fails with the missing description instead of a later null pointer.
        assertNotNull(description, found);
        return found;
    }

    private static View find(View view, String description) {
        // Substring match, so callers can name part of a longer description.
        if (String.valueOf(view.getContentDescription()).contains(description)) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    /** The floating island's description, or null while none is shown. */
    private static CharSequence island(ShadowWindowManagerImpl windows) {
        // The island is the window whose description starts with the app name and a comma.
        for (View view : windows.getViews())
            if (String.valueOf(view.getContentDescription()).startsWith("语麦，")) return view.getContentDescription();
        return null;
    }

    /**
     * A zero tick runs only tasks already due and never moves the clock.
     */
    private static void until(BooleanSupplier condition) throws Exception { until(0, condition); }

    /** Runs the main looper, moving its clock on by tick ms a round, until the condition holds. */
    private static void until(long tick, BooleanSupplier condition) throws Exception {
        // Waits up to 20 s of wall time; each round idles the looper, checks, and sleeps 10 ms.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tick));
            if (condition.getAsBoolean()) return;
            // The timeout message includes the service status, which shows where it stopped.
            assertTrue("timed out, status " + VoiceService.currentStatus, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
