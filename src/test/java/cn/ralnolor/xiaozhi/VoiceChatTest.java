/*
 * Robolectric tests that run MainActivity's chat page against a local HTTPS server answering
 * activation, OTA and WebSocket upgrades, with the bound and rate fields steering its replies. The
 * fake microphone feeds a tone, and the Speaker shadow counts samples written to any AudioTrack.
 * The voice cloud listener logs each JSON message from the phone in received and counts binary
 * frames. It answers hello with the chosen sample rate and answers a listen stop with a
 * transcript, a TTS sentence and one Opus packet. Tests click controls found by content
 * description and wait with until, which idles the main looper between checks.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Phone voice chat and phone tools through MainActivity's chat page against a fake voice cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceChatTest.Speaker.class)
public class VoiceChatTest {
    /** Robolectric leaves AudioTrack.write(short[]) unimplemented; this speaker plays instantly. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /**
         * Static, so it sums samples over every track the app creates.
         */
        static final AtomicInteger played = new AtomicInteger();
        private int head;
        /**
         * Takes every sample at once and moves the head, so the playback position seems to reach
         * the end straight away.
         */
        @Implementation protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            head += size; played.addAndGet(size); return size;
        }
        @Implementation @Override protected int getPlaybackHeadPosition() { return head; }
    }

    private MockWebServer cloud;
    private ActivityController<MainActivity> controller;
    private volatile boolean bound;
    /**
     * The sample rate the cloud names in its hello; the last test sets one Opus cannot decode.
     */
    private volatile int rate = 24000;
    private final AtomicInteger frames = new AtomicInteger();
    private final AtomicInteger sockets = new AtomicInteger();
    /**
     * Every text message the phone sent, in order; tests and mcp poll from it.
     */
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /**
     * Set when the phone's socket opens; mcp sends requests to the phone through it.
     */
    private volatile WebSocket phone;

    @Before public void start() throws Exception {
        cloud = TestServers.https("api.tenclass.net");
        cloud.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    // Activation answers 200 once bound is set and 202 before, meaning the code is
                    // not bound yet.
                    if (request.getPath().endsWith("/activate")) return new MockResponse().setResponseCode(bound ? 200 : 202);
                    if (request.getPath().startsWith("/xiaozhi/ota/")) {
                        JSONObject reply = new JSONObject().put("websocket", new JSONObject()
                                .put("url", "wss://api.tenclass.net/xiaozhi/v1/").put("token", "t1"));
                        // Unbound devices also get activation code 246810, which the chat status
                        // then shows.
                        if (!bound) reply.put("activation", new JSONObject().put("code", "246810").put("challenge", "c1"));
                        return new MockResponse().setBody(reply.toString());
                    }
                    // Any other path is treated as the WebSocket upgrade and counted.
                    sockets.incrementAndGet();
                    return new MockResponse().withWebSocketUpgrade(voiceCloud);
                } catch (Exception e) { return new MockResponse().setResponseCode(500); }
            }
        });
        // False picks the key-press mode, so the chat page, not the background wake, handles
        // voice.
        VoiceMode.choose(RuntimeEnvironment.getApplication(), false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone hears a 440 Hz tone, 20 ms per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int t;
            @Override public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                // A 440 Hz sine of amplitude 8000 at 16000 samples a second; t carries over
                // between reads so the wave stays continuous.
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 16000));
                return size;
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After public void stop() throws Exception {
        // Tears the activity down first so it releases the microphone before the source is
        // cleared.
        controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
        cloud.shutdown();
    }

    private final WebSocketListener voiceCloud = new WebSocketListener() {
        @Override public void onOpen(WebSocket socket, Response response) { phone = socket; }
        @Override public void onMessage(WebSocket socket, ByteString bytes) { frames.incrementAndGet(); }
        @Override public void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                received.add(message);
                if ("hello".equals(message.optString("type"))) socket.send(new JSONObject().put("type", "hello")
                        .put("transport", "websocket").put("session_id", "s1")
                        .put("audio_params", new JSONObject().put("sample_rate", rate)).toString());
                // A listen stop gets the transcript naming the frames counted so far, then the TTS
                // start, the sentence text, one audio packet and the TTS stop.
                if ("stop".equals(message.optString("state"))) {
                    socket.send("{\"type\":\"stt\",\"text\":\"收到" + frames.get() + "帧\",\"session_id\":\"s1\"}");
                    socket.send("{\"type\":\"tts\",\"state\":\"start\"}");
                    socket.send("{\"type\":\"tts\",\"state\":\"sentence_start\",\"text\":\"这是回复\"}");
                    // 1440 silent samples at 24000 Hz are one 60 ms frame; only the encoded size
                    // is sent, which fits the 1276-byte buffer.
                    byte[] packet = new byte[1276];
                    int size = new OpusEncoder(24000, 1, OpusApplication.OPUS_APPLICATION_AUDIO)
                            .encode(new short[1440], 0, 1440, packet, 0, packet.length);
                    socket.send(ByteString.of(packet, 0, size));
                    socket.send("{\"type\":\"tts\",\"state\":\"stop\"}");
                }
            } catch (Exception ignored) {}
        }
    };

    @Test public void bindsConnectsAndTakesATurn() throws Exception {
        click("开始小麦聊天");
        // The status shows the activation code taken from the OTA reply.
        until(() -> status().contains("246810"));
        // The next activation call now answers 200, so the check connects.
        bound = true;
        click("检查绑定");
        until(this::talkReady);
        // The phone's first message on the socket must be its hello.
        assertEquals("hello", received.poll().getString("type"));
        click("开始说话");
        // About 20 microphone reads of 20 ms each are recorded before sending.
        Thread.sleep(400);
        click("结束并发送");
        until(() -> texts(controls().getRootView()).contains("这是回复") && talkReady());
        String page = texts(controls().getRootView());
        assertTrue(frames.get() > 0);
        // The reply transcript must name the same frame count the cloud counted, so every recorded
        // frame arrived before the stop.
        assertTrue(page, page.contains("收到" + frames.get() + "帧"));
        // Exactly the 1440 samples of the one packet were played.
        assertEquals(1440, Speaker.played.get());
        assertEquals("已连接", status());
    }

    @Test public void servesPhoneToolsOverMcp() throws Exception {
        bound = true;
        click("开始小麦聊天");
        until(this::talkReady);
        JSONArray tools = new JSONArray();
        String cursor = "";
        // Pages through the tool list from an empty cursor until a reply has no nextCursor, with a
        // new request id per page.
        for (int id = 1; cursor != null; id++) {
            JSONObject page = mcp(id, "tools/list", new JSONObject().put("cursor", cursor)).getJSONObject("result");
            for (int i = 0; i < page.getJSONArray("tools").length(); i++) tools.put(page.getJSONArray("tools").get(i));
            cursor = page.optString("nextCursor", null);
        }
        // 28 tools in total over all pages.
        assertEquals(28, tools.length());
        JSONObject volume = mcp(10, "tools/call", new JSONObject().put("name", "self.audio_speaker.set_volume")
                .put("arguments", new JSONObject().put("volume", 40))).getJSONObject("result");
        assertFalse(volume.getBoolean("isError"));
        assertEquals(40, new JSONObject(volume.getJSONArray("content").getJSONObject(0).getString("text")).getInt("actual_volume_percent"));
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The system music volume is checked here and again after the refused calls, which must
        // leave it unchanged.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        until(() -> texts(controls().getRootView()).contains("手机已处理 self.audio_speaker.set_volume"));
        // Bad arguments: a text volume is refused by the tool, a call without params by the protocol.
        JSONObject refused = mcp(11, "tools/call", new JSONObject().put("name", "self.audio_speaker.set_volume")
                .put("arguments", new JSONObject().put("volume", "loud"))).getJSONObject("result");
        assertTrue(refused.getBoolean("isError"));
        assertTrue(refused.toString(), refused.getJSONArray("content").getJSONObject(0).getString("text").contains("参数 volume 需要整数"));
        // A call without params gets the JSON-RPC invalid-params error code rather than a tool
        // result.
        assertEquals(-32602, mcp(12, "tools/call", null).getJSONObject("error").getInt("code"));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test public void unboundDeviceAndBadHelloOpenNoChat() throws Exception {
        click("开始小麦聊天");
        until(() -> status().contains("246810"));
        // The console has not bound the code yet: activation answers 202 and no socket opens.
        click("检查绑定");
        // Waits until the server has seen two requests, the OTA and the activation, while the code
        // is still shown.
        until(() -> cloud.getRequestCount() == 2 && status().contains("246810"));
        assertEquals(0, sockets.get());
        assertFalse(talkReady());
        // Bound, but the cloud's hello names a rate Opus can't decode.
        bound = true; rate = 44100;
        click("检查绑定");
        until(() -> status().contains("语麦返回了不支持的语音格式"));
        assertFalse(talkReady());
    }

    /**
     * Wraps a JSON-RPC request in an mcp message for session s1; params is left out when null.
     */
    private JSONObject mcp(int id, String method, JSONObject params) throws Exception {
        JSONObject request = new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method);
        if (params != null) request.put("params", params);
        phone.send(new JSONObject().put("type", "mcp").put("session_id", "s1").put("payload", request).toString());
        // Waits up to 10 s for the reply with the same id, idling the main looper; other messages
        // taken meanwhile are dropped from received.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject message = received.poll(20, TimeUnit.MILLISECONDS);
            if (message != null && "mcp".equals(message.optString("type"))
                    && message.getJSONObject("payload").optInt("id") == id) return message.getJSONObject("payload");
        }
        throw new AssertionError("no MCP reply to " + id);
    }

    private ViewGroup controls() {
        // The chat controls carry a fixed tag; their first child is the status text.
        return controller.get().getWindow().getDecorView().findViewWithTag("chat-controls");
    }
    private String status() { return ((TextView) controls().getChildAt(0)).getText().toString(); }
    /**
     * The talk button counts as ready only when it is shown and enabled.
     */
    private boolean talkReady() { View talk = find(controls(), "开始说话"); return talk != null && talk.isEnabled(); }
    private void click(String description) { find(controls(), description).performClick(); }

    private static View find(View view, String description) {
        // Exact match; a view with no description compares as the string "null".
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), description);
            if (found != null) return found;
        }
        return null;
    }

    private static String texts(View view) {
        StringBuilder all = new StringBuilder(view instanceof TextView text ? text.getText() + "\n" : "");
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) all.append(texts(group.getChildAt(i)));
        return all.toString();
    }

    /**
     * Up to 500 rounds of 20 ms, about 10 s, then asserts the condition one last time.
     */
    private static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
