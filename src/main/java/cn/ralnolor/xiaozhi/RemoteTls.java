/*
 * Builds OkHttp clients that pin the server's leaf certificate by fingerprint, and runs a pairing
 * exchange on port 8942. pair first calls /challenge with an unpinned client to learn the
 * certificate fingerprint. It then posts a nonce and a key-derived proof through a client pinned
 * to that fingerprint. It checks the server's token, echoed fingerprint, protocol number and proof
 * before returning address, token and fingerprint. After use, each client's connection pool is
 * evicted and its executor shut down.
 */
package cn.ralnolor.xiaozhi;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class RemoteTls {
    /**
     * The trust manager rejects every client-certificate check, and the server check requires a
     * non-empty chain.
     */
    static OkHttpClient client(String pin) throws Exception {
        // An empty pin accepts any server certificate; otherwise the leaf certificate must match the pin.
        X509TrustManager manager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
                throw new CertificateException();
            }
            public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                if (chain == null || chain.length == 0) throw new CertificateException();
                // The catch also wraps the mismatch exception thrown just below, so a failed pin
                // and a failed encoding both surface as the same re-pair message.
                try {
                    if (!pin.isEmpty() && !RemoteProtocol.same(pin, RemoteProtocol.fingerprint(chain[0].getEncoded()))) {
                        throw new CertificateException();
                    }
                } catch (Exception e) {
                    throw new CertificateException("电脑证书校验失败，请重新配对");
                }
            }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{manager}, new SecureRandom());
        // Hostname verification accepts every host, so with a non-empty pin the fingerprint check
        // is the identity check; redirects are disabled so requests never leave this host.
        return new OkHttpClient.Builder()
                .sslSocketFactory(context.getSocketFactory(), manager)
                .hostnameVerifier((host, session) -> true)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .pingInterval(10, TimeUnit.SECONDS)
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /**
     * Inputs are normalized first by RemoteProtocol.host and key, and any failure there propagates
     * before any network call.
     */
    static String[] pair(String addressInput, String keyInput) throws Exception {
        String address = RemoteProtocol.host(addressInput);
        String key = RemoteProtocol.key(keyInput);
        String base = "https://" + address + ":8942";
        String fingerprint;
        // First contact learns the server certificate fingerprint; the key-based proofs below verify it.
        OkHttpClient probe = client("");
        try (Response response = probe.newCall(new Request.Builder().url(base + "/challenge").build()).execute()) {
            // Without a handshake there is no certificate to read, so this is treated the same as
            // no response.
            if (!response.isSuccessful() || response.handshake() == null) {
                throw new IllegalArgumentException("电脑接收端没有响应，请检查地址和专用网络防火墙");
            }
            fingerprint = RemoteProtocol.fingerprint(response.handshake().peerCertificates().get(0).getEncoded());
        } finally {
            // Cleanup sits in finally so that the probe client is torn down on both success and
            // failure.
            probe.connectionPool().evictAll();
            probe.dispatcher().executorService().shutdown();
        }
        // A 32-hex-character nonce ties both proofs to this attempt.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        JSONObject request = new JSONObject()
                .put("nonce", nonce)
                .put("proof", RemoteProtocol.proof(key, "client:" + fingerprint + ":" + nonce));
        // The second client is pinned to the learned fingerprint, so /pair must reach the same
        // certificate.
        OkHttpClient pair = client(fingerprint);
        try (Response response = pair.newCall(new Request.Builder().url(base + "/pair")
                .post(RequestBody.create(MediaType.parse("application/json"), request.toString()))
                .build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IllegalArgumentException("配对密钥错误、已使用或过期，请在电脑重新生成");
            }
            String body = response.body().string();
            // Bodies longer than 4096 characters are rejected before JSON parsing.
            if (body.length() > 4096) throw new IllegalArgumentException("配对响应无效");
            JSONObject json = new JSONObject(body);
            String token = json.getString("token");
            // The token must be 64 lowercase hex characters, and the server must echo the
            // fingerprint, report protocol 1 and prove the key over server, fingerprint, nonce and
            // token; getString throws if the token is missing.
            if (!token.matches("[0-9a-f]{64}") || !fingerprint.equals(json.optString("fingerprint"))
                    || json.optInt("protocol") != 1
                    || !RemoteProtocol.same(RemoteProtocol.proof(key, "server:" + fingerprint + ":" + nonce + ":" + token), json.optString("proof"))) {
                throw new IllegalArgumentException("电脑身份验证未通过，配对已取消");
            }
            // Callers rely on this fixed order: address, token, fingerprint.
            return new String[]{address, token, fingerprint};
        } finally {
            pair.connectionPool().evictAll();
            pair.dispatcher().executorService().shutdown();
        }
    }
}
