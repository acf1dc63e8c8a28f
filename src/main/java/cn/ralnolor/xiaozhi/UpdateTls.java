package cn.ralnolor.xiaozhi;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/** HTTPS for the update hosts: the platform trust, plus the pinned public root where the platform lacks it. */
final class UpdateTls {
    static OkHttpClient.Builder builder() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            X509TrustManager system = RemoteWorkTrust.system(), trust = RemoteWorkTrust.supplement(system);
            // supplement() returns the platform manager itself when it already holds the root; the
            // builder then keeps its default socket factory.
            if (trust != system) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {trust}, null);
                builder.sslSocketFactory(context.getSocketFactory(), trust);
            }
        } catch (GeneralSecurityException ignored) {
            // Without the supplement the platform trust alone decides.
        }
        return builder;
    }
}
