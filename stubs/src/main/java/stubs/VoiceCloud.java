// Stand-in for the voice cloud api.tenclass.net: OTA, activation, voice WebSocket with MCP, vision upload.
package stubs;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import okhttp3.MediaType;
import okhttp3.MultipartReader;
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

/**
 * Stands in for the voice cloud at api.tenclass.net: OTA discover (/xiaozhi/ota/) and device
 * activation (/xiaozhi/ota/activate, HMAC of the challenge with the key the device sent), the
 * voice WebSocket (/xiaozhi/v1/: hello, listen, stt, tts with Opus audio, MCP as the calling side)
 * and the vision upload (/vision/explain). It cannot recognise speech or think: stt and replies
 * describe the audio received and play it back, a report session reads the text that
 * self.remote_work.report returns, and binding and tool calls come from its operator (stdin):
 *   bind CODE            bind the device that was shown this code
 *   tools                list the tools each phone offered
 *   call NAME {json}     call a phone tool on the newest session and print its answer
 * Start (in stubs/): mvn -q compile exec:exec -Dexec.executable=java
 *   "-Dexec.args=-Djdk.net.hosts.file=hosts -cp %classpath stubs.VoiceCloud"
 */
public final class VoiceCloud {
    static final String HOST = "api.tenclass.net";
    static final int RATE = 24000, FRAME = RATE * 60 / 1000, IN_RATE = 16000;
    static final Map<String, Device> devices = new ConcurrentHashMap<>();
    static final Map<String, String> tokens = new ConcurrentHashMap<>(); // socket token -> device
    static final Map<String, Boolean> visionTokens = new ConcurrentHashMap<>();
    static final List<Session> sessions = new CopyOnWriteArrayList<>();
    static final SecureRandom random = new SecureRandom();

    static final class Device { String key = "", code = "", challenge = ""; boolean bound; }

    public static void main(String[] args) throws Exception {
        MockWebServer server = new MockWebServer();
        server.useHttps(StubTls.server(HOST).sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                try { return VoiceCloud.dispatch(request); }
                catch (Exception e) { log("请求出错 " + request.getPath() + ": " + e); return new MockResponse().setResponseCode(400); }
            }
        });
        server.start(InetAddress.getByName(HOST), 443);
        log("语音云替身在 https://" + HOST + " 运行；信任库 " + new java.io.File(StubTls.DIR, "truststore.p12").getAbsolutePath());
        log("命令: bind CODE | tools | call NAME {json}");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try { command(line.trim()); } catch (Exception e) { log("命令无效: " + e.getMessage()); }
        }
        log("标准输入已关闭，继续服务（无操作员命令）");
        Thread.currentThread().join();
    }

    static void command(String line) throws Exception {
        String[] part = line.split("\\s+", 3);
        switch (part[0]) {
            case "bind" -> {
                for (Map.Entry<String, Device> e : devices.entrySet())
                    if (e.getValue().code.equals(part[1])) { e.getValue().bound = true; log("已绑定设备 " + e.getKey()); return; }
                log("没有显示这个验证码的设备");
            }
            case "tools" -> { for (Session s : sessions) log(s.id + ": " + s.tools.keySet()); }
            case "call" -> {
                if (sessions.isEmpty()) { log("没有已连接的手机"); return; }
                sessions.get(sessions.size() - 1).call(part[1], new JSONObject(part.length > 2 ? part[2] : "{}"), null);
            }
            case "" -> { }
            default -> log("未知命令");
        }
    }

    static MockResponse dispatch(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        String deviceId = String.valueOf(request.getHeader("Device-Id"));
        if (path.equals("/xiaozhi/ota/") && "POST".equals(request.getMethod())) {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            Device device = devices.computeIfAbsent(deviceId, id -> new Device());
            device.key = body.getJSONObject("application").getString("elf_sha256");
            String token = UUID.randomUUID().toString();
            tokens.put(token, deviceId);
            JSONObject reply = new JSONObject().put("server_time", new JSONObject().put("timestamp", System.currentTimeMillis()))
                    .put("websocket", new JSONObject().put("url", "wss://" + HOST + "/xiaozhi/v1/").put("token", token));
            if (!device.bound) {
                if (device.code.isEmpty()) device.code = String.format("%06d", random.nextInt(1_000_000));
                device.challenge = UUID.randomUUID().toString();
                reply.put("activation", new JSONObject().put("code", device.code).put("challenge", device.challenge)
                        .put("message", "语音云控制台\n" + device.code));
                log("设备 " + deviceId + " 未绑定，验证码 " + device.code + "（输入 bind " + device.code + " 绑定）");
            }
            return json(200, reply);
        }
        if (path.equals("/xiaozhi/ota/activate")) {
            Device device = devices.get(deviceId);
            JSONObject payload = new JSONObject(request.getBody().readUtf8()).getJSONObject("Payload");
            if (device == null || device.challenge.isEmpty() || !device.challenge.equals(payload.optString("challenge")))
                return json(400, new JSONObject().put("error", "unknown challenge"));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(device.key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            String expected = HexFormat.of().formatHex(mac.doFinal(device.challenge.getBytes(StandardCharsets.UTF_8)));
            String plain = deviceId.replace(":", "");
            String serial = "SN-" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest(plain.getBytes(StandardCharsets.UTF_8))).substring(0, 8).toUpperCase(Locale.ROOT) + "-" + plain;
            if (!expected.equals(payload.optString("hmac")) || !serial.equals(payload.optString("serial_number"))) {
                log("设备 " + deviceId + " 激活签名不符");
                return json(400, new JSONObject().put("error", "bad hmac or serial"));
            }
            return device.bound ? json(200, new JSONObject().put("status", "bound")) : json(202, new JSONObject().put("status", "waiting"));
        }
        if (path.equals("/xiaozhi/v1/")) {
            String auth = String.valueOf(request.getHeader("Authorization"));
            String owner = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            Device device = owner == null ? null : devices.get(owner);
            if (device == null || !device.bound || !owner.equals(deviceId)) return new MockResponse().setResponseCode(401);
            return new MockResponse().withWebSocketUpgrade(new Session(deviceId));
        }
        if (path.equals("/vision/explain") && "POST".equals(request.getMethod())) {
            String auth = String.valueOf(request.getHeader("Authorization"));
            if (!auth.startsWith("Bearer ") || !visionTokens.containsKey(auth.substring(7))) return new MockResponse().setResponseCode(401);
            String boundary = MediaType.parse(request.getHeader("Content-Type")).parameter("boundary");
            byte[] image = null; String question = "";
            try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
                for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                    String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                    if (disposition.contains("name=\"file\"")) image = part.body().readByteArray();
                    else if (disposition.contains("name=\"question\"")) question = part.body().readUtf8();
                }
            }
            BufferedImage picture = image == null ? null : ImageIO.read(new ByteArrayInputStream(image));
            if (picture == null) return new MockResponse().setResponseCode(400).setBody("图片无法解码");
            // Unlike a vision service, which would answer the question from what the picture
            // shows, this stub never looks at the content: it only averages the pixel colours, and
            // calls the picture bright when the mean of the three channel averages is above 128.
            long r = 0, g = 0, b = 0, n = (long) picture.getWidth() * picture.getHeight();
            for (int y = 0; y < picture.getHeight(); y++) for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y); r += rgb >> 16 & 255; g += rgb >> 8 & 255; b += rgb & 255;
            }
            String text = String.format("问题「%s」：照片 %d×%d 像素（%d 字节），平均颜色 #%02x%02x%02x，%s。", question,
                    picture.getWidth(), picture.getHeight(), image.length, r / n, g / n, b / n,
                    (r + g + b) / n / 3 > 128 ? "整体偏亮" : "整体偏暗");
            log("视觉识别: " + text);
            return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(text);
        }
        return new MockResponse().setResponseCode(404);
    }

    static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    static void log(String text) { System.out.println(text); }

    /** One WebSocket session of a phone. */
    static final class Session extends WebSocketListener {
        final String device, id = UUID.randomUUID().toString();
        final ExecutorService voice = Executors.newSingleThreadExecutor();
        final OpusDecoder decoder;
        final Map<String, JSONObject> tools = new LinkedHashMap<>();
        final Map<Integer, java.util.function.Consumer<JSONObject>> waiting = new ConcurrentHashMap<>();
        short[] heard = new short[IN_RATE * 60];
        int samples, frames, nextId = 1;
        boolean mcp, listening;
        WebSocket socket;

        Session(String device) throws Exception { this.device = device; decoder = new OpusDecoder(IN_RATE, 1); }

        @Override public void onOpen(WebSocket webSocket, Response response) { socket = webSocket; sessions.add(this); log("手机 " + device + " 已连接"); }
        @Override public void onClosed(WebSocket webSocket, int code, String reason) { end(); }
        @Override public void onFailure(WebSocket webSocket, Throwable t, Response response) { end(); }
        void end() { sessions.remove(this); voice.shutdownNow(); log("会话 " + id + " 结束"); }

        @Override public synchronized void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                switch (message.optString("type")) {
                    case "hello" -> {
                        JSONObject audio = message.optJSONObject("audio_params");
                        if (audio == null || !"opus".equals(audio.optString("format")) || audio.optInt("sample_rate") != IN_RATE) {
                            log("不支持的 hello: " + text); webSocket.close(1003, "unsupported audio"); return;
                        }
                        mcp = message.optJSONObject("features") != null && message.getJSONObject("features").optBoolean("mcp");
                        send(new JSONObject().put("type", "hello").put("transport", "websocket").put("session_id", id)
                                .put("audio_params", new JSONObject().put("format", "opus").put("sample_rate", RATE)
                                        .put("channels", 1).put("frame_duration", 60)));
                        if (mcp) initialize();
                    }
                    case "listen" -> listen(message);
                    case "mcp" -> {
                        JSONObject payload = message.getJSONObject("payload");
                        java.util.function.Consumer<JSONObject> handler = waiting.remove(payload.optInt("id", -1));
                        if (handler != null) handler.accept(payload);
                    }
                    default -> { }
                }
            } catch (Exception e) { log("无法处理消息 " + text + ": " + e); }
        }

        @Override public synchronized void onMessage(WebSocket webSocket, ByteString bytes) {
            if (!listening) return;
            short[] pcm = new short[IN_RATE * 120 / 1000];
            int count;
            try { count = decoder.decode(bytes.toByteArray(), 0, bytes.size(), pcm, 0, pcm.length, false); }
            catch (Exception e) { log("无法解码的 Opus 帧（" + bytes.size() + " 字节）"); return; }
            frames++;
            if (samples + count <= heard.length) { System.arraycopy(pcm, 0, heard, samples, count); samples += count; }
            // Dictation (a session without MCP) gets a draft every second of audio.
            if (!mcp && frames % 16 == 0) send(stt(false));
        }

        void listen(JSONObject message) throws Exception {
            switch (message.optString("state")) {
                case "start" -> { listening = true; samples = 0; frames = 0; }
                case "stop" -> {
                    listening = false;
                    JSONObject heardText = stt(true);
                    send(heardText);
                    log("收到语音: " + heardText.getString("text"));
                    if (!mcp) return;
                    short[] echo = resample(heard, samples);
                    String level = level(heard, samples);
                    String sentence = frames == 0 ? "我没有收到声音，请再说一次。"
                            : String.format("我收到了 %d 帧、%.1f 秒的声音，%s，下面原样放给你听。", frames, samples / (double) IN_RATE, level);
                    voice.execute(() -> speak(List.of(sentence), List.of(echo.length == 0 ? tone(sentence) : echo)));
                }
                case "detect" -> {
                    String words = message.optString("text");
                    if (tools.containsKey("self.remote_work.report")) {
                        call("self.remote_work.report", new JSONObject(), result -> readReport(result));
                    } else {
                        String sentence = "我听到了唤醒词「" + words + "」，请说。";
                        voice.execute(() -> speak(List.of(sentence), List.of(tone(sentence))));
                    }
                }
                default -> { }
            }
        }

        JSONObject stt(boolean last) {
            String text = "（" + (mcp ? "语音" : "口述") + String.format(" %.1f 秒，", samples / (double) IN_RATE) + level(heard, samples) + "）";
            JSONObject message = new JSONObject().put("type", "stt").put("text", text).put("session_id", id);
            return mcp ? message : message.put("is_final", last);
        }

        void initialize() {
            String token = UUID.randomUUID().toString();
            visionTokens.put(token, true);
            JSONObject params = new JSONObject().put("protocolVersion", "2024-11-05")
                    .put("capabilities", new JSONObject().put("vision", new JSONObject()
                            .put("url", "https://" + HOST + "/vision/explain").put("token", token)))
                    .put("clientInfo", new JSONObject().put("name", "voice-cloud-stand-in").put("version", "1"));
            request("initialize", params, reply -> list(""));
        }

        void list(String cursor) {
            request("tools/list", cursor.isEmpty() ? new JSONObject() : new JSONObject().put("cursor", cursor), reply -> {
                JSONObject result = reply.optJSONObject("result");
                if (result == null) { log("tools/list 失败: " + reply); return; }
                JSONArray page = result.getJSONArray("tools");
                for (int i = 0; i < page.length(); i++) tools.put(page.getJSONObject(i).getString("name"), page.getJSONObject(i));
                if (!result.optString("nextCursor").isEmpty()) list(result.getString("nextCursor"));
                else log("手机提供 " + tools.size() + " 个工具: " + tools.keySet());
            });
        }

        synchronized void call(String name, JSONObject args, java.util.function.Consumer<JSONObject> then) {
            request("tools/call", new JSONObject().put("name", name).put("arguments", args), reply -> {
                log(name + " → " + reply.toString(2));
                if (then != null) then.accept(reply);
            });
        }

        void request(String method, JSONObject params, java.util.function.Consumer<JSONObject> then) {
            int number = nextId++;
            waiting.put(number, then);
            send(new JSONObject().put("type", "mcp").put("session_id", id).put("payload",
                    new JSONObject().put("jsonrpc", "2.0").put("id", number).put("method", method).put("params", params)));
        }

        void readReport(JSONObject reply) {
            JSONObject result = reply.optJSONObject("result");
            if (result == null || result.optBoolean("isError", true)) return;
            String text = new JSONObject(result.getJSONArray("content").getJSONObject(0).getString("text")).optString("analysis_text");
            List<String> sentences = new java.util.ArrayList<>();
            for (String s : text.split("(?<=[。！？；!?\\n])")) if (!s.isBlank()) sentences.add(s.trim());
            List<short[]> audio = new java.util.ArrayList<>();
            for (String s : sentences) audio.add(tone(s));
            voice.execute(() -> speak(sentences, audio));
        }

        /** One tts turn: start, then each sentence with its Opus audio paced in real time, then stop. */
        void speak(List<String> sentences, List<short[]> audio) {
            try {
                OpusEncoder encoder = new OpusEncoder(RATE, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
                byte[] packet = new byte[1276];
                send(new JSONObject().put("type", "tts").put("state", "start").put("session_id", id));
                for (int s = 0; s < sentences.size(); s++) {
                    send(new JSONObject().put("type", "tts").put("state", "sentence_start").put("text", sentences.get(s)).put("session_id", id));
                    log("说: " + sentences.get(s));
                    short[] pcm = audio.get(s);
                    for (int at = 0; at < pcm.length; at += FRAME) {
                        short[] frame = java.util.Arrays.copyOfRange(pcm, at, at + FRAME);
                        int size = encoder.encode(frame, 0, FRAME, packet, 0, packet.length);
                        socket.send(ByteString.of(packet, 0, size));
                        if (at >= FRAME * 8) Thread.sleep(60);
                    }
                }
                send(new JSONObject().put("type", "tts").put("state", "stop").put("session_id", id));
            } catch (InterruptedException ignored) {
            } catch (Exception e) { log("发声失败: " + e); }
        }

        void send(JSONObject message) { socket.send(message.toString()); }
    }

    /** Level of the audio heard: RMS in dBFS and the peak in percent of full scale. */
    static String level(short[] pcm, int count) {
        double sum = 0; int peak = 0;
        for (int i = 0; i < count; i++) { sum += (double) pcm[i] * pcm[i]; peak = Math.max(peak, Math.abs(pcm[i])); }
        if (count == 0 || peak == 0) return "完全静音";
        return String.format("平均电平 %.0f dBFS，峰值 %d%%", 20 * Math.log10(Math.sqrt(sum / count) / 32768), peak * 100 / 32768);
    }

    /** The heard 16 kHz audio at the reply rate (linear interpolation), at most 10 seconds. */
    static short[] resample(short[] pcm, int count) {
        int length = (int) Math.min((long) count * RATE / IN_RATE, RATE * 10L);
        short[] out = new short[length];
        for (int i = 0; i < length; i++) {
            double at = i * (double) IN_RATE / RATE; int k = (int) at; double f = at - k;
            out[i] = (short) (pcm[k] * (1 - f) + (k + 1 < count ? pcm[k + 1] : pcm[k]) * f);
        }
        return out;
    }

    /** A soft tone for a sentence: 90 ms per character (at most 8 s), pitch from the text's hash. */
    static short[] tone(String text) {
        int length = Math.min(RATE * 8, Math.max(FRAME, text.length() * RATE * 90 / 1000));
        double pitch = 220 + Math.floorMod(text.hashCode(), 220);
        short[] out = new short[length];
        for (int i = 0; i < length; i++) out[i] = (short) (6000 * Math.sin(2 * Math.PI * pitch * i / RATE));
        return out;
    }
}
