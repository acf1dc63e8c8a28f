/*
 * Robolectric tests that drive the update screens against a local HTTPS server. The server answers
 * each request from the files map by path and logs the path with its Range header in requests.
 * Each test builds real packages with aapt and JAR-signs them with a key from the test keystore.
 * It writes an update feed whose payload is signed by the same key or another one, and
 * SignedArchives is told which certificate counts as the installed app's. The tests wait for
 * status texts, tap buttons found by label, and check the logged requests, written files,
 * validation messages and installer session results.
 */
package cn.ralnolor.xiaozhi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;
import jdk.security.jarsigner.JarSigner;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Updates: the signed feed, full and delta downloads, validation and the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignedArchives.class)
public class UpdateTest {
    /**
     * The feed's apk_url points at APK on the download host, so putting a body under each path
     * makes both fetchable.
     */
    private static final String FEED = "/phone-test/latest/update.json", APK = "/phone-test/v2/RalnoLor-1.1.apk";
    /**
     * Path to body, read by the dispatcher on server threads while the test thread fills it; a
     * path with no entry answers 404.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * One "path range" entry per request; range prints as "null" without a Range header, so a
     * resumed fetch shows up as APK + " bytes=1000-".
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private KeyStore keys;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // The keystore holds the aliases used below, "update" for the app's own key and "other"
        // for a foreign one.
        keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/update/signer.p12")) { keys.load(in, "changeit".toCharArray()); }
        // Makes "update" the installed app's signer, so feeds and packages signed under that alias
        // pass and "other" fails.
        SignedArchives.signedBy(app, keys.getCertificate("update"));
        // Lets the installer run without the user granting the install-packages permission first.
        Shadows.shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Binds port 443 on the address the test hosts file gives this name; tearDown must shut it
        // down so the next test can bind it again.
        server = TestServers.https("download.updates.example");
        server.setDispatcher(hosts);
    }

    /** The update hosts with Range support, as GithubTransport resumes a download. */
    private final Dispatcher hosts = new Dispatcher() {
        // Serves a whole body, or from an open-ended "bytes=N-" range the tail from N as a 206,
        // which is how a download is resumed.
        @Override public MockResponse dispatch(RecordedRequest request) {
            requests.add(request.getPath() + " " + request.getHeader("Range"));
            byte[] body = files.get(request.getPath());
            if (body == null) return new MockResponse().setResponseCode(404);
            String range = request.getHeader("Range");
            if (range == null) return new MockResponse().setBody(new Buffer().write(body));
            // Keeps only the digits of the range start. For "bytes=1000-" and a 5000-byte body the
            // reply is "bytes 1000-4999/5000" with the last 4000 bytes.
            int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
            return new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length)
                    .setBody(new Buffer().write(Arrays.copyOfRange(body, from, body.length)));
        }
    };

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void checkDownloadResumeValidateAndInstall() throws Exception {
        // Version code 2 matches the feed's version_code, so the screen offers 1.1 as newer.
        byte[] apk = apk("cn.ralnolor.xiaozhi", 2, "update");
        files.put(APK, apk);
        files.put(FEED, feed("update", apk, null));
        // An interrupted earlier download of the same package is resumed, not fetched again.
        File updates = new File(app.getFilesDir(), "updates");
        updates.mkdirs();
        // A partial file named after the package hash plus ".download" holds the first 1000 bytes,
        // so the update must resume from offset 1000.
        Files.write(new File(updates, sha(apk) + ".download").toPath(), Arrays.copyOf(apk, 1000));
        Activity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(activity, "发现新版 1.1");
        button(activity, "下载并安装").performClick();
        await(activity, "下载完成 · 1.1");
        // Proves the remainder was fetched with a Range request from byte 1000 instead of the
        // whole file again.
        assertTrue(requests.toString(), requests.contains(APK + " bytes=1000-"));
        installs(() -> button(activity, "安装新版").performClick());
    }

    /** The in-app release page: a package link that the WebView hands on is downloaded, checked and installed. */
    @Test
    public void releasePageLinkReachesTheInstaller() throws Exception {
        // The package link as served under github.com; a second server on that host uses the same
        // dispatcher and files.
        String release = "/example-owner/ralnolor-android-updates/releases/download/v1.1/RalnoLor-1.1.apk";
        files.put(release, apk("cn.ralnolor.xiaozhi", 2, "update"));
        MockWebServer github = TestServers.https("github.com");
        github.setDispatcher(hosts);
        try {
            Activity activity = Robolectric.buildActivity(UpdateWebActivity.class).setup().get();
            WebView web = find(activity.getWindow().getDecorView(), WebView.class);
            WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
            // A link outside the release pages is intercepted, and the page explains that it only
            // opens the update content.
            assertTrue(client.shouldOverrideUrlLoading(web, "https://github.com/login"));
            await(activity, "此页面只打开语麦的更新内容。");
            // A package link is intercepted too and raises a dialog; its positive button starts
            // the download and check.
            assertTrue(client.shouldOverrideUrlLoading(web, "https://github.com" + release));
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            await(activity, "已下载并检查 · 1.1");
            installs(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        } finally {
            github.shutdown();
        }
    }

    /** The installer gets the package as a session (Robolectric's installer accepts it at once). */
    private void installs(Runnable tap) throws Exception {
        // Filled by onFinished, which runs on the main looper, so the wait below must idle that
        // looper.
        List<String> installs = new CopyOnWriteArrayList<>();
        app.getPackageManager().getPackageInstaller().registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) { installs.add("finished " + success); }
        }, new Handler(Looper.getMainLooper()));
        tap.run();
        // Polls up to 200 times at 50 ms, about 10 s, idling the main looper each round until a
        // session finishes.
        for (int i = 0; i < 200 && installs.isEmpty(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        // Exactly one session must finish, and it must succeed.
        assertEquals(List.of("finished true"), installs);
    }

    @Test
    public void deltaRebuildsFromTheInstalledPackage() throws Exception {
        byte[] apk = apk("cn.ralnolor.xiaozhi", 2, "update");
        // The installed package shares all but bytes 100-199 with the new one.
        byte[] installed = apk.clone();
        // The installed copy differs from the new package only in bytes 100-199, which are zeroed.
        Arrays.fill(installed, 100, 200, (byte) 0);
        File base = File.createTempFile("installed", ".apk");
        Files.write(base.toPath(), installed);
        // Points the app at this file as its installed package, so the delta is rebuilt from it.
        app.getApplicationInfo().sourceDir = base.getPath();
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(patch);
        // Header, then the op count, then each op as a kind byte, an offset long and a length int,
        // followed by the literal bytes.
        out.writeLong(6002528942778761521L);
        out.writeInt(3);
        // Base bytes 0-99, then 100 literal bytes from offset 0 of the appended data (apk bytes
        // 100-199), then base from 200 to the end, which together rebuild apk exactly.
        for (long[] op : new long[][] {{0, 0, 100}, {1, 0, 100}, {0, 200, apk.length - 200}}) {
            out.writeByte((int) op[0]); out.writeLong(op[1]); out.writeInt((int) op[2]);
        }
        out.write(apk, 100, 100);
        // base_sha256 ties the delta to the installed file's hash; sha256 and size describe the
        // patch itself.
        JSONObject delta = new JSONObject().put("base_code", 1).put("base_sha256", sha(installed)).put("sha256", sha(patch.toByteArray()))
                .put("size", patch.size()).put("url", "https://download.updates.example/phone-test/v2/RalnoLor-1.0-1.1.smpatch");
        files.put("/phone-test/v2/RalnoLor-1.0-1.1.smpatch", patch.toByteArray());
        files.put(FEED, feed("update", apk, delta));
        Activity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(activity, "可增量更新");
        button(activity, "下载并安装").performClick();
        await(activity, "下载完成 · 1.1");
        // The full package path must never have been requested.
        assertFalse(requests.toString(), requests.toString().contains(APK));
        // The rebuilt package is stored under the new package's hash and must equal it byte for
        // byte.
        assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(app.getFilesDir(), "updates/" + sha(apk) + ".apk").toPath())));
    }

    @Test
    public void refusals() throws Exception {
        byte[] apk = apk("cn.ralnolor.xiaozhi", 2, "update");
        files.put(APK, apk);
        // A feed not signed by the installed app's key.
        files.put(FEED, feed("other", apk, null));
        await(Robolectric.buildActivity(UpdateActivity.class).setup().get(), "更新清单签名不正确，已停止更新");
        // A package whose bytes differ from the signed hash.
        byte[] changed = apk.clone();
        // Flips the low bit of byte 50 while the feed keeps the original hash, so the download
        // fails its hash check.
        changed[50] ^= 1;
        files.put(APK, changed);
        files.put(FEED, feed("update", apk, null));
        Activity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        await(activity, "发现新版 1.1");
        button(activity, "下载并安装").performClick();
        await(activity, "更新包校验失败，请重试下载");
        // Packages that are older, someone else's or signed by another key.
        refused(apk("cn.ralnolor.xiaozhi", 1, "update"), "安装包版本不比当前语麦新，已停止安装");
        refused(apk("cn.example.other", 2, "update"), "安装包不是语麦，已停止安装");
        refused(apk("cn.ralnolor.xiaozhi", 2, "other"), "安装包签名与当前语麦不一致，已停止安装");
        // The in-app release page opens only the repository's release pages.
        assertTrue(UpdateWebActivity.page("https://github.com/example-owner/ralnolor-android-updates/releases/latest"));
        assertFalse(UpdateWebActivity.page("https://github.com/example-owner/ralnolor-android-updates/releases/download/v1.1/RalnoLor.apk"));
        assertFalse(UpdateWebActivity.page("https://github.com/sample-dev/ralnolor-android-updates/releases/latest"));
        assertFalse(UpdateWebActivity.page("https://github.com/login"));
        assertFalse(UpdateWebActivity.page("http://github.com/example-owner/ralnolor-android-updates/releases"));
        assertFalse(UpdateWebActivity.page("https://github.com/example-owner/ralnolor-android-updates/releases/../../../x/releases"));
        assertFalse(UpdateWebActivity.page("not a url"));
    }

    /**
     * Validation must throw IllegalArgumentException with exactly this message; fail raises an
     * AssertionError, which the catch does not swallow.
     */
    private void refused(byte[] apk, String message) throws Exception {
        File file = File.createTempFile("update", ".apk");
        Files.write(file.toPath(), apk);
        try {
            RemoteUpdates.validate(app, file);
            fail(message);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    /** A package built by aapt (as the build does) and JAR-signed by the key under alias. */
    private byte[] apk(String name, int code, String alias) throws Exception {
        // A fresh temporary directory holds the manifest and the unsigned aapt output.
        File dir = Files.createTempDirectory("apk").toFile(), manifest = new File(dir, "AndroidManifest.xml"), unsigned = new File(dir, "u.apk");
        // versionName is "1." plus code minus one, so code 2 gives "1.1" and code 1 gives "1.0".
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + name
                + "\" android:versionCode=\"" + code + "\" android:versionName=\"1." + (code - 1) + "\"><uses-sdk android:minSdkVersion=\"24\" /></manifest>");
        // Needs aapt on the PATH and framework resources at this path; inheritIO shows aapt's own
        // output in the test log.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath()).inheritIO().start();
        // A nonzero exit means aapt failed, and the test stops here.
        assertEquals(0, aapt.waitFor());
        // Signs with the alias's private key and its full certificate chain, using SHA-256 digests
        // and SHA256withRSA.
        JarSigner signer = new JarSigner.Builder((PrivateKey) keys.getKey(alias, "changeit".toCharArray()),
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(keys.getCertificateChain(alias))))
                .digestAlgorithm("SHA-256").signatureAlgorithm("SHA256withRSA").build();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // The signed package is written into memory and returned as bytes, never as a file.
        try (ZipFile zip = new ZipFile(unsigned)) { signer.sign(zip, signed); }
        return signed.toByteArray();
    }

    /** update.json as GithubUpdateFeed reads it: the payload text and its SHA256withRSA signature. */
    private byte[] feed(String alias, byte[] apk, JSONObject delta) throws Exception {
        // The payload fixes version code 2, name 1.1 and the hash and size of apk; putOpt leaves
        // out delta when it is null.
        String payload = new JSONObject().put("schema", 1).put("application_id", "cn.ralnolor.xiaozhi").put("version_code", 2)
                .put("version_name", "1.1").put("min_sdk", 24).put("size", apk.length).put("sha256", sha(apk))
                .put("apk_url", "https://download.updates.example" + APK).put("notes", "测试新版").putOpt("delta", delta).toString();
        // Signs the UTF-8 bytes of the payload text, which is stored as a string so the verified
        // text is exactly the signed one.
        java.security.Signature signature = java.security.Signature.getInstance("SHA256withRSA");
        signature.initSign((PrivateKey) keys.getKey(alias, "changeit".toCharArray()));
        signature.update(payload.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("payload", payload).put("signature", RemoteProtocol.hex(signature.sign())).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String sha(byte[] bytes) throws Exception {
        // Hex of the SHA-256 digest, the same form used for the feed hash and the update file
        // names.
        return RemoteProtocol.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /**
     * Up to 400 rounds of 50 ms, about 20 s; the looper is idled before each check so posted UI
     * updates appear.
     */
    private static void await(Activity activity, String text) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (texts(activity.getWindow().getDecorView()).contains(text)) return;
            Thread.sleep(50);
        }
        // The failure message lists every text on screen, which shows which state the update
        // reached instead.
        fail(text + " not shown: " + texts(activity.getWindow().getDecorView()));
    }

    private static String texts(View view) {
        // A TextView, Button included, returns its own text followed by a newline; non-TextView
        // views contribute only their children's texts.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private static Button button(Activity activity, String text) {
        // Needs an exact label match; it returns null when no such button is shown, and the
        // caller's click then fails.
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search returning the first match in pre-order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return (Button) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
