/*
 * Calls the mobile account endpoints under one fixed base URL. Every request is a JSON POST with
 * an optional bearer token, no redirects or retries, and a 12-second limit. Each response must be
 * a protocol-1 envelope of at most 16 KiB: on success its data object is returned, and on an HTTP
 * error it becomes Rejected with a user-facing message. code() pulls the pairing token out of a
 * scanned QR payload.
 */
package cn.ralnolor.xiaozhi;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class MobileAccountClient {
    static final String BASE = "https://relay.example/remote-work/v1/mobile/";
    private static final String PAIR = BASE + "pair#";
    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient http;

    /**
     * The error code same_account_required takes precedence over any status; then 410, 401 and 429
     * get their own messages, and every other case gets a generic one. status is kept for the
     * activity's 401 handling.
     */
    static final class Rejected extends Exception {
        final int status;

        Rejected(int status, String code) {
            super(code.equals("same_account_required") ? "请在手机和电脑使用同一个语麦账号"
                    : status == 410 ? "配对二维码已使用或过期，请在电脑重新生成"
                    : status == 401 ? "手机号或密码错误，或登录已过期"
                    : status == 429 ? "尝试次数较多，请稍后再试" : "服务暂未完成操作，请稍后重试");
            this.status = status;
        }
    }

    MobileAccountClient() throws Exception {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .followRedirects(false).followSslRedirects(false)
                .retryOnConnectionFailure(false).callTimeout(12, TimeUnit.SECONDS);
        // The builder is passed to RemoteWorkTrust together with the parsed base URL before the
        // client is built.
        RemoteWorkTrust.apply(builder, HttpUrl.parse(BASE));
        http = builder.build();
    }

    /**
     * The payload must start with the base plus "pair#", and the rest must be exactly 43
     * characters of letters, digits, '_' or '-'; null or any other shape throws
     * IllegalArgumentException.
     */
    static String code(String raw) {
        if (raw == null || !raw.startsWith(PAIR)) {
            throw new IllegalArgumentException("请扫描电脑语麦生成的配对二维码");
        }
        String token = raw.substring(PAIR.length());
        if (!token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("配对二维码格式无效");
        }
        return token;
    }

    JSONObject request(String action, String token, JSONObject body) throws Exception {
        // Resolving against the base and comparing strings rejects actions that move elsewhere:
        // "pair/preview" passes, while "../x" resolves outside the base and fails.
        HttpUrl url = HttpUrl.parse(BASE).resolve(action);
        // Only plain endpoints directly below the base are allowed.
        if (url == null || !url.toString().equals(BASE + action)) {
            throw new IllegalArgumentException("账户接口无效");
        }
        Request.Builder builder = new Request.Builder().url(url)
                .post(RequestBody.create(JSON, body.toString()));
        if (token != null) {
            builder.header("Authorization", "Bearer " + token);
        }
        try (Response response = http.newCall(builder.build()).execute()) {
            // Responses are capped at 16 KiB.
            if (response.body() == null || response.body().contentLength() > 16384) {
                throw new IOException();
            }
            // contentLength is -1 when the size is not declared, so the peek reads at most one
            // byte past the cap and the text length is checked again.
            String text = response.peekBody(16385).string();
            if (text.length() > 16384) {
                throw new IOException();
            }
            JSONObject envelope = new JSONObject(text);
            // The envelope is checked before the status, so error responses must also be valid
            // version-1 JSON, or an IOException leads to the generic message.
            if (envelope.getInt("protocol_version") != 1) {
                throw new IOException();
            }
            if (!response.isSuccessful()) {
                throw new Rejected(response.code(), envelope.optString("error"));
            }
            return envelope.getJSONObject("data");
        }
    }

    void close() {
        // Cancels calls in flight and drops pooled connections.
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
    }
}
