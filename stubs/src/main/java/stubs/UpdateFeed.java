// Stand-in for the update feed at download.updates.example (signed update.json, the package and a delta) and the release page on github.com.
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import jdk.security.jarsigner.JarSigner;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONObject;

/**
 * Stands in for the update feed at https://download.updates.example/phone-test/ (UpdateActivity,
 * GithubUpdateFeed, GithubTransport, ApkDelta): latest/update.json signed SHA256withRSA by this
 * stand-in's key (target/update-feed/signer.pem, made at first start; its certificate alone in
 * signer.crt is what the run gives the installed app), the package with Range support, and an
 * SMDELTA1 delta computed from the installed package to the new one. On github.com it also serves
 * what the in-app release page (UpdateWebActivity) reads: the repository's releases/latest, a
 * short page that links the same package under releases/download/TAG/ (no redirect: the app
 * takes that link as it is).
 *
 * The package is the one given with --apk, or else one it builds with aapt from the app's
 * manifest and resources with the next version code; either way it is signed (JAR signature) with
 * the stand-in's key and the feed states what `aapt dump badging` reads from it. The base of the
 * delta is the installed package, by default ../target/resources.ap_ (the app's package on the
 * Robolectric host). Operator commands on standard input: notes TEXT, withdraw, publish, tamper,
 * quit.
 *
 * Start (in stubs/): mvn -q compile exec:exec -Dexec.executable=java
 *   "-Dexec.args=-Djdk.net.hosts.file=hosts -cp %classpath stubs.UpdateFeed [--apk FILE]
 *   [--version-name NAME] [--base ../target/resources.ap_]"
 */
public final class UpdateFeed extends Dispatcher {
    static final String HOST = "download.updates.example", GITHUB = "github.com";
    /** The repository whose release page UpdateWebActivity opens. */
    static final String RELEASES = "/example-owner/ralnolor-android-updates/releases/";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final long MAGIC = 0x534D44454C544131L; // "SMDELTA1"
    static final File DIR = new File(StubTls.DIR, "update-feed");

    final Map<String, byte[]> files = new java.util.concurrent.ConcurrentHashMap<>();
    HeldCertificate key;
    Map<String, String> badging, baseBadging;
    File baseFile;
    byte[] apk, base, delta;
    String apkPath, deltaPath, notes = ""; // release notes come from the operator (notes TEXT)
    volatile boolean published = true, tampered;

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        UpdateFeed feed = new UpdateFeed();
        feed.prepare(options);
        MockWebServer server = new MockWebServer();
        server.useHttps(StubTls.server(HOST, GITHUB).sslSocketFactory(), false);
        server.setDispatcher(feed);
        server.start(InetAddress.getByName(HOST), 443);
        log("更新服务替身在 https://" + HOST + "/phone-test/ 与发行页 https://" + GITHUB + RELEASES + "latest · 签名证书 "
                + new File(DIR, "signer.crt").getAbsolutePath());
        log("命令：notes 文本 | withdraw | publish | tamper | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.equals("quit")) break;
            else if (line.startsWith("notes ")) { feed.notes = line.substring(6); feed.publishFeed(); }
            else if (line.equals("withdraw")) { feed.published = false; log("已撤下 update.json（404）"); }
            else if (line.equals("publish")) { feed.published = true; log("已发布 update.json"); }
            else if (line.equals("tamper")) { feed.tampered = !feed.tampered; log(feed.tampered ? "签名后改动清单：手机应拒绝" : "清单恢复原样"); }
            else if (!line.isEmpty()) log("命令：notes 文本 | withdraw | publish | tamper | quit");
        }
        server.shutdown();
    }

    void prepare(Map<String, String> options) throws Exception {
        DIR.mkdirs();
        File pem = new File(DIR, "signer.pem");
        if (!pem.isFile()) {
            HeldCertificate made = new HeldCertificate.Builder().rsa2048().commonName("语麦更新替身").duration(3650, java.util.concurrent.TimeUnit.DAYS).build();
            Files.writeString(pem.toPath(), made.certificatePem() + made.privateKeyPkcs8Pem(), StandardCharsets.US_ASCII);
        }
        key = HeldCertificate.decode(Files.readString(pem.toPath()));
        Files.writeString(new File(DIR, "signer.crt").toPath(), key.certificatePem(), StandardCharsets.US_ASCII);

        baseFile = new File(options.getOrDefault("--base", "../target/resources.ap_"));
        base = Files.readAllBytes(baseFile.toPath());
        baseBadging = badging(baseFile);
        File unsigned;
        if (options.containsKey("--apk")) {
            unsigned = new File(options.get("--apk"));
        } else {
            int code = Integer.parseInt(baseBadging.get("versionCode")) + 1;
            unsigned = new File(DIR, "unsigned.apk");
            run("aapt", "package", "-f", "-M", "../src/main/AndroidManifest.xml", "-S", "../src/main/res", "-I", FRAMEWORK, "--replace-version",
                    "--version-code", String.valueOf(code), "--version-name", options.getOrDefault("--version-name", "1." + (code - 1)),
                    "-F", unsigned.getPath());
        }
        File signed = sign(unsigned);
        apk = Files.readAllBytes(signed.toPath());
        badging = badging(signed);
        String name = badging.get("versionName").replaceAll("[^A-Za-z0-9._-]", "_"), tag = "v" + badging.get("versionCode");
        apkPath = "/phone-test/" + tag + "/RalnoLor-" + name + ".apk";
        files.put(apkPath, apk);
        // The release page on github.com links the same package under the release's tag.
        String release = RELEASES + "download/" + tag + "/RalnoLor-" + name + ".apk";
        files.put(release, apk);
        files.put(RELEASES + "latest", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>语麦 " + badging.get("versionName")
                + "</title></head><body><h1>语麦 " + badging.get("versionName") + "</h1><h2>Assets</h2><a href=\"" + release
                + "\">RalnoLor-" + name + ".apk</a></body></html>").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(DIR, "RalnoLor-" + name + ".apk").toPath(), apk);
        log("安装包 " + badging.get("name") + " " + badging.get("versionName") + "（" + badging.get("versionCode") + "）" + apk.length
                + " 字节 → " + new File(DIR, "RalnoLor-" + name + ".apk").getAbsolutePath());
        rebuildDelta();
    }

    /** The delta from the installed package as it is now; the feed is signed again with it. */
    synchronized void rebuildDelta() throws Exception {
        if (deltaPath != null) files.remove(deltaPath);
        delta = delta(base, apk);
        deltaPath = null;
        if (delta != null && delta.length < apk.length) {
            deltaPath = apkPath.replaceAll("RalnoLor-.*", "RalnoLor-" + baseBadging.get("versionName").replaceAll("[^A-Za-z0-9._-]", "_")
                    + "-" + badging.get("versionName").replaceAll("[^A-Za-z0-9._-]", "_") + ".smpatch");
            files.put(deltaPath, delta);
        }
        log(deltaPath == null ? "没有可用的差分（不比安装包小）" : "差分 " + delta.length + " 字节，基于已安装的 "
                + baseBadging.get("versionName") + "（" + baseBadging.get("versionCode") + "）" + baseFile.getAbsolutePath());
        publishFeed();
    }

    synchronized void publishFeed() throws Exception {
        JSONObject payload = new JSONObject().put("schema", 1).put("application_id", badging.get("name"))
                .put("version_code", Integer.parseInt(badging.get("versionCode"))).put("version_name", badging.get("versionName"))
                .put("min_sdk", Integer.parseInt(badging.getOrDefault("sdkVersion", "1"))).put("size", apk.length)
                .put("sha256", sha256(apk)).put("apk_url", "https://" + HOST + apkPath).put("notes", notes);
        if (deltaPath != null) payload.put("delta", new JSONObject().put("base_code", Integer.parseInt(baseBadging.get("versionCode")))
                .put("base_sha256", sha256(base)).put("sha256", sha256(delta)).put("size", delta.length).put("url", "https://" + HOST + deltaPath));
        String text = payload.toString();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.keyPair().getPrivate());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        files.put("/phone-test/latest/update.json", new JSONObject().put("payload", text).put("signature", hex(signature.sign()))
                .toString().getBytes(StandardCharsets.UTF_8));
        log("update.json 已签名：" + text);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath(), range = request.getHeader("Range");
        if (path.endsWith("/update.json")) try {
            // The installed package may have been rebuilt since the start: the delta follows it.
            byte[] now = Files.readAllBytes(baseFile.toPath());
            if (!Arrays.equals(now, base)) { base = now; baseBadging = badging(baseFile); rebuildDelta(); }
        } catch (Exception error) {
            log("已安装的包读不到，差分不变：" + error);
        }
        byte[] body = files.get(path);
        if (path.endsWith("/update.json") && body != null) {
            if (!published) body = null;
            else if (tampered) body = new String(body, StandardCharsets.UTF_8).replace("\\\"notes\\\":\\\"", "\\\"notes\\\":\\\"（已改动）").getBytes(StandardCharsets.UTF_8);
        }
        log(request.getMethod() + " " + path + (range == null ? "" : " " + range) + (body == null ? " → 404" : ""));
        if (body == null || !"GET".equals(request.getMethod())) return new MockResponse().setResponseCode(404);
        if (path.equals(RELEASES + "latest")) return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(new Buffer().write(body));
        Matcher from = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
        if (!from.matches()) return new MockResponse().setBody(new Buffer().write(body));
        long start = Long.parseLong(from.group(1));
        if (start >= body.length) return new MockResponse().setResponseCode(416).setHeader("Content-Range", "bytes */" + body.length);
        return new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes " + start + "-" + (body.length - 1) + "/" + body.length)
                .setBody(new Buffer().write(body, (int) start, body.length - (int) start));
    }

    /** Signs the package with the stand-in's key, dropping an earlier JAR signature. */
    File sign(File unsigned) throws Exception {
        File plain = new File(DIR, "plain.apk"), signed = new File(DIR, "signed.apk");
        try (ZipFile in = new ZipFile(unsigned); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(plain.toPath()))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                if (entry.getName().startsWith("META-INF/")) continue;
                ZipEntry copy = new ZipEntry(entry.getName());
                copy.setTime(entry.getTime());
                // Stored entries (resources.arsc, images) stay stored, so they match the installed package for the delta.
                if (entry.getMethod() == ZipEntry.STORED) {
                    copy.setMethod(ZipEntry.STORED); copy.setSize(entry.getSize()); copy.setCompressedSize(entry.getSize()); copy.setCrc(entry.getCrc());
                }
                out.putNextEntry(copy);
                try (InputStream data = in.getInputStream(entry)) { data.transferTo(out); }
                out.closeEntry();
            }
        }
        JarSigner signer = new JarSigner.Builder(key.keyPair().getPrivate(),
                CertificateFactory.getInstance("X.509").generateCertPath(List.of(key.certificate())))
                .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").signerName("UPDATE").build();
        try (ZipFile in = new ZipFile(plain); var out = Files.newOutputStream(signed.toPath())) { signer.sign(in, out); }
        return signed;
    }

    /**
     * SMDELTA1 as ApkDelta applies it: magic, operation count, operations (kind 0 copies from the
     * installed package at an absolute offset, kind 1 from the data area), then the data area.
     * Blocks of 32 bytes of the base are indexed and each match is extended both ways.
     */
    static byte[] delta(byte[] base, byte[] target) throws Exception {
        final int block = 32;
        Map<Integer, List<Integer>> index = new HashMap<>();
        for (int i = 0; i + block <= base.length; i += block) {
            List<Integer> at = index.computeIfAbsent(hash(base, i, block), h -> new ArrayList<>());
            if (at.size() < 16) at.add(i);
        }
        List<long[]> operations = new ArrayList<>();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int i = 0, literal = 0;
        while (i + block <= target.length) {
            int best = -1, length = 0;
            for (int p : index.getOrDefault(hash(target, i, block), List.of())) {
                int n = 0;
                while (p + n < base.length && i + n < target.length && base[p + n] == target[i + n]) n++;
                if (n > length) { length = n; best = p; }
            }
            if (length < block) { i++; continue; }
            while (i > literal && best > 0 && base[best - 1] == target[i - 1]) { i--; best--; length++; }
            if (i > literal) { operations.add(new long[] {1, data.size(), i - literal}); data.write(target, literal, i - literal); }
            operations.add(new long[] {0, best, length});
            i += length;
            literal = i;
        }
        if (literal < target.length) { operations.add(new long[] {1, data.size(), target.length - literal}); data.write(target, literal, target.length - literal); }
        if (operations.size() > 4096) return null;
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(patch);
        out.writeLong(MAGIC);
        out.writeInt(operations.size());
        for (long[] operation : operations) { out.writeByte((int) operation[0]); out.writeLong(operation[1]); out.writeInt((int) operation[2]); }
        data.writeTo(out);
        return patch.toByteArray();
    }

    static int hash(byte[] bytes, int from, int length) {
        return Arrays.hashCode(Arrays.copyOfRange(bytes, from, from + length));
    }

    /** package name, versionCode, versionName and sdkVersion as aapt reads them from the file. */
    static Map<String, String> badging(File apk) throws Exception {
        String text = run("aapt", "dump", "badging", apk.getPath());
        Map<String, String> values = new HashMap<>();
        Matcher match = Pattern.compile(" (name|versionCode|versionName)='([^']*)'").matcher(text.substring(0, text.indexOf('\n')));
        while (match.find()) values.put(match.group(1), match.group(2));
        Matcher sdk = Pattern.compile("sdkVersion:'(\\d+)'").matcher(text);
        if (sdk.find()) values.put("sdkVersion", sdk.group(1));
        return values;
    }

    static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + "\n" + output);
        return output;
    }

    static String sha256(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static void log(String text) {
        System.out.println("[更新服务] " + text);
    }
}
