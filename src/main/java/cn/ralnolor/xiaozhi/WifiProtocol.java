/*
 * Provides the framing, hashing and validation helpers for the Wi-Fi control session. Each message
 * is sent as a 4-byte big-endian length followed by a body of 1 to MAX bytes, written by write and
 * read back by read. The body is a one-byte type followed by a payload, and JSON messages use type
 * 1, built by json and parsed by message. hex, random and sha all yield lowercase hex, so 32-byte
 * values become the 64-character strings that fingerprint accepts.
 */
package cn.ralnolor.xiaozhi;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

/** Wire and protocol primitives for the Wi-Fi control session. */
final class WifiProtocol {
    static final int PORT = 8944;
    /**
     * Upper bound in bytes on a framed body; write and read both reject anything larger, and both
     * reject an empty body.
     */
    static final int MAX = 8 * 1024;

    static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder();
        for (byte item : value) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return builder.toString();
    }

    static String random() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    static String sha(byte[] value) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    static String code(String androidFingerprint, String computerFingerprint, String clientNonce) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("ralnolor-wifi-1:" + androidFingerprint + ":" + computerFingerprint + ":" + clientNonce)
                .getBytes(StandardCharsets.UTF_8));
        // Takes the first four digest bytes as an unsigned big-endian number and keeps its last
        // six decimal digits, zero-padded; for bytes 00 00 00 2A the value is 42 and the code is
        // "000042".
        long value = ((digest[0] & 0xffL) << 24) | ((digest[1] & 0xffL) << 16)
                | ((digest[2] & 0xffL) << 8) | (digest[3] & 0xffL);
        return String.format(Locale.ROOT, "%06d", value % 1_000_000L);
    }

    static void write(OutputStream output, byte[] data) throws IOException {
        int length = data.length;
        if (length < 1 || length > MAX) throw new IOException("消息长度无效");
        byte[] framed = new byte[4 + length];
        // The length goes out big-endian so that read's DataInputStream.readInt recovers it; a
        // 300-byte body gets the prefix 00 00 01 2C.
        framed[0] = (byte) (length >>> 24);
        framed[1] = (byte) (length >>> 16);
        framed[2] = (byte) (length >>> 8);
        framed[3] = (byte) length;
        System.arraycopy(data, 0, framed, 4, length);
        output.write(framed);
        output.flush();
    }

    static byte[] read(InputStream input) throws IOException {
        DataInputStream stream = new DataInputStream(input);
        int length = stream.readInt();
        // The length is checked before allocating, so a negative or oversized prefix never sizes
        // the buffer; readFully then blocks until the whole body arrives, or throws EOFException
        // if the stream ends first.
        if (length < 1 || length > MAX) throw new IOException("消息长度无效");
        byte[] result = new byte[length];
        stream.readFully(result);
        return result;
    }

    static byte[] json(JSONObject value) { return packet(1, value.toString().getBytes(StandardCharsets.UTF_8)); }

    static byte[] packet(int type, byte[] payload) {
        byte[] result = new byte[payload.length + 1];
        result[0] = (byte) type;
        System.arraycopy(payload, 0, result, 1, payload.length);
        return result;
    }

    static JSONObject message(byte[] value) throws Exception {
        // Requires type byte 1 and at least one payload byte, and decodes the rest as UTF-8 JSON.
        if (value.length < 2 || value[0] != 1) throw new IOException("电脑回复格式无效");
        return new JSONObject(new String(value, 1, value.length - 1, StandardCharsets.UTF_8));
    }

    static boolean fingerprint(String value) {
        return value != null && value.matches("[0-9a-f]{64}");
    }

    static String address(String value) {
        return RemoteProtocol.host(value);
    }
}
