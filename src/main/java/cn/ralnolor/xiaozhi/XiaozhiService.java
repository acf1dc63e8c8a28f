/*
 * Keeps a persistent device identity in SharedPreferences and uses it for HTTP calls through
 * OkHttp. On first use the constructor creates the identity, a client UUID, a random locally
 * administered MAC as the device id and a 32-byte hex key, unless an existing one is required; it
 * then derives the serial from the MAC. discover posts board and firmware details, activate
 * answers the activation challenge with an HMAC, and socketRequest turns the websocket section of
 * the discovery reply into an authenticated WebSocket request, as discoverBoundSocket does for an
 * identity that is already bound.
 */
package cn.ralnolor.xiaozhi;

import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class XiaozhiService {
    private static final String OTA = "https://api.tenclass.net/xiaozhi/ota/";
    private static final String BOARD = "bread-compact-wifi";
    private static final String VERSION = "2.0.0";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final String clientId;
    private final String deviceId;
    private final String key;
    private final String serial;

    XiaozhiService(SharedPreferences preferences) throws Exception {
        this(preferences, false);
    }

    XiaozhiService(SharedPreferences preferences, boolean requireExistingIdentity) throws Exception {
        // Only an absent or empty client id triggers creating a new identity; the device and key
        // entries are not consulted here.
        if (preferences.getString("client", "").isEmpty()) {
            if (requireExistingIdentity) throw new IOException("原小麦设备尚未绑定");
            SecureRandom random = new SecureRandom();
            byte[] mac = new byte[6];
            byte[] serialKey = new byte[32];
            random.nextBytes(mac);
            random.nextBytes(serialKey);
            // Clears the multicast bit and sets the locally administered bit of the first octet;
            // for example, 0x5B becomes 0x5A.
            mac[0] = (byte) ((mac[0] & 0xfc) | 2);
            // Inserts a colon after every byte pair except the last, so "0a1b2c3d4e5f" becomes
            // "0a:1b:2c:3d:4e:5f".
            String newDevice = hex(mac).replaceAll("(..)(?!$)", "$1:");
            // commit writes synchronously and reports success, so a failed save throws rather than
            // continuing with an identity that would be regenerated on the next start.
            if (!preferences.edit()
                    .putString("client", UUID.randomUUID().toString())
                    .putString("device", newDevice)
                    .putString("key", hex(serialKey))
                    .commit()) {
                throw new IOException("无法保存设备身份");
            }
        }
        clientId = preferences.getString("client", "");
        deviceId = preferences.getString("device", "");
        key = preferences.getString("key", "");
        if (requireExistingIdentity
                && (clientId.isEmpty() || deviceId.isEmpty() || !key.matches("[0-9a-f]{64}"))) {
            throw new IOException("原小麦设备身份不可用");
        }
        // The serial is "SN-", then the first eight hex digits of the MD5 of the colon-free MAC in
        // uppercase, then "-" and that MAC in lowercase, such as "SN-XXXXXXXX-0a1b2c3d4e5f".
        String mac = deviceId.replace(":", "");
        String digest = hex(MessageDigest.getInstance("MD5")
                .digest(mac.getBytes(StandardCharsets.UTF_8))).substring(0, 8).toUpperCase(Locale.ROOT);
        serial = "SN-" + digest + "-" + mac;
    }

    /**
     * Applies the same checks the constructor enforces when an existing identity is required,
     * without creating one.
     */
    static boolean hasBoundIdentity(SharedPreferences preferences) {
        return !preferences.getString("client", "").isEmpty()
                && !preferences.getString("device", "").isEmpty()
                && preferences.getString("key", "").matches("[0-9a-f]{64}");
    }

    // Uses an already bound identity; fails instead of falling back when the cloud
    // asks for rebinding or returns no socket token.
    Request discoverBoundSocket(OkHttpClient client) throws Exception {
        JSONObject discovery = discover(client);
        JSONObject activation = discovery.optJSONObject("activation");
        JSONObject websocket = discovery.optJSONObject("websocket");
        // The rebinding check runs first, so a reply that has both an activation code and a token
        // still fails.
        if (activation != null && !activation.optString("code").isEmpty()) {
            throw new IllegalStateException("小麦云要求重新绑定设备");
        }
        if (websocket == null || websocket.optString("token").isEmpty()) {
            throw new IllegalStateException("小麦云未返回有效的语音连接信息");
        }
        return socketRequest(discovery);
    }

    private Request.Builder identified(String url) {
        return new Request.Builder().url(url)
                .header("Device-Id", deviceId)
                .header("Client-Id", clientId);
    }

    JSONObject discover(OkHttpClient client) throws Exception {
        JSONObject payload = new JSONObject()
                .put("application", new JSONObject()
                        .put("version", VERSION)
                        .put("elf_sha256", key))
                .put("board", new JSONObject()
                        .put("type", BOARD)
                        .put("name", "RalnoLor-Android")
                        .put("ip", "")
                        .put("mac", deviceId));
        Request request = identified(OTA)
                .header("Activation-Version", "2.0.0")
                .header("User-Agent", BOARD + "/RalnoLor-Android-0.7.0")
                .header("Accept-Language", "zh-CN")
                .post(body(payload)).build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status or a missing body fails with the HTTP code; because the body is
            // parsed inside try-with-resources, the response is closed on every path.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("语麦服务配置请求失败（HTTP " + response.code() + "）");
            }
            return new JSONObject(response.body().string());
        }
    }

    boolean activate(OkHttpClient client, JSONObject activation) throws Exception {
        String challenge = activation.getString("challenge");
        Mac mac = Mac.getInstance("HmacSHA256");
        // The HMAC key is the UTF-8 bytes of the 64-character hex string itself, not the 32 bytes
        // that the string encodes.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        JSONObject inner = new JSONObject()
                .put("algorithm", "hmac-sha256").put("serial_number", serial)
                .put("challenge", challenge)
                .put("hmac", hex(mac.doFinal(challenge.getBytes(StandardCharsets.UTF_8))));
        Request bind = identified(OTA + "activate")
                .header("Activation-Version", "2")
                .post(body(new JSONObject().put("Payload", inner))).build();
        try (Response response = client.newCall(bind).execute()) {
            // HTTP 202 returns false, 200 returns true, and any other status throws.
            if (response.code() == 202) return false;
            if (response.code() != 200) {
                throw new IOException("语麦绑定失败（HTTP " + response.code() + "）");
            }
            return true;
        }
    }

    Request socketRequest(JSONObject config) throws Exception {
        JSONObject websocket = config.optJSONObject("websocket");
        if (websocket == null) throw new IOException("语麦服务未提供 WebSocket 配置");
        String url = websocket.getString("url");
        if (!url.startsWith("wss://")) throw new IOException("语麦服务未提供加密连接");
        String defaultToken = "test-token";
        // A missing or empty token falls back to a fixed default bearer value.
        String token = websocket.optString("token", defaultToken);
        if (token.isEmpty()) token = defaultToken;
        return identified(url).header("Protocol-Version", "1")
                .header("Authorization", "Bearer " + token).build();
    }

    private static RequestBody body(JSONObject payload) {
        return RequestBody.create(JSON, payload.toString());
    }

    private static String hex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Character.forDigit yields lowercase digits, so a 32-byte key becomes the
            // 64-character string that the [0-9a-f]{64} checks expect.
            builder.append(Character.forDigit((item & 0xff) >>> 4, 16));
            builder.append(Character.forDigit(item & 0x0f, 16));
        }
        return builder.toString();
    }
}
