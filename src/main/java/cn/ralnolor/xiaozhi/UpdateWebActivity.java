/*
 * Shows a restricted WebView on the release page, lets the user tap an installer link, and then
 * downloads and stages that package. Links go through shouldOverrideUrlLoading or the download
 * listener into download(). That method confirms with a dialog and calls startDownload(), which
 * runs on a single worker thread and posts progress and results back through the main-thread
 * Handler. The volatile flags downloading, cancelled and disposed are shared between the UI thread
 * and the worker. A finished file is checked, renamed to its SHA-256 hex name and recorded in the
 * "updates" preferences before installation is offered.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class UpdateWebActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * With a single-thread executor, download tasks run one at a time in submission order, and
     * onDestroy stops it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Built from the shared GithubTransport client with a 20-minute call timeout covering the
     * whole transfer; onDestroy passes it to GithubTransport.close.
     */
    private final OkHttpClient http = GithubTransport.client().newBuilder()
            .callTimeout(20, TimeUnit.MINUTES).build();
    /**
     * This watchdog is posted 25 s after each page start, and it does nothing once the activity is
     * disposed or a download has begun, so it never overwrites download status.
     */
    private final Runnable pageTimeout = () -> {
        if (this.disposed || this.downloading) return;
        this.web.stopLoading(); this.progress.setVisibility(View.GONE);
        this.status.setText("页面加载超时。点“刷新”，或返回更新页重新检查。");
    };
    private WebView web;
    private Button cancel;
    /**
     * Set by the worker's Progress.call so that the cancel button and onDestroy can cancel the
     * in-flight request from the UI thread.
     */
    private volatile Call activeCall;
    private TextView status;
    private ProgressBar progress;
    /**
     * These are written on one thread and read on the other, hence volatile.
     */
    private volatile boolean downloading, cancelled, disposed;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);

        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);

        // 顶栏：返回与刷新按钮
        LinearLayout tools = new LinearLayout(this);
        Button back = new Button(this); back.setText("‹ 返回");
        back.setOnClickListener(v -> finish()); tools.addView(back, new LinearLayout.LayoutParams(0, dp(48), 1));
        Button refresh = new Button(this); refresh.setText("刷新页面");
        refresh.setOnClickListener(v -> load()); tools.addView(refresh, new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(tools);
        status = new TextView(this); status.setTextSize(13f);
        status.setPadding(dp(16), dp(8), dp(16), dp(8)); status.setTextColor(Color.rgb(70, 91, 125));
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); root.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(5)));
        cancel = new Button(this); cancel.setText("取消下载"); cancel.setVisibility(View.GONE);
        // The flag is set before cancelling, so a request not yet created is cancelled as soon as
        // Progress.call sees it, and the read loop stops at its next chunk.
        cancel.setOnClickListener(v -> { cancelled = true; Call call = activeCall; if (call != null) call.cancel(); });
        root.addView(cancel);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true); web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false); web.getSettings().setAllowContentAccess(false);
        web.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // 禁止 JS 多窗口（防 window.open 绕过放行页）
        web.getSettings().setSupportMultipleWindows(false);
        // Page load progress only drives the bar while no download owns it.
        web.setWebChromeClient(new WebChromeClient() { @Override public void onProgressChanged(WebView view, int newProgress) { if (!downloading) progress.setProgress(newProgress); } });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 放行页交给 UpdatePagePolicy 判断；安装包直链经校验后下载；其余丢弃
                if (page(url)) return false;
                boolean asset = false;
                // 直链只认 tag download（github.com）与 asset CDN
                try { GithubTransport.address(url);
                    asset = url.contains("/releases/download/")
                            || url.contains("release-assets.githubusercontent.com/"); } catch (Exception ignored) {}
                if (asset) { download(url); return true; }
                // 其余链接（登录、注册、外链等）一律拦下
                status.setText("此页面只打开语麦的更新内容。");
                return true;
            }
            @Override public void onPageStarted(WebView v, String u, Bitmap f) {
                // Restarting the watchdog on each page start gives every redirect or reload its
                // own 25 s deadline.
                ui.removeCallbacks(pageTimeout); ui.postDelayed(pageTimeout, 25000); // 25s 看门狗
                if (!downloading) { status.setText("正在打开语麦发行页面…"); progress.setVisibility(View.VISIBLE); }
            }
            @Override public void onPageFinished(WebView v, String u) {
                ui.removeCallbacks(pageTimeout);
                if (!downloading) { progress.setVisibility(View.GONE); status.setText("展开 Assets（安装包），点 RalnoLor.apk 下载；不需要登录 GitHub。"); }
            }
            // 页面加载错误给可恢复提示
            public void onReceivedError(WebView v, int c, String d, String u) {
                // Clearing the watchdog keeps the timeout text from replacing this error message
                // later.
                ui.removeCallbacks(pageTimeout);
                if (!downloading) { progress.setVisibility(View.GONE); status.setText("页面暂时打不开。可点刷新，或返回更新检查重试。"); }
            }
        });
        // 兜底：任何竟然绕过 shouldOverrideUrlLoading 的下载也走同一校验流水线（单一下载路径）
        web.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> download(url));
        // A height of 0 with weight 1 makes the WebView fill the space left below the toolbar,
        // status, bar and cancel button.
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        load();
    }

    private void load() {
        // Refresh is ignored while a download is running.
        if (downloading) return;
        web.loadUrl("https://github.com/example-owner/ralnolor-android-updates/releases/latest");
    }

    private void download(String url) {
        if (downloading || disposed) return;
        // The address check is repeated here because the download listener reaches this method
        // without passing through shouldOverrideUrlLoading.
        try { GithubTransport.address(url); } catch (Exception e) {
            status.setText("这个地址不是受支持的语麦发行下载地址。"); return;
        }
        // The dialog's positive button is the only route into startDownload.
        new AlertDialog.Builder(this).setTitle("下载语麦安装包？")
                .setMessage("完成后检查包名、版本和应用签名，再由系统确认安装。")
                .setPositiveButton("下载", (d, w) -> startDownload(url))
                .setNegativeButton("取消", null).show();
    }

    private void startDownload(String url) {
        // Guarded again because several confirmation dialogs can be open before the first one is
        // accepted.
        if (downloading) return;
        // Resetting cancelled keeps an earlier cancel from stopping this download.
        downloading = true; cancelled = false;
        ui.removeCallbacks(pageTimeout); // 下载中不再触发页面超时
        cancel.setVisibility(View.VISIBLE); progress.setProgress(0); progress.setIndeterminate(false);
        progress.setVisibility(View.VISIBLE); status.setText("正在连接下载…");
        worker.execute(() -> {
            // gateHeld records whether begin() succeeded, so end() is called only for a gate this
            // task holds.
            File part = null; boolean gateHeld = false;
            try {
                // 下载闸门：上一项下载未退出时不开始新的下载
                gateHeld = UpdateDownloads.begin();
                if (!gateHeld) throw new IllegalArgumentException("上一项下载正在退出，请稍后再试。");
                File dir = new File(getFilesDir(), "updates");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException();
                // Every download writes the same fixed partial file, which finally deletes unless
                // it was renamed.
                part = new File(dir, "web-download.part");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                GithubTransport.Progress channel = new GithubTransport.Progress() {
                    @Override public void call(Call call) {
                        activeCall = call;
                        // This cancels right away when the user pressed cancel before the request
                        // existed.
                        if (cancelled()) call.cancel();
                    }
                    @Override public boolean cancelled() { return disposed || cancelled; }
                    @Override public void bytes(long read, long total) { /* Use byte-accurate stream progress. */ }
                };
                long total = 0;
                try (Response response = GithubTransport.get(http, url, 0, channel)) {
                    // A non-success status or missing body falls through to the generic failure
                    // message.
                    if (!response.isSuccessful() || response.body() == null) throw new IOException();
                    long length = response.body().contentLength();
                    // 上限 150 MB；可用空间至少为 max(长度, 55 MB) 再加 20 MB 余量
                    if (length > 150L * 1024 * 1024) throw new IllegalArgumentException("安装包过大，已停止下载");
                    // For example, an unknown length (-1) needs 55 + 20 = 75 MB free, while a 100
                    // MB file needs 120 MB.
                    if (dir.getUsableSpace() < Math.max(length, 55L * 1024 * 1024) + 20L * 1024 * 1024)
                        throw new IllegalArgumentException("手机空间不足，请清理后再下载");
                    long last = 0;
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[32 * 1024]; int count;
                        while ((count = in.read(buffer)) != -1) {
                            // Cancellation is checked once per 32 KB chunk read.
                            if (channel.cancelled()) throw new InterruptedIOException();
                            total += count;
                            // 流实际超限立即中止
                            if (total > 150L * 1024 * 1024) throw new IllegalArgumentException("安装包过大");
                            digest.update(buffer, 0, count); out.write(buffer, 0, count);
                            long now = SystemClock.elapsedRealtime();
                            // UI updates are throttled to at most one every 250 ms, and done
                            // captures total because the lambda needs an effectively final value.
                            if (now - last > 250) { last = now; final long done = total;
                                ui.post(() -> {
                                    if (disposed) return;
                                    progress.setIndeterminate(length <= 0);
                                    // For example, 30 MB received of a 60 MB length sets the bar
                                    // to 50.
                                    if (length > 0) progress.setProgress((int) (done * 100 / length));
                                    status.setText(String.format(Locale.ROOT, "正在下载 · %.1f MB", done / 1_048_576.0));
                                }); }
                        }
                    }
                    // 已知长度时核对实际收到的字节数
                    if (length >= 0 && total != length) throw new IOException();
                }
                // Thrown like a cancel during the read, so done() runs and finally deletes the
                // partial file.
                if (disposed || cancelled) throw new InterruptedIOException();
                // 下载后校验安装包
                PackageInfo downloaded = RemoteUpdates.validate(this, part);
                // The digest covers exactly the bytes written to the file, and its hex form names
                // the staged APK and is stored as the "ready" value.
                String expected = RemoteProtocol.hex(digest.digest());
                // Any exception from UpdatePolicy.metadata ends in the catch block, so the file is
                // deleted and never staged.
                UpdatePolicy.metadata(expected, total);
                File verified = new File(dir, expected + ".apk");
                // After a successful rename the partial file no longer exists, so finally's delete
                // skips it.
                if (!part.renameTo(verified)) throw new IOException();
                SharedPreferences preferences = getSharedPreferences("updates", MODE_PRIVATE);
                // commit is used rather than apply so that a failed write is detected before
                // installation is offered.
                if (!preferences.edit().putString("ready", expected)
                        .putInt("ready_code", downloaded.versionCode)
                        .putString("ready_version", downloaded.versionName).commit()) throw new IOException();
                ui.post(() -> {
                    if (disposed) return;
                    done();
                    status.setText("已下载并检查 · " + downloaded.versionName);
                    new AlertDialog.Builder(this).setTitle("新版已准备好")
                            .setMessage("点安装继续，由手机系统确认。")
                            .setPositiveButton("安装", (d, w) -> RemoteUpdates.installReady(this, expected))
                            .setNegativeButton("稍后", null).show();
                });
            } catch (Exception error) {
                // A cancel takes precedence, IllegalArgumentException messages are shown as
                // written, and every other failure gets the generic retry text.
                ui.post(() -> {
                    if (disposed) return;
                    done();
                    status.setText(cancelled ? "下载已取消"
                            : error instanceof IllegalArgumentException ? error.getMessage()
                            : "下载未完成。请重试，或返回更新检查。");
                });
            } finally {
                // 无论结果都清理临时文件并释放下载闸门
                if (part != null && part.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    part.delete();
                }
                // The gate is released only when this task acquired it.
                if (gateHeld) UpdateDownloads.end();
            }
        });
    }

    /**
     * Runs only on the UI thread via posted runnables, and it clears downloading so refresh and
     * new downloads work again.
     */
    private void done() { downloading = false; activeCall = null; cancel.setVisibility(View.GONE); progress.setVisibility(View.GONE); }
    @Override protected void onDestroy() {
        // The flags are set first so the worker and any queued runnables see disposal, and
        // removing all messages drops pending progress posts and the watchdog.
        disposed = true; cancelled = true; ui.removeCallbacksAndMessages(null);
        Call call = activeCall; if (call != null) call.cancel(); worker.shutdownNow();
        GithubTransport.close(http); web.stopLoading(); web.destroy(); super.onDestroy();
    }
    /**
     * Converts dp to pixels; for example, 48 at density 2.0 gives 96.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    // 放行页判断交给 UpdatePagePolicy
    static boolean page(String raw) { return UpdatePagePolicy.page(raw); }
}
