/*
 * Runs a five-second UDP discovery that broadcasts a JSON request with a random nonce and collects
 * matching computer replies. search repeatedly sends to each target from targets, receives through
 * a Transport, validates each reply with parse and keys survivors by host; Clock and Cancellation
 * are injected so the loop can run without real time or sockets. Result counts sends, replies and
 * rejections and turns them into a user message and a diagnostic text. Udp is the socket-backed
 * Transport.
 */
package cn.ralnolor.xiaozhi;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class WifiDiscoveryCore {
    static final class Reply {
        final String source; final int port; final byte[] bytes;
        Reply(String source, int port, byte[] bytes) { this.source = source; this.port = port; this.bytes = bytes; }
    }

    interface Transport extends AutoCloseable {
        void send(String host, byte[] bytes) throws IOException;
        Reply receive() throws IOException;
        @Override void close();
    }

    interface Clock { long millis(); }

    interface Cancellation { boolean cancelled(); }

    static final class Computer {
        final String host; final String name; final String pin; final boolean paired;
        Computer(String host, String name, String pin, boolean paired) { this.host = host; this.name = name; this.pin = pin; this.paired = paired; }
    }

    /**
     * Thrown by parse when a reply from the saved host carries a different fingerprint than the
     * one saved.
     */
    static final class IdentityChanged extends Exception {}

    static final class Result {
        final List<Computer> computers = new ArrayList<>();
        int sent; int received; int rejected; int sendErrors;
        boolean unicast; boolean identityChanged; boolean cancelled;
        String error = ""; String localAddress = "";

        /**
         * Checks run in priority order: cancellation, then an error, then found computers, then an
         * identity mismatch, then whether anything was sent.
         */
        String summary() {
            if (cancelled) return "搜索已取消";
            if (!error.isEmpty()) return error;
            if (!computers.isEmpty()) return "本次发现 " + computers.size() + " 台在线电脑";
            if (identityChanged) return "已保存地址的电脑身份不一致；原配对信息保留，未自动连接。";
            if (sent == 0) return "搜索请求未发出，请确认手机已连接 Wi-Fi";
            return unicast ? "本次未发现在线电脑；也已尝试已保存的电脑地址。"
                    : "本次未发现在线电脑，请确认电脑语麦已开启 Wi-Fi 接收。";
        }

        String diagnostic() {
            return summary() + "\n手机地址：" + (localAddress.isEmpty() ? "无法读取" : localAddress)
                    + "\n请求已发送：" + sent + "，收到：" + received + "，无效回复：" + rejected
                    + "，发送失败：" + sendErrors
                    + "\n已保存地址探测：" + (unicast ? "已尝试" : "未使用");
        }
    }

    /**
     * Order is saved host first, then the limited broadcast, then the subnet broadcast; the set
     * drops duplicates, such as a saved host equal to the broadcast address.
     */
    static LinkedHashSet<String> targets(String network, WifiSavedComputer saved) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (saved != null) out.add(saved.host);
        out.add("255.255.255.255");
        // Only a dotted quad is resolved, so no name lookup is attempted.
        if (network != null && network.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            try {
                InetAddress address = InetAddress.getByName(network);
                if (address instanceof Inet4Address) out.add(address.getHostAddress());
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Accepts a reply only from the protocol port, 1 to 1024 bytes long, with the expected
     * service, version 1, the request's nonce and the protocol port in its body.
     */
    static Computer parse(Reply reply, String nonce, WifiSavedComputer saved) throws Exception {
        if (reply.port != WifiProtocol.PORT || reply.bytes.length == 0 || reply.bytes.length > 1024)
            throw new IllegalArgumentException("unexpected response");
        String host = WifiProtocol.address(reply.source);
        JSONObject json = new JSONObject(new String(reply.bytes, StandardCharsets.UTF_8));
        if (!"ralnolor-wifi".equals(json.optString("service")) || json.optInt("version") != 1
                || !nonce.equals(json.optString("nonce")) || json.optInt("port") != WifiProtocol.PORT)
            throw new IllegalArgumentException("unexpected response");
        String pin = json.optString("fingerprint");
        if (!WifiProtocol.fingerprint(pin)) throw new IllegalArgumentException("invalid identity");
        if (saved != null && host.equals(saved.host) && !pin.equals(saved.pin)) throw new IdentityChanged();
        // Control characters are stripped and the name cut to 48 characters before display.
        String name = json.optString("name", "电脑").replaceAll("[\\p{Cntrl}]", "");
        if (name.length() > 48) name = name.substring(0, 48);
        // Marked paired only when the fingerprint equals the saved one.
        return new Computer(host, name, pin, saved != null && pin.equals(saved.pin));
    }

    static Result search(Transport transport, Clock clock, Cancellation cancellation,
            String network, WifiSavedComputer saved) throws Exception {
        Result result = new Result(); result.unicast = saved != null;
        // The nonce ties replies to this search; replies with any other nonce are rejected in
        // parse.
        String nonce = WifiProtocol.random().substring(0, 32);
        byte[] request = new JSONObject().put("service", "ralnolor-wifi-discover")
                .put("version", 1).put("nonce", nonce)
                .toString().getBytes(StandardCharsets.UTF_8);
        LinkedHashSet<String> targets = targets(network, saved);
        Map<String, Computer> found = new LinkedHashMap<>();
        // nextSend starts at 0 so the first round is sent immediately.
        long deadline = clock.millis() + 5_000L, nextSend = 0L;
        try {
            while (clock.millis() < deadline && !cancellation.cancelled()) {
                if (clock.millis() >= nextSend) {
                    for (String host : targets) {
                        if (cancellation.cancelled()) break;
                        try { transport.send(host, request); result.sent++; }
                        catch (IOException ignored) { result.sendErrors++; }
                    }
                    // Resends every 1300 ms; within the 5000 ms window that gives rounds near 0,
                    // 1300, 2600 and 3900 ms.
                    nextSend = clock.millis() + 1_300;
                }
                Reply reply;
                try { reply = transport.receive(); }
                catch (SocketTimeoutException waiting) { continue; }
                catch (IOException interrupted) { result.error = "搜索接收失败，请确认 Wi-Fi 连接后重试。"; break; }
                result.received++;
                // Keyed by host, so a later valid reply from the same computer replaces the
                // earlier one.
                try { Computer value = parse(reply, nonce, saved); found.put(value.host, value); }
                catch (IdentityChanged identityChanged) { result.rejected++; result.identityChanged = true; }
                catch (Exception ignored) { result.rejected++; }
            }
        } finally { transport.close(); }
        // Reads cancellation again after the loop, so a cancel that ended the loop is recorded.
        result.cancelled = cancellation.cancelled(); result.computers.addAll(found.values());
        return result;
    }

    static final class Udp implements Transport {
        private final DatagramSocket socket;
        Udp() throws IOException {
            socket = new DatagramSocket();
            // The socket is closed if setup fails, since the constructor would otherwise leak it.
            try { socket.setBroadcast(true); socket.setSoTimeout(300); }
            catch (IOException | SecurityException error) { socket.close(); throw error; }
        }
        public void send(String host, byte[] bytes) throws IOException {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), WifiProtocol.PORT));
        }
        public Reply receive() throws IOException {
            byte[] buffer = new byte[1024]; DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Copies only the bytes received; larger datagrams arrive truncated to the 1024-byte
            // buffer.
            return new Reply(packet.getAddress().getHostAddress(), packet.getPort(), Arrays.copyOf(buffer, packet.getLength()));
        }
        public void close() { socket.close(); }
    }
}
