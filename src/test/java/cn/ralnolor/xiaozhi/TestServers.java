package cn.ralnolor.xiaozhi;

import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import okhttp3.mockwebserver.MockWebServer;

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
