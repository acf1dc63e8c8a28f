// Stand-in for the desktop 语麦's Wi-Fi receiver on UDP/TCP 8944 (part of stubs.Computer).
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import javax.net.ssl.SSLSocket;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the desktop 语麦's Wi-Fi receiver (port 8944), part of the computer stand-in
 * (Computer): the UDP search reply that WifiDiscoveryCore parses and the TLS session of
 * WifiRemoteService, framed as WifiProtocol frames them.
 */
final class ComputerWifi {
    private final String address;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private volatile CompletableFuture<Boolean> pending;

    ComputerWifi(String address) { this.address = address; }

    void start() throws Exception {
        // Bound to the wildcard address, so the phone's 255.255.255.255 search arrives.
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), 8944));
        tcp = Computer.certificates().sslContext().getServerSocketFactory()
                .createServerSocket(8944, 16, InetAddress.getByName(address));
        thread("wifi-search", this::search);
        thread("wifi-accept", this::accept);
    }

    void close() {
        udp.close();
        try { tcp.close(); } catch (IOException ignored) {}
    }

    private static void thread(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void search() {
        byte[] buffer = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                JSONObject request = new JSONObject(new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8));
                if (!"ralnolor-wifi-discover".equals(request.optString("service")) || request.optInt("version") != 1) continue;
                byte[] reply = new JSONObject().put("service", "ralnolor-wifi").put("version", 1)
                        .put("nonce", request.optString("nonce")).put("port", 8944)
                        .put("fingerprint", Computer.fingerprint).put("name", Computer.name)
                        .toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                Computer.log("Wi-Fi：回复 " + packet.getAddress().getHostAddress() + " 的搜索");
            } catch (IOException closed) {
                if (udp.isClosed()) return;
            } catch (Exception ignored) {
                // Not a search request.
            }
        }
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket socket = tcp.accept();
                thread("wifi-session", () -> session((SSLSocket) socket));
            } catch (IOException closed) {
                if (tcp.isClosed()) return;
            }
        }
    }

    /** The operator's answer to the pairing waiting for confirmation. */
    void confirm(boolean yes) {
        CompletableFuture<Boolean> waiting = pending;
        if (waiting == null) Computer.log("没有等待确认的配对");
        else waiting.complete(yes);
    }

    private void session(SSLSocket socket) {
        String phone = socket.getInetAddress().getHostAddress();
        Computer.Audio audio = null;
        boolean mic = false;
        try (socket) {
            socket.startHandshake();
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            JSONObject first = message(read(in));
            String type = first.optString("type");
            if (first.optInt("version") != 1) {
                send(out, error("协议版本不支持"));
                return;
            } else if (type.equals("pair")) {
                if (!pair(first, phone, out)) return;
            } else if (type.equals("auth")) {
                String name = known(first.optString("token"));
                if (name == null) {
                    Computer.log("Wi-Fi：" + phone + " 的配对已失效，拒绝");
                    send(out, error("电脑上没有这份配对，请重新配对"));
                    return;
                }
                send(out, new JSONObject().put("type", "auth").put("ok", true));
                Computer.log("Wi-Fi：已配对手机 " + name + "（" + phone + "）验证通过");
            } else {
                send(out, error("请先配对"));
                return;
            }
            JSONObject hello = message(read(in));
            if (!"hello".equals(hello.optString("type")) || hello.optInt("version") != 1) {
                send(out, error("协议版本不支持"));
                return;
            }
            JSONArray actions = new JSONArray();
            for (String[] action : Computer.ACTIONS) actions.put(new JSONObject().put("id", action[0]).put("label", action[1]));
            send(out, new JSONObject().put("type", "hello").put("version", 1).put("computer", Computer.name)
                    .put("touchpad", true).put("drag", true).put("hotkeys", true).put("actions", actions));
            Computer.log("Wi-Fi：" + phone + " 已连接");
            while (true) {
                byte[] frame = read(in);
                if (frame[0] == 2) {
                    Computer.log("Wi-Fi 指针 " + pointer(Arrays.copyOfRange(frame, 1, frame.length)));
                } else if (frame[0] == 3) {
                    if (mic) audio.add(frame, 1, frame.length - 1);
                } else {
                    JSONObject message = message(frame);
                    type = message.optString("type");
                    String id = message.optString("request_id");
                    if (type.equals("action")) {
                        String error = Computer.act(message.optString("action"), message.optString("chord", null));
                        send(out, (error == null ? new JSONObject().put("type", "action").put("action", message.optString("action"))
                                : error(error)).put("request_id", id));
                    } else if (type.equals("mic_start")) {
                        mic = true;
                        audio = new Computer.Audio();
                        Computer.log("Wi-Fi：远程麦克风开启，音频写入虚拟麦克风");
                        send(out, new JSONObject().put("type", "mic").put("request_id", id).put("active", true));
                    } else if (type.equals("mic_stop")) {
                        if (mic) audio.report("Wi-Fi：远程麦克风关闭，共收到");
                        mic = false;
                        send(out, new JSONObject().put("type", "mic").put("request_id", id).put("active", false));
                    } else if (type.equals("ping")) {
                        send(out, new JSONObject().put("type", "pong").put("frames", audio == null ? 0 : audio.bytes / 2));
                    } else {
                        send(out, error("电脑不认识该消息"));
                    }
                }
            }
        } catch (Exception error) {
            if (mic) audio.report("Wi-Fi：连接结束，麦克风共收到");
            Computer.log("Wi-Fi：" + phone + " 会话结束（" + error + "）");
        }
    }

    /** PAIR_REPLY, then the operator compares the code on both screens; CONFIRM carries the token. */
    private boolean pair(JSONObject request, String phone, OutputStream out) throws Exception {
        String device = request.optString("device"), nonce = request.optString("nonce");
        String name = request.optString("name", "手机").replaceAll("[\\p{Cntrl}]", "");
        if (!device.matches("[0-9a-f]{64}") || !nonce.matches("[0-9a-f]{64}")) {
            send(out, error("配对请求无效"));
            return false;
        }
        String fingerprint = Computer.fingerprint;
        send(out, new JSONObject().put("type", "pair").put("version", 1).put("fingerprint", fingerprint).put("name", Computer.name));
        String code = code(device, fingerprint, nonce);
        CompletableFuture<Boolean> answer = new CompletableFuture<>();
        synchronized (this) {
            if (pending != null) {
                send(out, error("电脑正在确认另一台手机，请稍后重试"));
                return false;
            }
            pending = answer;
        }
        Computer.log("Wi-Fi：手机 " + name + "（" + phone + "）请求配对，核对数字 " + code + "；两端一致输入 y，否则 n");
        boolean yes;
        try {
            yes = answer.get(90, TimeUnit.SECONDS);
        } catch (TimeoutException late) {
            yes = false;
        } finally {
            synchronized (this) { pending = null; }
        }
        if (!yes) {
            Computer.log("Wi-Fi：已拒绝 " + name + " 的配对");
            send(out, error("电脑端已拒绝或未及时确认配对"));
            return false;
        }
        String token = Computer.random();
        synchronized (Computer.class) {
            Computer.state.getJSONObject("wifi").put(token, new JSONObject().put("device", device).put("name", name));
            Computer.save();
        }
        send(out, new JSONObject().put("type", "paired").put("code", code).put("token", token));
        Computer.log("Wi-Fi：已与 " + name + " 配对");
        return true;
    }

    private static String known(String token) {
        synchronized (Computer.class) {
            JSONObject tokens = Computer.state.getJSONObject("wifi");
            for (String key : tokens.keySet()) {
                if (Computer.same(key, token)) return tokens.getJSONObject(key).optString("name", "手机");
            }
            return null;
        }
    }

    /** The six digits both screens show, as WifiProtocol.code computes them. */
    static String code(String device, String fingerprint, String nonce) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("ralnolor-wifi-1:" + device + ":" + fingerprint + ":" + nonce).getBytes(StandardCharsets.UTF_8));
        long value = ((digest[0] & 0xffL) << 24) | ((digest[1] & 0xffL) << 16) | ((digest[2] & 0xffL) << 8) | (digest[3] & 0xffL);
        return String.format(Locale.ROOT, "%06d", value % 1_000_000L);
    }

    /** Decodes one PointerProtocol packet as the computer would carry it out. */
    static String pointer(byte[] p) {
        // This stub only turns the packet into a log line; it moves no pointer, clicks, scrolls or
        // types nothing, whereas the desktop receiver carries the packet out.
        int type = p.length > 0 ? p[0] & 0xff : 0;
        if (type == 0xF4 && p.length == 5) {
            int x = (short) ((p[1] & 0xff) | (p[2] << 8)), y = (short) ((p[3] & 0xff) | (p[4] << 8));
            if (Math.abs(x) <= 2048 && Math.abs(y) <= 2048) return "移动 dx=" + x + " dy=" + y;
        } else if (type == 0xF5 && p.length == 2 && p[1] >= 1 && p[1] <= 4) {
            return new String[]{"左键单击", "右键单击", "按下左键", "松开左键"}[p[1] - 1];
        } else if (type == 0xF6 && p.length == 2 && p[1] >= -10 && p[1] <= 10) {
            return "滚轮 " + p[1];
        } else if (type == 0xF7 && p.length == 5) {
            int c = (p[1] & 0xff) | ((p[2] & 0xff) << 8) | ((p[3] & 0xff) << 16) | ((p[4] & 0xff) << 24);
            if (c >= 32 && c <= 0x10FFFF && (c < 0xD800 || c > 0xDFFF)) return "文字 「" + new String(Character.toChars(c)) + "」";
        } else if (type == 0xF8 && p.length == 2) {
            if (p[1] == 8) return "按键 Backspace";
            if (p[1] == 9) return "按键 Tab";
            if (p[1] == 13) return "按键 Enter";
            if (p[1] == 27) return "按键 Esc";
        }
        return "无效指针包 " + Computer.hex(p) + "，已忽略";
    }

    private static JSONObject error(String text) throws Exception {
        return new JSONObject().put("type", "error").put("error", text);
    }

    private static JSONObject message(byte[] frame) throws Exception {
        if (frame.length < 2 || frame[0] != 1) throw new IOException("不是 JSON 帧");
        return new JSONObject(new String(frame, 1, frame.length - 1, StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, JSONObject message) throws IOException {
        byte[] json = message.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[json.length + 1];
        frame[0] = 1;
        System.arraycopy(json, 0, frame, 1, json.length);
        synchronized (out) { write(out, frame); }
    }

    static void write(OutputStream output, byte[] data) throws IOException {
        if (data.length < 1 || data.length > 8192) throw new IOException("frame length");
        byte[] framed = new byte[4 + data.length];
        framed[0] = (byte) (data.length >>> 24);
        framed[1] = (byte) (data.length >>> 16);
        framed[2] = (byte) (data.length >>> 8);
        framed[3] = (byte) data.length;
        System.arraycopy(data, 0, framed, 4, data.length);
        output.write(framed);
        output.flush();
    }

    static byte[] read(InputStream input) throws IOException {
        DataInputStream stream = new DataInputStream(input);
        int length = stream.readInt();
        if (length < 1 || length > 8192) throw new IOException("frame length");
        byte[] result = new byte[length];
        stream.readFully(result);
        return result;
    }
}
