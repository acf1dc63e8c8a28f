/*
 * Plays task reports aloud through the whole chain. A RelayJson relay serves one report with its
 * analysis, and a WebSocket voice cloud from TestServers.voiceCloud answers through ReportCloud.
 * Listening starts from the report page, from a section card in the reader, or from
 * ReportNotificationActivity. After that, startPlaybackService hands any ReportPlaybackService the
 * app asked for to Robolectric, and await polls the coordinator's speechStatus. scripts records
 * each text the cloud was asked to speak, so tests check both what was read and how many cloud
 * sessions ran.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;

/**
 * 听汇报 from the report page and from the report notification: read_report from the relay, then
 * ReportVoiceAdapter's read-only report session with the voice cloud, played and marked heard.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceChatTest.Speaker.class)
public class ReportListeningTest {
    /**
     * Four sections in order, so the reader's card report-section-2 is 待处理：无。.
     */
    private static final String ANALYSIS = "结论：发布说明已整理。\n已完成：变更列表。\n待处理：无。\n下一步：发布。";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Written on the cloud's WebSocket thread and read by the test thread.
     */
    private final List<String> scripts = new CopyOnWriteArrayList<>();
    private MockWebServer relay, cloud;

    @Before public void servers() throws Exception {
        relay = RelayJson.relay(RelayJson.reports(RelayJson.report("e1", RelayJson.INSTALLATION, "发布说明已整理完毕"), ANALYSIS));
        cloud = TestServers.voiceCloud(app, ReportCloud::new);
    }

    @After public void stop() throws Exception {
        // The runtime is cleared before the servers go away.
        RemoteWorkRuntime.configure(app, null);
        relay.shutdown();
        cloud.shutdown();
    }

    /** The cloud side of a report session: MCP handshake, trigger, the tool, one tts sentence per line. */
    private final class ReportCloud extends WebSocketListener {
        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                JSONObject payload = message.optJSONObject("payload");
                // On hello, the cloud answers with 24 kHz audio and opens MCP with initialize as
                // request id 1.
                if (message.getString("type").equals("hello")) {
                    send(socket, new JSONObject().put("type", "hello").put("transport", "websocket").put("session_id", "r1")
                            .put("audio_params", new JSONObject().put("sample_rate", 24000)));
                    mcp(socket, 1, "initialize", new JSONObject().put("protocolVersion", "2024-11-05"));
                } else if (payload != null && payload.optInt("id") == 1) {
                    // The reply to initialize triggers tools/list as id 2. The reply to that
                    // matches no branch and is dropped.
                    mcp(socket, 2, "tools/list", new JSONObject());
                } else if ("detect".equals(message.optString("state")) && "读取任务汇报".equals(message.optString("text"))) {
                    // A listen detect with the text 读取任务汇报 makes the cloud call the report tool as
                    // id 3.
                    mcp(socket, 3, "tools/call", new JSONObject().put("name", "self.remote_work.report").put("arguments", new JSONObject()));
                } else if (payload != null && payload.optInt("id") == 3) {
                    // The tool result carries JSON text in content[0], and its analysis_text is
                    // what gets spoken.
                    String script = new JSONObject(payload.getJSONObject("result").getJSONArray("content").getJSONObject(0)
                            .getString("text")).getString("analysis_text");
                    scripts.add(script);
                    send(socket, new JSONObject().put("type", "tts").put("state", "start"));
                    byte[] packet = new byte[1276];
                    for (String sentence : script.split("\n")) {
                        send(socket, new JSONObject().put("type", "tts").put("state", "sentence_start").put("text", sentence));
                        // 1440 zero samples at 24000 Hz are 60 ms of silence. They are encoded
                        // afresh for each sentence and sent as one binary frame after that
                        // sentence's sentence_start.
                        int size = new OpusEncoder(24000, 1, OpusApplication.OPUS_APPLICATION_AUDIO)
                                .encode(new short[1440], 0, 1440, packet, 0, packet.length);
                        socket.send(ByteString.of(packet, 0, size));
                    }
                    send(socket, new JSONObject().put("type", "tts").put("state", "stop"));
                }
            } catch (Exception e) { socket.close(1011, e.toString()); }
        }

        private void mcp(WebSocket socket, int id, String method, JSONObject params) throws Exception {
            // The session_id set here is set again by send.
            send(socket, new JSONObject().put("type", "mcp").put("session_id", "r1").put("payload",
                    new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params)));
        }

        private void send(WebSocket socket, JSONObject message) throws Exception {
            // Every message the cloud sends carries session r1.
            socket.send(message.put("session_id", "r1").toString());
        }
    }

    @Test public void listenPlaysTheWholeReportThenOneSection() throws Exception {
        RemoteWorkRuntime runtime = RelayJson.runtime();
        RemoteWorkActivity page = Robolectric.buildActivity(RemoteWorkActivity.class).setup().get();
        View root = page.getWindow().getDecorView();
        await(() -> RelayJson.texts(root).contains("发布说明已整理完毕"));
        root.findViewWithTag("listen-latest-report").performClick();
        // Each round first starts any playback service the app has asked for, then checks the
        // status.
        await(() -> { startPlaybackService(); return runtime.coordinator.speechStatus.startsWith("完整汇报播放结束"); });
        assertEquals(ANALYSIS, scripts.get(0));
        // Finishing the whole report marks it as listened.
        assertTrue(runtime.coordinator.client.newest().listened);

        // A tapped section card in the report reader plays only that section.
        root.findViewWithTag("open-report-details").performClick();
        // report-section-2 is the third section, so only 待处理：无。 goes to the cloud.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("report-section-2").performClick();
        await(() -> { startPlaybackService(); return runtime.coordinator.speechStatus.startsWith("「待处理」播放结束"); });
        assertEquals("待处理：无。", scripts.get(1));
        // After a section ends, its playback service is released.
        assertFalse(ReportPlaybackService.active());

        // A section asked for before the one asked just before it plays releases that one's playback service.
        View reader = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Drains earlier stopped-service records, so only the two taps below are inspected.
        while (shadowOf(app).getNextStoppedService() != null) { }
        reader.findViewWithTag("report-section-0").performClick();
        reader.findViewWithTag("report-section-3").performClick();
        List<String> stopped = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(intent.getComponent().getClassName());
        assertTrue(stopped.contains(ReportPlaybackService.class.getName()));
        // Stopping the coordinator leaves no playback active.
        runtime.coordinator.stop();
        assertFalse(ReportPlaybackService.active());
    }

    @Test public void notificationListenPlaysTheReport() throws Exception {
        RemoteWorkRuntime runtime = RelayJson.runtime();
        runtime.sync();
        await(() -> runtime.coordinator.client.newest() != null);
        // The notification tap carries this report key.
        String key = runtime.coordinator.client.newest().report.key();
        tapNotification(key);
        assertTrue(startPlaybackService());
        // Right after the tap, the playback service is still in its preparing state.
        assertTrue(ReportPlaybackService.preparing());
        await(() -> runtime.coordinator.speechStatus.startsWith("完整汇报播放结束"));
        assertEquals(ANALYSIS, scripts.get(0));
        assertTrue(runtime.coordinator.client.visible(key).listened);
        assertFalse(ReportPlaybackService.active());
        // A report this phone doesn't have: the failure notification says so.
        tapNotification(key.substring(0, key.length() - 64) + RelayJson.hex("e2"));
        // The tap above keeps the key's prefix but replaces its last 64 characters with another
        // event's hex, naming a report that was never synced. The playback service still has to be
        // started.
        assertTrue(startPlaybackService());
        Notification failure = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(98);
        assertEquals("这条报告未同步或已移出接收列表。", failure.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** A recent report's notice makes ReportPreparation fetch its speech ahead; 听汇报 then plays that file. */
    @Test public void preparedAudioPlaysWithoutAnotherSession() throws Exception {
        assertTrue("an earlier test left a voice session open", VoiceSession.idleForReportPreparation());
        // The relay is replaced with one whose report has finished_at set to now.
        relay.shutdown();
        relay = RelayJson.relay(RelayJson.reports(RelayJson.report("e1", RelayJson.INSTALLATION, "发布说明已整理完毕")
                .put("finished_at", System.currentTimeMillis() / 1000), ANALYSIS));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0)); // the device's decoder
        RemoteWorkRuntime runtime = RelayJson.runtime();
        runtime.sync();
        ReportVoiceAdapter voice = (ReportVoiceAdapter) runtime.coordinator.speech;
        // After the sync, preparation runs a cloud session in the background until the audio for
        // the newest report and its analysis is ready.
        await(() -> runtime.coordinator.client.newest() != null
                && voice.prepared(runtime.coordinator.client.newest().report, runtime.coordinator.client.newest().analysis));
        assertEquals(ANALYSIS, scripts.get(0));
        tapNotification(runtime.coordinator.client.newest().report.key());
        await(() -> { startPlaybackService(); return runtime.coordinator.speechStatus.startsWith("完整汇报播放结束"); });
        // Still only one script: playback used the prepared audio, with no second cloud session.
        assertEquals(1, scripts.size());
        assertTrue(runtime.coordinator.client.newest().listened);
    }

    /** Two playbacks asked in quick succession: the first one's late start leaves the second playing. */
    @Test public void lateStartOfAReplacedPlaybackKeepsTheNewOne() {
        // The first lease is not kept, because the second begin replaces it.
        ReportPlaybackService.begin(app, "r1", "汇报一", () -> {});
        ReportPlaybackService.Lease second = ReportPlaybackService.begin(app, "r2", "汇报二", () -> {});
        ServiceController<ReportPlaybackService> service = Robolectric.buildService(ReportPlaybackService.class).create();
        int id = 0;
        // Both start intents go to one service instance, with start ids 1 and 2.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) service.withIntent(intent).startCommand(0, ++id);
        // The system's part: a service that stopped itself with no start id, or with its last one, is destroyed.
        ShadowService stopped = shadowOf(service.get());
        if (stopped.isStoppedBySelf() && (stopped.getStopSelfId() == 0 || stopped.getStopSelfId() == id)) service.destroy();
        // The second lease must stay ready, and the service active, despite the first playback's
        // late start.
        assertTrue(second.ready && ReportPlaybackService.active());
        ReportPlaybackService.release(app, second);
        service.destroy();
    }

    /** The report notification's tap, as RemoteWorkRuntime posts it. */
    private void tapNotification(String key) {
        Robolectric.buildActivity(ReportNotificationActivity.class, new Intent(app, ReportNotificationActivity.class)
                .setAction("play-notification").putExtra("event", key)).setup();
    }

    /** The system's part: starts the ReportPlaybackService the app asked for; false when it asked for none. */
    private boolean startPlaybackService() {
        // Each playback start goes to a new service instance with start id 1. Started intents for
        // other services are drained and skipped.
        boolean started = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (!ReportPlaybackService.class.getName().equals(intent.getComponent().getClassName())) continue;
            Robolectric.buildService(ReportPlaybackService.class, intent).create().startCommand(0, 1);
            started = true;
        }
        return started;
    }

    /** Runs the main looper, its clock moving 50 ms a round, until done (30 s of real time at most). */
    private static void await(BooleanSupplier done) throws Exception {
        // The 20 ms sleep per round gives the relay and cloud threads time to answer.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }
}
