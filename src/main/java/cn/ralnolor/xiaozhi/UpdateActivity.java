/*
 * Builds an update screen in code and runs it through a check-then-download flow. Every network
 * step runs on a two-thread worker, and every view change is posted back to the main thread. Each
 * check or download is a Job, and begin() makes it the single active job; an older job then sees
 * itself as cancelled because active no longer points to it. Worker results reach the UI through
 * finishJob or failed, which drop stale jobs. A repeating tick shows the time waited and abandons
 * a check at the limit. The "updates" shared preferences record a verified download so the install
 * button can reappear.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public final class UpdateActivity extends Activity {
    // Longest time an update check may wait before it is abandoned.
    private static final long CHECK_LIMIT_MS = 25_000;
    /**
     * Main-thread handler: worker callbacks post through it so views are only touched on the UI
     * thread, and tick is scheduled on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Two threads plus a queue of two, so a fifth outstanding task is rejected; execute turns that
     * rejection into a retry message.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(2));
    /**
     * Shared client: download builds a longer-timeout variant from it, and onDestroy closes it
     * through GithubTransport.
     */
    private final OkHttpClient http = GithubTransport.client();

    /**
     * Installed package info with signatures: its first signature supplies the key passed to feed
     * verification, and its versionCode is the baseline for every version comparison.
     */
    private PackageInfo current;
    private TextView title, description, amount;
    private ProgressBar progress;
    private Button primary, install;
    /**
     * Last feed accepted by check; download reads it and does nothing while it is null.
     */
    private GithubUpdateFeed update;
    /**
     * Only the job stored here counts as live, so replacing or clearing it cancels the old job
     * through Job.cancelled, from any thread.
     */
    private volatile Job active;
    /**
     * Set in onDestroy so worker callbacks and tick stop touching views once the screen is gone.
     */
    private volatile boolean disposed;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // If the package info can't be read, the screen closes before any view is built, so the
        // rest of the class may rely on current being set.
        try {
            current = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
        } catch (Exception error) {
            finish();
            return;
        }
        getWindow().setStatusBarColor(Color.rgb(245, 247, 251));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = column();
        page.setPadding(dp(24), dp(22), dp(24), dp(28));
        page.setBackgroundColor(Color.rgb(245, 247, 251));
        scroll.addView(page);
        setContentView(scroll);
        TextView back = text("‹  返回语麦", 15, Color.rgb(36, 103, 235));
        back.setPadding(0, 0, 0, dp(22));
        back.setOnClickListener(item -> finish());
        page.addView(back);
        page.addView(text("语麦更新", 28, Color.rgb(31, 47, 73)));
        TextView version = text("当前版本 " + current.versionName, 14, Color.rgb(111, 127, 148));
        version.setPadding(0, dp(8), 0, dp(24));
        page.addView(version);

        LinearLayout card = column();
        card.setPadding(dp(20), dp(22), dp(20), dp(22));
        GradientDrawable surface = new GradientDrawable();
        surface.setColor(Color.WHITE);
        surface.setCornerRadius(dp(18));
        card.setBackground(surface);
        page.addView(card);
        title = text("检查语麦新版", 20, Color.rgb(31, 47, 73));
        card.addView(title);
        description = text("", 14, Color.rgb(111, 127, 148));
        description.setLineSpacing(dp(4), 1);
        description.setPadding(0, dp(14), 0, dp(16));
        card.addView(description);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        card.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(8)));
        amount = text("", 12, Color.rgb(111, 127, 148));
        amount.setPadding(0, dp(8), 0, dp(12));
        card.addView(amount);
        primary = button(card, "检查更新");
        install = button(card, "安装已下载的新版");
        // Installs whatever hash was last saved as ready; the button is only shown once showReady
        // has checked that entry.
        install.setOnClickListener(item -> RemoteUpdates.installReady(this,
                getSharedPreferences("updates", MODE_PRIVATE).getString("ready", "")));

        Button web = button(page, "在应用内打开更新页面  ›");
        web.setOnClickListener(item -> {
            // Stops the running job without changing the text, since the user is leaving for the
            // web page.
            cancel(false);
            startActivity(new Intent(this, UpdateWebActivity.class));
        });
        TextView note = text("检查不成功时，仍可在语麦内查看发行页面并下载。更新会保留账号、配对和设置；安装由手机系统确认。", 12,
                Color.rgb(111, 127, 148));
        note.setLineSpacing(dp(4), 1);
        note.setPadding(0, dp(16), 0, dp(10));
        page.addView(note);
        // A check starts as soon as the screen opens.
        check();
    }

    /**
     * Cancels any previous job and makes a new one active. It also starts the half-second tick and
     * turns the primary button into a cancel button for this job. The install button stays hidden
     * until showReady runs again.
     */
    private Job begin(boolean download) {
        cancel(false);
        Job job = new Job(download);
        active = job;
        ui.postDelayed(tick, 500);
        primary.setEnabled(true);
        primary.setText(download ? "取消下载" : "取消检查");
        primary.setOnClickListener(item -> cancel(true));
        install.setVisibility(View.GONE);
        return job;
    }

    /**
     * Queues the action, skipping it if the job was cancelled while it waited. If the pool rejects
     * the task, the job is dropped and the failure is shown at once on the calling thread, which
     * is the main thread for both callers.
     */
    private void execute(Job job, Runnable action) {
        try {
            worker.execute(() -> {
                if (!job.cancelled()) action.run();
            });
        } catch (RejectedExecutionException error) {
            job.cancel();
            active = null;
            showFailure("上一项网络请求仍在退出，请稍后重试。", job.download);
        }
    }

    private void check() {
        Job job = begin(false);
        title.setText("正在检查更新…");
        description.setText("正在读取已发布的版本信息。可随时取消。");
        amount.setText("已等待 0 秒 · 最多25秒");
        progress.setIndeterminate(true);
        progress.setVisibility(View.VISIBLE);
        execute(job, () -> {
            try {
                // Runs on the worker: fetches the manifest and hands it to GithubUpdateFeed.verify
                // with the public key of this app's first signing certificate. Any failure to
                // fetch or verify goes to failed.
                GithubUpdateFeed feed = GithubUpdateFeed.verify(GithubTransport.manifest(http, job),
                        CertificateFactory.getInstance("X.509").generateCertificate(
                                new ByteArrayInputStream(current.signatures[0].toByteArray()))
                                .getPublicKey());
                ui.post(() -> {
                    // A stale or cancelled job is ignored here, so a late result can't overwrite a
                    // newer state.
                    if (!finishJob(job)) return;
                    update = feed;
                    progress.setVisibility(View.GONE);
                    // Three outcomes: a feed that is not newer (equal shows up to date, lower says
                    // the public release is older), a newer one needing a higher SDK than this
                    // device, or a real update that offers download.
                    if (feed.code <= current.versionCode) {
                        title.setText("当前无需更新");
                        description.setText(feed.code == current.versionCode
                                ? "已安装最新发行版 " + current.versionName
                                : "你已使用 " + current.versionName + "，公开发行版为 "
                                + feed.version + "。无需安装较旧版本。");
                        retry(false);
                    } else if (feed.minimum > Build.VERSION.SDK_INT) {
                        title.setText("新版暂不支持这台手机");
                        description.setText("当前Android系统不满足新版要求，现有语麦可继续使用。");
                        retry(false);
                    } else {
                        title.setText("发现新版 " + feed.version);
                        description.setText(feed.notes.isEmpty() ? "可下载并覆盖升级" : feed.notes);
                        boolean delta = deltaAvailable(feed);
                        // Sizes show in MiB with one decimal: a delta of 3,670,016 bytes prints
                        // 3.5 MB.
                        amount.setText(String.format(Locale.ROOT,
                                delta ? "可增量更新 · %.1f MB" : "安装包 %.1f MB",
                                (delta ? feed.delta.size : feed.size) / 1048576.0));
                        primary.setText("下载并安装");
                        primary.setOnClickListener(item -> download());
                    }
                    // Rechecks whether a previously verified package is still ready to install.
                    showReady();
                });
            } catch (Exception error) {
                failed(job, error);
            }
        });
    }

    /**
     * A delta applies only when it was built against exactly the installed versionCode and the
     * installed app has no split APKs; the patch is given only sourceDir as its base.
     */
    private boolean deltaAvailable(GithubUpdateFeed feed) {
        return feed.delta != null && feed.delta.baseCode == current.versionCode
                && getApplicationInfo().splitSourceDirs == null;
    }

    /**
     * Downloads the selected update, trying a delta patch first. It then checks the result against
     * the feed and promotes it to a ready package. The partial <hash>.download file is kept on
     * failure and counted in the space check.
     */
    private void download() {
        GithubUpdateFeed selected = update;
        if (selected == null) return;
        Job job = begin(true);
        title.setText("正在下载 " + selected.version);
        description.setText("完成后检查文件、版本与应用签名。");
        amount.setText("正在连接下载服务…");
        progress.setIndeterminate(false);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
        execute(job, () -> {
            // Process-wide guard against a download still unwinding from an earlier job. The check
            // sits outside the try, so a refused begin never reaches the end() in finally, which
            // would release another job's hold.
            if (!UpdateDownloads.begin()) {
                failed(job, new IllegalArgumentException("上一项下载正在退出，请稍后再试。"));
                return;
            }
            // Long call timeout for large files, on a client derived from the shared one.
            OkHttpClient downloadHttp = http.newBuilder()
                    .callTimeout(20, TimeUnit.MINUTES)
                    .build();
            try {
                File directory = new File(getFilesDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
                File temporary = new File(directory, selected.hash + ".download");
                // Bytes still needed after subtracting an existing partial file. Example: size 50
                // MiB with 30 MiB on disk leaves 20 MiB, plus 20 MiB of headroom, so 40 MiB must
                // be free. Math.max keeps a partial file larger than the size from giving a
                // negative need.
                long remaining = selected.size - (temporary.isFile() ? temporary.length() : 0);
                if (directory.getUsableSpace() < Math.max(0, remaining) + 20 * 1024 * 1024) {
                    throw new IllegalArgumentException("手机空间不足，请清理后再下载");
                }
                boolean patched = false;
                // The delta path runs only when no partial file exists. Its callback switches the
                // bar to indeterminate while the package is assembled.
                if (deltaAvailable(selected) && !temporary.isFile()) {
                    try {
                        patched = ApkDelta.use(downloadHttp, selected,
                                new File(getApplicationInfo().sourceDir), directory, temporary, job,
                                () -> ui.post(() -> {
                                    if (job.cancelled()) return;
                                    title.setText("正在合成安装包…");
                                    progress.setIndeterminate(true);
                                }));
                    } catch (Exception error) {
                        // A cancelled job leaves quietly; any other delta error falls through to
                        // the full download with patched still false.
                        if (job.cancelled()) return;
                        // Fall back to downloading the full package.
                        Log.w("RalnoLorUpdate", "delta fallback " + error.getClass().getSimpleName());
                    }
                }
                if (!patched) {
                    ui.post(() -> { if (!job.cancelled()) title.setText("正在下载 " + selected.version); });
                    GithubTransport.download(downloadHttp, selected, temporary, job);
                }
                // Checks after each long step keep a stopped job from validating or promoting its
                // file.
                if (job.cancelled()) return;
                ui.post(() -> {
                    if (job.cancelled()) return;
                    title.setText("正在校验安装包…");
                    description.setText("检查版本与签名，请稍候。");
                });
                // Beyond validation, the package must match the feed's versionCode and versionName
                // exactly, so a package for another release is refused.
                PackageInfo downloaded = RemoteUpdates.validate(this, temporary);
                if (downloaded.versionCode != selected.code
                        || !selected.version.equals(downloaded.versionName)) {
                    throw new IllegalArgumentException("安装包版本与更新清单不一致，已停止安装");
                }
                if (job.cancelled()) return;
                // The file becomes <hash>.apk only after every check passes. The preferences are
                // committed synchronously so showReady and the install button see the same state,
                // and a failed commit is reported as an error.
                File ready = new File(directory, selected.hash + ".apk");
                if (!temporary.renameTo(ready)) throw new IOException();
                if (!getSharedPreferences("updates", MODE_PRIVATE).edit()
                        .putString("ready", selected.hash)
                        .putInt("ready_code", selected.code)
                        .putString("ready_version", selected.version)
                        .commit()) {
                    throw new IOException();
                }
                ui.post(() -> {
                    if (!finishJob(job)) return;
                    title.setText("下载完成 · " + selected.version);
                    description.setText("安装包校验通过，点“安装新版”继续。");
                    progress.setVisibility(View.GONE);
                    amount.setText("");
                    primary.setText("安装新版");
                    primary.setOnClickListener(item -> RemoteUpdates.installReady(this, selected.hash));
                    showReady();
                });
            } catch (Exception error) {
                failed(job, error);
            } finally {
                // Releases the process-wide download guard however this task ends after a
                // successful begin.
                UpdateDownloads.end();
            }
        });
    }

    /**
     * Runs on the main thread. If the job is still live, it ends the job, clears active, stops the
     * tick and returns true so the caller may update the views.
     */
    private boolean finishJob(Job job) {
        if (job.cancelled()) return false;
        active = null;
        job.stopped = true;
        ui.removeCallbacks(tick);
        primary.setEnabled(true);
        return true;
    }

    /**
     * Callable from the worker. The message comes from UpdateFailure and is only shown if the job
     * is still live.
     */
    private void failed(Job job, Exception error) {
        ui.post(() -> {
            if (!finishJob(job)) return;
            showFailure(UpdateFailure.describe(error), job.download);
        });
    }

    /**
     * Shared failure view: after a download failure the retry button continues the download
     * instead of rechecking.
     */
    private void showFailure(String reason, boolean download) {
        title.setText(download ? "下载未完成" : "暂时无法检查更新");
        description.setText(reason + (download ? "\n已下载的部分会保留，可继续下载。" : ""));
        progress.setVisibility(View.GONE);
        amount.setText("");
        retry(download);
        showReady();
    }

    private void retry(boolean download) {
        primary.setEnabled(true);
        primary.setText(download ? "继续下载" : "重新检查");
        primary.setOnClickListener(item -> {
            if (download) download();
            else check();
        });
    }

    /**
     * Clears the active job and aborts its call. With user true (the cancel button) it also shows
     * a paused or cancelled state, but never after onDestroy.
     */
    private void cancel(boolean user) {
        Job job = active;
        active = null;
        if (job != null) job.cancel();
        ui.removeCallbacks(tick);
        if (user && !disposed) {
            title.setText(job != null && job.download ? "下载已暂停" : "检查已取消");
            description.setText(job != null && job.download ? "已下载的部分会保留。" : "随时可以重新检查或打开更新页面。");
            progress.setVisibility(View.GONE);
            amount.setText("");
            retry(job != null && job.download);
            showReady();
        }
    }

    /**
     * The install button appears only for a 64-character lowercase hex hash whose saved
     * versionCode is above the installed one and whose .apk file still exists. Anything else hides
     * it, including the empty default.
     */
    private void showReady() {
        SharedPreferences prefs = getSharedPreferences("updates", MODE_PRIVATE);
        String hash = prefs.getString("ready", "");
        boolean ready = hash.matches("[a-f0-9]{64}")
                && prefs.getInt("ready_code", 0) > current.versionCode
                && new File(new File(getFilesDir(), "updates"), hash + ".apk").isFile();
        install.setVisibility(ready ? View.VISIBLE : View.GONE);
    }

    // Cancels running work and releases the worker and the HTTP client.
    @Override
    protected void onDestroy() {
        // disposed is set first so callbacks racing with teardown see it before the job is
        // cancelled.
        disposed = true;
        cancel(false);
        // Interrupts worker threads and drops queued tasks.
        worker.shutdownNow();
        GithubTransport.close(http);
        super.onDestroy();
    }

    /**
     * Runs every 500 ms on the main thread while a job is live. For a check it shows the seconds
     * waited, and at 25 seconds it cancels the job and shows a timeout. Downloads are not timed
     * here; the tick just keeps rescheduling.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Job job = active;
            if (disposed || job == null || job.stopped) return;
            long elapsed = (SystemClock.elapsedRealtime() - job.started) / 1000;
            if (!job.download) {
                amount.setText("已等待 " + elapsed + " 秒 · 最多" + (CHECK_LIMIT_MS / 1000) + "秒");
                if (elapsed >= CHECK_LIMIT_MS / 1000) {
                    job.cancel();
                    active = null;
                    showFailure("更新检查已超时。可以重试，或点下方“在应用内打开更新页面”。", false);
                    return;
                }
            }
            ui.postDelayed(this, 500);
        }
    };

    /**
     * Per-run state handed to GithubTransport as its progress and cancellation hook. A job counts
     * as cancelled once it is stopped, once the screen is disposed, or once another job replaces
     * it as active.
     */
    private final class Job implements GithubTransport.Progress {
        final boolean download;
        final long started = SystemClock.elapsedRealtime();
        volatile boolean stopped;
        volatile Call call;
        volatile long lastProgressAt;

        Job(boolean download) {
            this.download = download;
        }

        @Override
        public boolean cancelled() {
            return disposed || stopped || active != this;
        }

        @Override
        public void call(Call value) {
            call = value;
            if (cancelled()) value.cancel();
        }

        @Override
        public void bytes(long current, long total) {
            long now = SystemClock.elapsedRealtime();
            if (now - lastProgressAt < 250 && current != total) return;
            lastProgressAt = now;
            ui.post(() -> {
                if (cancelled()) return;
                progress.setIndeterminate(false);
                progress.setProgress((int) (100 * current / total));
                amount.setText(String.format(Locale.ROOT, "%.1f / %.1f MB",
                        current / 1048576.0, total / 1048576.0));
            });
        }

        /**
         * Marks the job stopped and aborts the current call, if any; worker steps also check
         * cancelled() between stages.
         */
        void cancel() {
            stopped = true;
            Call running = call;
            if (running != null) running.cancel();
        }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private Button button(LinearLayout parent, String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        params.topMargin = dp(10);
        parent.addView(button, params);
        return button;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Converts dp to pixels by screen density, rounded: at density 2.75, 18 dp becomes 50 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
