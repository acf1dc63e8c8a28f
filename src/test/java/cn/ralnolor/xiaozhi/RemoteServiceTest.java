/*
 * Drives pairing and a remote action end to end. RemoteActivity's dialog produces a connect
 * intent, which is fed by hand into a Robolectric-built RemoteService. That service talks HTTPS
 * and then a WebSocket to a MockWebServer playing the receiver. The dispatcher answers /challenge,
 * checks the phone's HMAC proof on /pair and returns a token with its own proof, then requires
 * that token as a bearer before upgrading to a WebSocket. The shared field pairing picks how /pair
 * behaves, and seen records each request and WebSocket message for later assertions. The tests
 * poll RemoteService's static connected and status fields through await.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The LAN receiver (port 8942) through RemoteActivity and RemoteService. RemoteProtocol.host only
 * takes private IPv4 addresses, so the phone is given 10.86.0.1 and the JVM's default
 * ProxySelector (which RemoteTls's clients use) tunnels that address to the loopback receiver:
 * the rule stays as written and nothing leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {
    /**
     * This is the pairing key the receiver signs with. The key typed in the first test differs
     * from it only in case and separators, so that test can connect only if the app reduces the
     * typed key to exactly these bytes.
     */
    private static final String KEY = "ABCDEFGHJKMNPQR2";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * MockWebServer and WebSocket threads write to this list while the test thread reads it, which
     * is why it is copy-on-write.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Saved so that close() can put the JVM-wide selector back. Otherwise later tests' connections
     * would still be tunneled to a stopped server.
     */
    private final ProxySelector system = ProxySelector.getDefault();
    private MockWebServer computer;
    /** How the receiver answers POST /pair: "ok", "wrong-proof" or "refuse" (a used key). */
    private volatile String pairing = "ok";

    /**
     * Runs before each test. The receiver only has the port the proxy selector points at after
     * start(), so the selector is installed last.
     */
    @Before public void receiver() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        computer = new MockWebServer();
        // The second argument makes MockWebServer expect a proxy CONNECT before the TLS handshake,
        // which matches the tunnel installed below.
        computer.useHttps(TestServers.context().getSocketFactory(), true);
        computer.setDispatcher(new Dispatcher() {
            @Override public MockResponse peek() {
                // Every connection opens with the proxy CONNECT, then turns into TLS.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }

            @Override public MockResponse dispatch(RecordedRequest request) {
                try {
                    // The tunnel's CONNECT gets an empty 200 and is kept out of seen, so seen
                    // holds only requests that went through TLS.
                    if (request.getMethod().equals("CONNECT")) return new MockResponse();
                    seen.add(request.getMethod() + " " + request.getPath());
                    // This is the SHA-256 of the DER encoding of the receiver's own certificate,
                    // as 64 lowercase hex characters. Both proofs are bound to it, so a proof made
                    // against another certificate does not match.
                    String fingerprint = hex(MessageDigest.getInstance("SHA-256")
                            .digest(request.getHandshake().localCertificates().get(0).getEncoded()));
                    if (request.getPath().equals("/challenge")) return new MockResponse().setBody("{}");
                    if (request.getPath().equals("/pair")) {
                        JSONObject body = new JSONObject(request.getBody().readUtf8());
                        // The token is fixed at 64 hex characters. The bearer check below and the
                        // saved-token assertion expect the same value.
                        String nonce = body.getString("nonce"), token = "7e".repeat(32);
                        // A bad client proof and refuse mode both end in 403, so a refused key
                        // fails even when its proof is right. The client proof must be the HMAC of
                        // client:fingerprint:nonce under KEY.
                        if (!body.getString("proof").equals(hmac("client:" + fingerprint + ":" + nonce))
                                || pairing.equals("refuse")) return new MockResponse().setResponseCode(403);
                        // The server proof also covers the token, so the phone's check ties the
                        // certificate and the token it received together.
                        String proof = hmac("server:" + fingerprint + ":" + nonce + ":" + token);
                        // In wrong-proof mode the first hex digit is changed. A proof starting
                        // with a becomes one starting with 0, and one starting with 0 becomes 1,
                        // so the returned proof always differs from the correct one.
                        return new MockResponse().setBody(new JSONObject().put("token", token)
                                .put("fingerprint", fingerprint).put("protocol", 1)
                                .put("proof", pairing.equals("ok") ? proof : (proof.startsWith("0") ? "1" : "0") + proof.substring(1)).toString());
                    }
                    // Every other path needs the paired token as a bearer; without it the answer
                    // is 401.
                    if (!("Bearer " + "7e".repeat(32)).equals(request.getHeader("Authorization"))) {
                        return new MockResponse().setResponseCode(401);
                    }
                    // Any authorized path upgrades to a WebSocket. The receiver greets with hello,
                    // naming the computer 书房电脑 and offering the single action desktop labeled
                    // 显示桌面.
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        @Override public void onOpen(WebSocket socket, Response response) {
                            socket.send("{\"type\":\"hello\",\"protocol\":1,\"computer\":\"书房电脑\",\"hotkeys\":true,"
                                    + "\"actions\":[{\"id\":\"desktop\",\"label\":\"显示桌面\"}]}");
                        }

                        @Override public void onMessage(WebSocket socket, String text) {
                            try {
                                JSONObject message = new JSONObject(text);
                                // Each phone message is recorded as its type and action, which is
                                // how the first test sees "action desktop" arrive.
                                seen.add(message.getString("type") + " " + message.optString("action"));
                                if (message.getString("type").equals("action")) {
                                    // Each action is echoed back; the first test expects this to
                                    // turn into the 电脑已执行 · 显示桌面 status.
                                    socket.send(new JSONObject().put("type", "action")
                                            .put("action", message.getString("action")).toString());
                                }
                            } catch (Exception error) {
                                // An unparseable message closes the socket with 1002, the
                                // WebSocket protocol-error code.
                                socket.close(1002, "protocol");
                            }
                        }
                    });
                } catch (Exception error) {
                    // Any failure while handling a request, such as a /pair body without nonce or
                    // proof, is answered with 500.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        computer.start();
        // From here on, every URI the JVM connects to, whatever its host, is sent as an HTTP proxy
        // request to the receiver.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(computer.getHostName(), computer.getPort())));
            }

            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
        });
    }

    @After public void close() throws Exception {
        ProxySelector.setDefault(system);
        computer.shutdown();
    }

    /** 连接 / 配对电脑 with the computer's key, then the 显示桌面 preset reaches the computer. */
    @Test public void pairsFromRemoteActivityAndSendsAPresetAction() throws Exception {
        RemoteActivity activity = Robolectric.buildActivity(RemoteActivity.class).setup().get();
        click(activity.getWindow().getDecorView(), "连接 / 配对电脑");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // fields() walks the views in child order, so the host field is expected first and the key
        // field second.
        List<EditText> fields = fields(dialog.getWindow().getDecorView(), new ArrayList<>());
        fields.get(0).setText("10.86.0.1");
        // The key is typed in lowercase with a hyphen and a space; see KEY.
        fields.get(1).setText("abcd-efgh jkmn-pqr2");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This runs the dialog's click handling, which is expected to start RemoteService with a
        // connect intent.
        shadowOf(Looper.getMainLooper()).idle();
        Intent connect = shadowOf(app).getNextStartedService();
        assertEquals("connect", connect.getAction());
        // Robolectric records started services but does not run them, so the recorded intent is
        // handed to a service built here.
        ServiceController<RemoteService> service = Robolectric.buildService(RemoteService.class, connect);
        service.create().startCommand(0, 1);
        await(() -> RemoteService.connected);
        assertEquals("已加密连接 · 书房电脑", RemoteService.status);
        SharedPreferences saved = app.getSharedPreferences("remote", Context.MODE_PRIVATE);
        // The token returned by /pair must be persisted under remote/token.
        assertEquals("7e".repeat(32), saved.getString("token", ""));

        click(activity.getWindow().getDecorView(), "显示桌面");
        // Tapping the preset starts another command. It is given to the same service instance with
        // start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> RemoteService.status.equals("电脑已执行 · 显示桌面"));
        assertTrue(seen.toString(), seen.contains("action desktop"));
        service.destroy();
    }

    /** A refused key, a computer whose proof is wrong, and a saved pairing whose certificate changed. */
    @Test public void wrongKeyWrongProofAndChangedIdentityStopTheConnection() throws Exception {
        pairing = "refuse";
        assertEquals("配对密钥错误、已使用或过期，请在电脑重新生成", failedStatus(KEY));
        // In this case the receiver accepts the phone, but its proof is one digit off. Pairing
        // must stop and leave no token behind.
        pairing = "wrong-proof";
        assertEquals("电脑身份验证未通过，配对已取消", failedStatus(KEY));
        SharedPreferences saved = app.getSharedPreferences("remote", Context.MODE_PRIVATE);
        assertFalse(saved.contains("token"));

        // This stores a pairing whose pin is not the receiver certificate's SHA-256. commit()
        // writes synchronously, so the service reads it at start.
        saved.edit().putString("host", "10.86.0.1").putString("token", "7e".repeat(32))
                .putString("pin", "0f".repeat(32)).commit();
        assertEquals("连接失败或已断开，请检查电脑接收端、配对信息和专用网络防火墙", failedStatus(""));
        // The mismatch must be caught before the authenticated WebSocket request is made.
        assertFalse(seen.toString(), seen.contains("GET /ws"));
        // The stored pin stays as it was and is not replaced by the certificate that was
        // presented.
        assertEquals("0f".repeat(32), saved.getString("pin", ""));
    }

    private String failedStatus(String key) {
        // The connect intent is built directly, bypassing RemoteActivity.
        ServiceController<RemoteService> service = Robolectric.buildService(RemoteService.class,
                new Intent(app, RemoteService.class).setAction("connect").putExtra("host", "10.86.0.1").putExtra("key", key));
        service.create().startCommand(0, 1);
        // Waits until the status leaves the connecting text, which means the attempt has ended one
        // way or the other.
        await(() -> !RemoteService.status.equals("正在连接电脑…"));
        assertFalse(RemoteService.connected);
        String status = RemoteService.status;
        service.destroy();
        return status;
    }

    /**
     * Polls for up to 15 seconds of wall time. Background threads do the network work while each
     * round runs whatever they have posted to the main looper, and a timeout fails with the last
     * status.
     */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out at: " + RemoteService.status, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException ignored) {}
        }
    }

    /**
     * The walk is depth-first, and a match only ends its own branch, so every Button whose text is
     * exactly this string gets clicked.
     */
    private static void click(View root, String text) {
        if (root instanceof Button && text.equals(((TextView) root).getText().toString())) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) click(((ViewGroup) root).getChildAt(i), text);
        }
    }

    /**
     * Collects the EditText views depth-first in child order, appending to out and returning it.
     */
    private static List<EditText> fields(View root, List<EditText> out) {
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) fields(((ViewGroup) root).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Computes HMAC-SHA256 keyed with KEY's ASCII bytes over the UTF-8 message and returns it as
     * lowercase hex.
     */
    private static String hmac(String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        // The mask & 0xff turns the signed byte into 0–255 so that %02x prints two digits; for
        // example, -1 becomes ff.
        for (byte value : bytes) out.append(String.format("%02x", value & 0xff));
        return out.toString();
    }
}
