// Stand-in for the computer (desktop 语麦): LAN receiver on 8942 and, with ComputerWifi, Wi-Fi receiver on 8944.
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import okio.ByteString;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the computer side of the remote page: the desktop 语麦's LAN receiver on port
 * 8942 (HTTPS GET /challenge, POST /pair, wss /ws; RemoteTls and RemoteService) and its Wi-Fi
 * receiver on UDP/TCP 8944 (ComputerWifi). One identity certificate (stubs/target/computer.pem)
 * serves both; paired tokens are kept in stubs/target/computer.json. It prints every action,
 * pointer packet, key and text it gets and counts microphone audio. Its operator types on stdin:
 * `key` (new LAN pairing key), `y` / `n` (confirm or refuse a Wi-Fi pairing code), `identity`
 * (a new certificate, as a reinstalled computer has), `forget` (drop all pairings),
 * `update FILE.apk VERSION_CODE VERSION_NAME` (offer a package to LAN phones, served at
 * /update/&lt;sha256&gt;.apk as RemoteUpdates downloads it), `quit`.
 * Start it inside its network namespace: stubs/computer-netns.sh computer [--name NAME].
 */
public final class Computer {
    static final SecureRandom RANDOM = new SecureRandom();
    static final File STATE = new File(StubTls.DIR, "computer.json");
    static final File IDENTITY = new File(StubTls.DIR, "computer.pem");
    /** The receiver's actions as the LAN hello offers them (id, label); the page's presets use these ids. */
    static final String[][] ACTIONS = {{"up", "上"}, {"down", "下"}, {"left", "左"}, {"right", "右"},
            {"enter", "确认"}, {"ralnolor_assistant", "语麦对话"}, {"ralnolor_typing", "语音输入"},
            {"ralnolor_interrupt", "停止播报"}, {"desktop", "显示桌面"}, {"volume_up", "音量 +"},
            {"volume_down", "音量 −"}, {"mute", "静音"}, {"play_pause", "播放 / 暂停"}, {"switch", "切换窗口"},
            {"back", "返回 / Esc"}, {"dictation", "Windows语音输入"}};

    static String name = "语麦电脑";
    static HeldCertificate identity;
    static String fingerprint;
    static JSONObject state;
    static String pairingKey;
    static long keyExpires;
    /** The desktop 语麦's listen mode as the last assistant/typing action left it. */
    static String listenMode = "";
    static ComputerWifi wifi;
    /** The update package the operator offers (RemoteUpdates.offer), its bytes, the open LAN sessions. */
    static JSONObject update;
    static byte[] updateBytes;
    static final Set<WebSocket> sessions = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        String address = "0.0.0.0";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--name")) name = args[i + 1];
        }
        state = STATE.isFile() ? new JSONObject(Files.readString(STATE.toPath()))
                : new JSONObject().put("lan", new JSONArray()).put("wifi", new JSONObject());
        loadIdentity(false);
        MockWebServer lan = new MockWebServer();
        lan.useHttps(certificates().sslSocketFactory(), false);
        lan.setDispatcher(new Lan());
        lan.start(InetAddress.getByName(address), 8942);
        wifi = new ComputerWifi(address);
        wifi.start();
        log("电脑 " + name + " · 局域网接收端 8942，Wi-Fi 接收端 UDP/TCP 8944，地址 " + address);
        newKey();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("key")) newKey();
            else if (line.equals("y") || line.equals("n")) wifi.confirm(line.equals("y"));
            else if (line.equals("identity")) loadIdentity(true);
            else if (line.startsWith("update ")) offer(line.split("\\s+"));
            else if (line.equals("forget")) {
                synchronized (Computer.class) { state.put("lan", new JSONArray()).put("wifi", new JSONObject()); save(); }
                log("已清除全部配对");
            } else if (line.equals("quit")) break;
            else if (!line.isEmpty()) log("命令：key | y | n | identity | forget | update 文件 版本号 版本名 | quit");
        }
        wifi.close();
        lan.shutdown();
        System.exit(0);
    }

    /** Reads the saved identity; a fresh one is only saved, the running receivers keep theirs. */
    static synchronized void loadIdentity(boolean fresh) throws Exception {
        if (fresh || !IDENTITY.isFile()) {
            HeldCertificate made = new HeldCertificate.Builder().commonName(name).signedBy(StubTls.root()).build();
            Files.writeString(IDENTITY.toPath(), made.certificatePem() + made.privateKeyPkcs8Pem(), StandardCharsets.US_ASCII);
            if (fresh) {
                log("已生成新证书，重启后生效；已配对的手机会看到电脑身份变化");
                return;
            }
        }
        identity = HeldCertificate.decode(Files.readString(IDENTITY.toPath()));
        fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(identity.certificate().getEncoded()));
        log("电脑证书指纹 " + fingerprint);
    }

    static HandshakeCertificates certificates() {
        return new HandshakeCertificates.Builder().heldCertificate(identity).build();
    }

    static void offer(String[] words) {
        try {
            byte[] bytes = Files.readAllBytes(new File(words[1]).toPath());
            JSONObject offer = new JSONObject().put("version_code", Integer.parseInt(words[2])).put("version_name", words[3])
                    .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes))).put("size", bytes.length);
            synchronized (Computer.class) {
                update = offer;
                updateBytes = bytes;
            }
            for (WebSocket socket : sessions) socket.send(new JSONObject(offer.toString()).put("type", "update").toString());
            log("提供更新包 " + offer);
        } catch (Exception error) {
            log("用法：update 文件.apk 版本号 版本名（" + error + "）");
        }
    }

    static synchronized void newKey() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) key.append(alphabet.charAt(RANDOM.nextInt(32)));
        pairingKey = key.toString();
        keyExpires = System.currentTimeMillis() + 10 * 60_000L;
        log("局域网配对密钥（10 分钟内有效，用一次）：" + pairingKey.replaceAll("(.{4})(?!$)", "$1-"));
    }

    static synchronized void save() throws Exception {
        Files.writeString(STATE.toPath(), state.toString(2), StandardCharsets.UTF_8);
    }

    static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return hex(bytes);
    }

    static String hex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte item : value) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    static String proof(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    static boolean same(String a, String b) {
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.US_ASCII), b.getBytes(StandardCharsets.US_ASCII));
    }

    static String label(String id) {
        for (String[] action : ACTIONS) if (action[0].equals(id)) return action[1];
        return null;
    }

    /** Carries out one action of either receiver; returns an error text or null when done. */
    static synchronized String act(String id, String chord) {
        // In this stub an action or hotkey is only logged, and the assistant and typing actions
        // set listenMode; no key, hotkey or desktop command reaches the machine, whereas the
        // desktop receiver carries the action out.
        if ("hotkey".equals(id)) {
            if (chord == null || chord.isEmpty() || chord.length() > 60) return "快捷键无效";
            log("快捷键 " + chord);
            return null;
        }
        String label = label(id);
        if (label == null) return "电脑不支持该动作：" + id;
        if (id.equals("ralnolor_assistant")) listenMode = "xiaozhi";
        if (id.equals("ralnolor_typing")) listenMode = "typing";
        log("动作 " + id + "（" + label + "）");
        return null;
    }

    static synchronized JSONObject desktop() throws Exception {
        return new JSONObject().put("available", true).put("listen_mode", listenMode)
                .put("connected", !listenMode.isEmpty());
    }

    static void log(String text) {
        System.out.println(String.format(Locale.ROOT, "[%tT] ", System.currentTimeMillis()) + text);
    }

    /** Counts 16-bit mono microphone audio of one session and reports its seconds and level. */
    static final class Audio {
        long bytes;
        private long squares, samples, reported;

        void add(byte[] data, int offset, int length) {
            for (int i = offset; i + 1 < offset + length; i += 2) {
                long sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
                squares += sample * sample;
                samples++;
            }
            bytes += length;
            // One line per five seconds of 16 kHz audio.
            if (bytes - reported >= 160_000) report("麦克风音频");
        }

        void report(String what) {
            double level = samples == 0 ? 0 : Math.sqrt((double) squares / samples);
            log(String.format(Locale.ROOT, "%s：%.1f 秒，%d 字节，平均电平 %.0f", what, bytes / 32_000d, bytes, level));
            reported = bytes;
            squares = 0;
            samples = 0;
        }
    }

    /** The LAN receiver of RemoteTls/RemoteService. */
    static final class Lan extends Dispatcher {
        @Override public MockResponse dispatch(RecordedRequest request) {
            try {
                String path = request.getPath();
                if ("GET".equals(request.getMethod()) && "/challenge".equals(path)) {
                    return json(200, new JSONObject().put("protocol", 1).put("fingerprint", fingerprint));
                }
                if ("POST".equals(request.getMethod()) && "/pair".equals(path)) return pair(request);
                String auth = request.getHeader("Authorization");
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
                if ("GET".equals(request.getMethod()) && path != null && path.startsWith("/update/")) {
                    synchronized (Computer.class) {
                        if (!paired(token) || update == null || !path.equals("/update/" + update.getString("sha256") + ".apk")) {
                            return json(404, new JSONObject().put("error", "没有该安装包"));
                        }
                        log("局域网：手机下载更新包 " + update.getString("version_name"));
                        return new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                                .setBody(new Buffer().write(updateBytes));
                    }
                }
                if ("GET".equals(request.getMethod()) && "/ws".equals(path)) {
                    if (!paired(token)) {
                        log("局域网：拒绝未配对的连接");
                        return json(401, new JSONObject().put("error", "未配对"));
                    }
                    return new MockResponse().withWebSocketUpgrade(new Session());
                }
                return json(404, new JSONObject().put("error", "not found"));
            } catch (Exception error) {
                return new MockResponse().setResponseCode(400);
            }
        }

        private MockResponse pair(RecordedRequest request) throws Exception {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            String nonce = body.optString("nonce"), key;
            synchronized (Computer.class) {
                key = System.currentTimeMillis() < keyExpires ? pairingKey : null;
                if (key == null || nonce.isEmpty()
                        || !same(proof(key, "client:" + fingerprint + ":" + nonce), body.optString("proof"))) {
                    log("局域网：配对证明不符或密钥已过期，拒绝");
                    return json(403, new JSONObject().put("error", "配对密钥错误"));
                }
                pairingKey = null;
                keyExpires = 0;
            }
            String token = random();
            synchronized (Computer.class) {
                state.getJSONArray("lan").put(token);
                save();
            }
            log("局域网：手机已配对（密钥已用掉，输入 key 生成新的）");
            return json(200, new JSONObject().put("token", token).put("fingerprint", fingerprint).put("protocol", 1)
                    .put("proof", proof(key, "server:" + fingerprint + ":" + nonce + ":" + token)));
        }

        private static boolean paired(String token) {
            synchronized (Computer.class) {
                JSONArray tokens = state.getJSONArray("lan");
                for (int i = 0; i < tokens.length(); i++) if (same(tokens.getString(i), token)) return true;
                return false;
            }
        }

        private static MockResponse json(int code, JSONObject body) {
            return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString());
        }
    }

    /** One wss /ws session: hello, action receipts, mic state, pong with the audio count. */
    static final class Session extends WebSocketListener {
        private Audio audio;
        private boolean mic;

        @Override public void onOpen(WebSocket socket, Response response) {
            try {
                JSONArray actions = new JSONArray();
                for (String[] action : ACTIONS) actions.put(new JSONObject().put("id", action[0]).put("label", action[1]));
                synchronized (Computer.class) {
                    socket.send(new JSONObject().put("type", "hello").put("protocol", 1).put("computer", name)
                            .put("actions", actions).put("hotkeys", true).put("updates", true)
                            .put("update", update).put("desktop", desktop()).toString());
                }
                sessions.add(socket);
                log("局域网：手机已连接");
            } catch (Exception error) {
                socket.close(1011, "hello");
            }
        }

        @Override public synchronized void onMessage(WebSocket socket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String type = message.optString("type"), id = message.optString("request_id");
                if (type.equals("action")) {
                    String error = act(message.optString("action"), message.optString("chord", null));
                    socket.send((error == null ? new JSONObject().put("type", "action").put("action", message.optString("action"))
                            : new JSONObject().put("type", "error").put("error", error)).put("request_id", id).toString());
                } else if (type.equals("mic_start")) {
                    mic = true;
                    audio = new Audio();
                    log("局域网：远程麦克风开启，音频写入虚拟麦克风");
                    socket.send(new JSONObject().put("type", "mic").put("request_id", id).put("active", true).toString());
                } else if (type.equals("mic_stop")) {
                    if (mic) audio.report("局域网：远程麦克风关闭，共收到");
                    mic = false;
                    socket.send(new JSONObject().put("type", "mic").put("request_id", id).put("active", false).toString());
                } else if (type.equals("ping")) {
                    socket.send(new JSONObject().put("type", "pong").put("frames", audio == null ? 0 : audio.bytes / 2)
                            .put("desktop", desktop()).toString());
                } else {
                    socket.send(new JSONObject().put("type", "error").put("error", "电脑不认识该消息").toString());
                }
            } catch (Exception error) {
                socket.close(1002, "protocol");
            }
        }

        @Override public synchronized void onMessage(WebSocket socket, ByteString bytes) {
            if (!mic) return;
            byte[] data = bytes.toByteArray();
            audio.add(data, 0, data.length);
        }

        @Override public synchronized void onClosed(WebSocket socket, int code, String reason) { end(socket); }

        @Override public synchronized void onFailure(WebSocket socket, Throwable error, Response response) { end(socket); }

        private void end(WebSocket socket) {
            sessions.remove(socket);
            if (mic) audio.report("局域网：连接结束，麦克风共收到");
            mic = false;
            log("局域网：手机已断开");
        }
    }
}
