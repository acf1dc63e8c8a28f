package cn.ralnolor.xiaozhi;

import android.content.Context;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import java.util.function.Supplier;
import javax.net.ssl.SSLContext;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * HTTPS servers for the app's fixed host names: the test run maps them to loopback addresses
 * (src/test/resources/hosts) and trusts the certificate in src/test/resources/tls.
 */
final class TestServers {
    private TestServers() {}

    /** A started MockWebServer answering https://host:443 with the test certificate. */
    static MockWebServer https(String host) throws Exception {
        MockWebServer server = new MockWebServer();
        server.useHttps(context().getSocketFactory(), false);
        server.start(InetAddress.getByName(host), 443);
        return server;
    }

    /**
     * The voice cloud on https://api.tenclass.net for a phone that is bound already: OTA discover
     * names its WebSocket, and each socket gets a new session listener.
     */
    static MockWebServer voiceCloud(Context app, Supplier<WebSocketListener> session) throws Exception {
        MockWebServer cloud = https("api.tenclass.net");
        cloud.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().startsWith("/xiaozhi/ota/")) return new MockResponse().withWebSocketUpgrade(session.get());
                return new MockResponse().setBody("{\"websocket\":{\"url\":\"wss://api.tenclass.net/xiaozhi/v1/\",\"token\":\"t1\"}}");
            }
        });
        app.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE).edit().putString("client", "c0b6d8e2-5f3a-4c1e-9d7b-2a4f6e8c0b1d")
                .putString("device", "02:11:22:33:44:55").putString("key", RelayJson.hex("key")).commit();
        return cloud;
    }

    static SSLContext context() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestServers.class.getResourceAsStream("/tls/server.p12")) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
