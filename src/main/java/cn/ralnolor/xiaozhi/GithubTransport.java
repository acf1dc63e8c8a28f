/*
 * Fetches the signed update manifest and downloads update packages over HTTPS, following redirects
 * by hand so that each hop's address is checked before any request is sent. get is shared by
 * manifest and download: it validates the URL, sends one request, and loops on 3xx responses until
 * it gets a final response, which it returns open. A Progress callback runs through every step: it
 * is polled for cancellation, handed each Call before it executes, and told the byte counts.
 * download resumes a partial file with a Range request and checks the SHA-256 of the complete file
 * against the expected hash.
 */
package cn.ralnolor.xiaozhi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

final class GithubTransport {
    /**
     * cancelled is polled before each request and after each read chunk; call receives every Call
     * before it executes, so the caller can cancel it or set a deadline; bytes reports bytes
     * written so far against the expected total.
     */
    interface Progress { boolean cancelled(); void call(Call call); void bytes(long done, long total); }
    static OkHttpClient client() {
        // Redirects are turned off so get sees the raw 3xx responses and can check each Location
        // itself; callTimeout caps each single request at 25 s, not the whole chain of redirects.
        return UpdateTls.builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS).retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build();
    }
    // Redirects are followed manually, so every hop is checked against the allowed download hosts.
    static void address(String raw) throws Exception {
        URI uri = new URI(raw); String host = uri.getHost();
        // Because && binds tighter than ||, the path prefix and the no-query rule apply only to
        // the last host; the four GitHub hosts only need HTTPS, no user info, no fragment, and the
        // default port or 443.
        boolean ok = "https".equalsIgnoreCase(uri.getScheme()) && uri.getRawUserInfo() == null && uri.getRawFragment() == null
            && (uri.getPort() == -1 || uri.getPort() == 443) && ("github.com".equalsIgnoreCase(host)
            || "release-assets.githubusercontent.com".equalsIgnoreCase(host)
            || "objects.githubusercontent.com".equalsIgnoreCase(host)
            || "github-releases.githubusercontent.com".equalsIgnoreCase(host)
            || "download.updates.example".equalsIgnoreCase(host) && uri.getRawPath() != null
            && uri.getRawPath().startsWith("/phone-test/") && uri.getRawQuery() == null);
        if (!ok) throw new IllegalArgumentException("更新链接跳到了不受支持的下载地址");
    }
    static Response get(OkHttpClient client, String first, long offset, Progress progress) throws Exception {
        // The loop runs for redirect 0 to 6, so at most seven requests are sent; if the seventh is
        // also a redirect, the loop ends and "too many redirects" is thrown.
        String url = first; for (int redirect = 0; redirect <= 6; redirect++) {
            if (progress.cancelled()) throw new InterruptedIOException("cancelled"); address(url);
            Request.Builder builder = new Request.Builder().url(url).header("User-Agent", "RalnoLor-Android-Updater/1");
            // Resuming from byte 1000 sends "bytes=1000-", asking for the rest of the file.
            if (offset > 0) builder.header("Range", "bytes=" + offset + "-");
            Call call = client.newCall(builder.build()); progress.call(call);
            // Cancellation is checked again after the Call is handed over, because the caller may
            // have cancelled in between and call.execute would otherwise still run.
            if (progress.cancelled()) { call.cancel(); throw new InterruptedIOException("cancelled"); }
            Response response = call.execute(); int code = response.code();
            if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = response.header("Location");
                // A relative Location is resolved against the URL that was actually requested;
                // resolve gives null for a value it cannot parse. The next loop pass runs address
                // on the result.
                HttpUrl next = location == null ? null : response.request().url().resolve(location);
                response.close(); if (next == null) throw new IOException("missing redirect"); url = next.toString(); continue;
            }
            // Any response that is not a redirect, including 404 or 500, is returned still open,
            // and the caller must close it.
            return response;
        }
        throw new IOException("too many redirects");
    }
    static String manifest(OkHttpClient client, Progress original) throws Exception {
        return manifest(client, original, TimeUnit.SECONDS.toNanos(25));
    }
    static String manifest(OkHttpClient client, Progress original, long span) throws Exception {
        // A single deadline covers all redirects and the body read together, unlike the per-call
        // timeout of the client.
        long deadline = System.nanoTime() + span;
        // Wraps the caller's progress so that every call and read also stops at the overall deadline.
        Progress progress = new Progress() {
            @Override public boolean cancelled() {
                return original.cancelled() || System.nanoTime() >= deadline;
            }

            @Override public void call(Call call) {
                // Setting the call's own timeout deadline means a blocked connect or read fails at
                // the overall deadline, not only at the next cancelled() check.
                call.timeout().deadlineNanoTime(deadline);
                original.call(call);
            }

            @Override public void bytes(long done, long total) {
                original.bytes(done, total);
            }
        };
        try (Response response = get(client, GithubUpdateFeed.FEED, 0, progress)) {
            if (response.code() == 404) throw new IllegalArgumentException("更新服务还没有发布版本，请稍后重试");
            if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP " + response.code());
            try (Reader reader = response.body().charStream()) {
                // The buffer holds one char more than the limit. A 40000-char body stops after
                // 32769 chars and is rejected below, while a body of exactly 32768 chars is
                // accepted.
                char[] text = new char[32769]; int length = 0;
                while (length < text.length) {
                    int read = reader.read(text, length, text.length - length);
                    if (read == -1) break; if (progress.cancelled()) throw new InterruptedIOException();
                    length += read;
                }
                if (length > 32768) throw new IllegalArgumentException("更新清单过大");
                return new String(text, 0, length);
            }
        }
    }
    static void download(OkHttpClient client, GithubUpdateFeed feed, File target, Progress progress) throws Exception {
        download(client, feed.url, feed.hash, feed.size, target, progress);
    }
    static void download(OkHttpClient client, String source, String hash, long size, File target, Progress progress) throws Exception {
        // An existing file longer than the expected size cannot be a prefix of the package, so it
        // is deleted and the download restarts from zero.
        long offset = target.isFile() ? target.length() : 0; if (offset > size) { if (!target.delete()) throw new IOException(); offset = 0; }
        MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[32 * 1024];
        // The bytes already on disk go into the digest first, so that after appending, the digest
        // covers the whole file.
        if (offset > 0) try (InputStream input = new FileInputStream(target)) {
            int read; while ((read = input.read(buffer)) != -1) { if (progress.cancelled()) throw new InterruptedIOException(); digest.update(buffer, 0, read); }
        }
        progress.bytes(offset, size);
        // When the file is already complete, no request is made and only the hash check below
        // runs.
        if (offset < size) try (Response response = get(client, source, offset, progress)) {
            if (response.body() == null) throw new IOException();
            // A 200 means the server ignored the Range header. The digest is reset and offset is
            // set to 0, so the file is opened below in overwrite mode instead of append mode.
            if (response.code() == 200) { digest.reset(); offset = 0; }
            else if (response.code() == 206) {
                // For offset 1000 and size 5000, the header must be exactly "bytes
                // 1000-4999/5000"; any other value is rejected.
                String expected = "bytes " + offset + "-" + (size - 1) + "/" + size;
                if (!expected.equals(response.header("Content-Range"))) throw new IllegalArgumentException("服务器续传范围不正确，请重新下载");
            } else { if (response.code() == 416) target.delete(); throw new IOException("HTTP " + response.code()); }
            long remaining = response.body().contentLength();
            // contentLength is -1 when the length is unknown, which skips this check; the offset
            // checks in the loop still catch an oversized body.
            if (remaining >= 0 && remaining != size - offset) throw new IllegalArgumentException("更新包大小与清单不一致");
            try (InputStream input = response.body().byteStream(); OutputStream output = new FileOutputStream(target, offset > 0)) {
                int read; while ((read = input.read(buffer)) != -1) {
                    if (progress.cancelled()) throw new InterruptedIOException(); offset += read;
                    if (offset > size) { target.delete(); throw new IllegalArgumentException("更新包大小异常"); }
                    digest.update(buffer, 0, read); output.write(buffer, 0, read); progress.bytes(offset, size);
                }
                if (offset != size) throw new IOException("incomplete download");
            }
        }
        // The digest is compared with the expected hash through RemoteProtocol.same. On a mismatch
        // the file is deleted, so a later resume cannot build on bad bytes.
        if (!RemoteProtocol.same(hash, RemoteProtocol.hex(digest.digest()))) { target.delete(); throw new IllegalArgumentException("更新包校验失败，请重试下载"); }
    }
    static void close(OkHttpClient client) {
        // Cancels queued and running calls, drops pooled connections, and shuts down the
        // dispatcher's executor.
        client.dispatcher().cancelAll(); client.connectionPool().evictAll(); client.dispatcher().executorService().shutdown();
    }
}
