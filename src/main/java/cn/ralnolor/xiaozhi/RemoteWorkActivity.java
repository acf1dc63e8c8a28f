/*
 * Runs the report workbench screen. It shows a summary card for the newest report, a list of
 * report history, a tab of pending questions, a playback bar, and controls for dictating and
 * sending a follow-up, plus settings for connection and notifications. When `directMode()` returns
 * true it shows only a conversation page instead. Report state lives in `coordinator.client`. It
 * is filled either by the shared `RemoteWorkRuntime` or, in demo mode, by an in-memory fake
 * coordinator. Change notifications arrive through `refresh`, which merges them into a single
 * `render()` on the main thread; that pass rereads client state and updates every view. Blocking
 * work runs through `work`/`reportWork` and posts results back to `ui`. Generation counters,
 * epochs and timestamps let late callbacks see that they are stale and drop their results.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RemoteWorkActivity extends Activity {
    /**
     * `PICK` is the request code for the JSON document picker and is checked in
     * `onActivityResult`. `PERMISSION` reuses the dictation dialog's code, so one permission
     * result may be routed to the conversation panel, the question panel and the dictation dialog.
     */
    private static final int PICK = 90, PERMISSION = RemoteDictationDialog.PERMISSION_REQUEST;

    /**
     * These flags are touched only on the main thread. `listenClickPending` covers a queued
     * `startReport` request. `latestListenPending` covers a sync that must finish before the
     * newest report plays. `refreshQueued` merges refresh posts. `reportPageReady` holds back
     * report rendering until the first frame when the page was not restored.
     */
    private boolean demo, listenClickPending, latestListenPending, refreshQueued, noticePlayback,
            followupSubmitting, importing, noticeLookupStarted, reportPageReady, showingQuestions,
            destroyed;
    /**
     * These are volatile because worker threads read them. `foreground` is read inside the
     * `Active` check on the report worker. `importInFlight` is cleared in the import worker's
     * `finally` block.
     */
    private volatile boolean foreground, importInFlight;
    /**
     * Each start or cancel bumps one of these counters. Closures capture the old value and compare
     * it later, so a result from an older request is ignored rather than acting on a newer one.
     */
    private volatile int listenGeneration, importEpoch;
    /**
     * `fakeWorker` runs demo work and connection-file reads one at a time. `detailWorker` has one
     * thread and a queue of one. With its default abort policy, a third task submitted while one
     * runs and one waits makes `execute` throw `RejectedExecutionException`.
     */
    private final ExecutorService
            fakeWorker = Executors.newSingleThreadExecutor(),
            detailWorker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(1));
    /**
     * Every view change, delayed tick and worker result goes through this main-looper handler.
     * `onDestroy` clears all of its pending callbacks at once.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final RemoteNoticeSound noticePreview = new RemoteNoticeSound();
    private RemoteWorkRuntime runtime;
    private RemoteWorkCoordinator coordinator;
    private RemoteDictationDialog dictation;
    private RemoteQuestionPanel questions;
    private RemoteConversationPanel conversation;
    private RemoteReportPoll.Token analysisRequest;
    private RemoteFollowupWatch followupWatch;
    private RemoteReportDetail detailLoader;
    private RemoteReportDialog reportDialog;
    private ScrollView page, questionPage;
    private Button syncButton, conversationsButton, setupToggle, importButton, listen, markAllRead,
            summaryDetails, moreReports, next, openReport, reportTab, questionEntry,
            recoverFollowup, background;
    private TextView connection, receipt, followupStatus,
            summaryMeta, summaryHeadline, summaryPreview, reportStatus, reportHeading,
            playerState, playerDetail, noticeFeedback, noticePreviewState;
    private LinearLayout playerBar, reportOptions, list;
    /**
     * This is how many history rows are shown. Each "more" tap raises it by 16, for example 16 to
     * 32, so 20 reports would then all fit.
     */
    private int historyLimit = 16;
    /**
     * `latestSyncRevision` is the `runtime.syncCompleted()` value taken before a listen-latest
     * sync; `resolveLatestListen` acts only after that value changes. `noticeOpenedAt` is the
     * elapsed time when a notice was focused. It drives the 20-second lookup message and tells
     * stale lookup results apart.
     */
    private long latestSyncRevision, noticeOpenedAt;
    private RemoteReportPoll reportPoll;
    /**
     * This is the lifetime of each analysis token passed to `requestReport`. The token is live
     * until 16 seconds after `startReport` creates it.
     */
    private static final long REPORT_WAIT_MS = 16000L;
    /**
     * While the page is in the foreground, not destroyed and has a runtime, this syncs every 3
     * seconds. The question owner also refreshes, but only when the background service is not
     * running. The task stops rescheduling itself once any of these conditions fails, and
     * `onPause` removes a queued run.
     */
    private final Runnable autoSync = new Runnable() {
        @Override
        public void run() {
            if (foreground && !destroyed && runtime != null) {
                runtime.sync();
                if (questions != null && !RemoteWorkBackground.running) questions.owner.autoRefresh();
                ui.postDelayed(this, 3000L);
            }
        }
    };
    /**
     * Notice and status strings use the empty string to mean "none". `pendingNotice` is a
     * notification's report key that has not been opened yet; `openedNotice` is that key once it
     * has been opened. `noticePlay` is the key to play automatically. `followupNotice` takes
     * precedence over the follow-up watch message, and `importStatus` is appended to the
     * connection text.
     */
    private String pendingNotice = "", openedNotice = "", noticeLookupError = "",
            followupNotice = "", noticePlay = "", importStatus = "";
    /**
     * This is the timeout runnable for the current import. It is kept so that a finished read, a
     * failed read or a pause can remove it from `ui`.
     */
    private Runnable importDeadline;
    /**
     * Renders immediately, then again every 500 ms while the runtime reports a sync in progress,
     * so the sync button's label and enabled state follow the sync. `requestSync` removes any
     * queued tick and restarts it.
     */
    private final Runnable syncTick = new Runnable() {
        @Override
        public void run() {
            if (destroyed) return;
            render();
            if (foreground && runtime != null && runtime.syncBusy())
                ui.postDelayed(this, 500L);
        }
    };
    /**
     * Merges a burst of change callbacks into one posted render. For example, three observer calls
     * in the same loop turn set `refreshQueued` once and produce one `render()`. Before the report
     * page is ready nothing renders, unless the page is in direct mode.
     */
    private final Runnable refresh = () -> {
        if (destroyed || refreshQueued) return;
        refreshQueued = true;
        ui.post(() -> {
            refreshQueued = false;
            if (!destroyed && (directMode() || reportPageReady)) render();
        });
    };

    /**
     * This is a hook for the conversation-only variant. Returning true makes `onCreate` build only
     * the direct conversation page and skip every report object.
     */
    protected boolean directMode() {
        return false;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The demo extra builds a self-contained coordinator with no runtime. Because `runtime`
        // stays null, `work()` falls back to `fakeWorker`, and the many `runtime != null` checks
        // below pick their demo branches.
        demo = getIntent().getBooleanExtra("demo", false);
        // This start time feeds the `report_first_frame` timing once the first frame has been
        // drawn.
        long opened = SystemClock.elapsedRealtime();
        try {
            if (demo) {
                RemoteWorkClient client = new RemoteWorkClient(
                        new RemoteWorkFake.Memory(), () -> UUID.randomUUID().toString());
                coordinator = new RemoteWorkCoordinator(client, new RemoteWorkFake(),
                        report -> false, new RemoteWorkCoordinator.NoSpeech());
            } else {
                runtime = RemoteWorkRuntime.get(this);
                coordinator = runtime.coordinator;
            }
        } catch (LinkageError error) {
            Log.e("RalnoLorRemoteWork",
                    "stage=initialize sdk=" + Build.VERSION.SDK_INT
                            + " error_type=" + error.getClass().getSimpleName());
            new AlertDialog.Builder(this)
                    .setMessage("汇报组件无法在当前安卓系统启动（"
                            + error.getClass().getSimpleName()
                            + "）。连接信息已保留，请从语麦「设置 → 检查更新」安装兼容版本。")
                    .setPositiveButton("返回", (d, w) -> finish()).show();
            return;
        } catch (Exception error) {
            String detail = error instanceof GeneralSecurityException
                    ? RemoteWorkCoordinator.describe(error)
                    : "任务记录或连接设置无法读取，已停止连接；原聊天和遥控功能仍可使用。";
            new AlertDialog.Builder(this).setMessage(detail)
                    .setPositiveButton("返回", (d, w) -> finish())
                    .setNeutralButton("连接设置",
                            (d, w) -> RemoteWorkSettings.show(this, null, this::recreate))
                    .show();
            return;
        }
        // Direct mode returns before `reportPoll`, `followupWatch` and `detailLoader` are created.
        // Lifecycle methods therefore null-check them, and `render` leaves early in direct mode.
        if (directMode()) {
            buildDirect(saved);
            return;
        }
        // The poller gets a clock, a scheduler that posts to `ui` and returns a canceller removing
        // that callback, an executor, the coordinator and `refresh`. The executor turns a refused
        // `reportWork` into `RejectedExecutionException` so the poller sees the refusal.
        reportPoll = new RemoteReportPoll(SystemClock::elapsedRealtime,
                (due, ms) -> {
                    ui.postDelayed(due, ms);
                    return () -> ui.removeCallbacks(due);
                },
                work -> {
                    if (!reportWork(work)) throw new RejectedExecutionException();
                },
                coordinator, refresh);
        // The follow-up watch re-syncs through the runtime. In demo mode it runs
        // `coordinator::sync` on `fakeWorker` instead.
        followupWatch = new RemoteFollowupWatch(coordinator.client, SystemClock::elapsedRealtime,
                (d, ms) -> {
                    ui.postDelayed(d, ms);
                    return () -> ui.removeCallbacks(d);
                },
                () -> {
                    if (runtime != null) runtime.sync();
                    else work(coordinator::sync);
                },
                refresh);
        // Loading full report text runs on the one-slot `detailWorker`. The change callback posts
        // `refresh`, which itself posts one more render.
        detailLoader = new RemoteReportDetail(coordinator.transport,
                SystemClock::elapsedRealtime,
                (d, ms) -> {
                    ui.postDelayed(d, ms);
                    return () -> ui.removeCallbacks(d);
                },
                work -> detailWorker.execute(work),
                () -> ui.post(refresh));

        // Everything on the reports page (notice feedback, summary card, history and options) is
        // stacked in this column, which is wrapped in the custom scroll view.
        LinearLayout root = column();
        root.setPadding(dp(16), dp(8), dp(16), dp(24));
        root.setFocusableInTouchMode(true);
        page = new RemoteWorkScroll(this, root);
        page.addView(root);

        LinearLayout workbench = column();
        workbench.setBackgroundColor(PhoneUi.PAGE);
        LinearLayout top = PhoneUi.row(this);
        top.setPadding(dp(18), dp(8), dp(14), dp(4));
        top.addView(label(demo ? "本机示例" : "AI 汇报", 24),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Switches to the reports page and scrolls to the top of the heading row. The scroll is
        // posted so it runs after the page has been laid out again.
        Button history = iconAction("历史报告", "history", () -> {
            showQuestions(false);
            page.post(() -> page.smoothScrollTo(0, ((View) reportHeading.getParent()).getTop()));
        });
        // Demo mode has no history button and no mode tabs.
        if (!demo) top.addView(history, new LinearLayout.LayoutParams(dp(44), dp(44)));
        top.addView(iconAction(demo ? "返回" : "汇报设置", demo ? "back" : "settings",
                () -> {
                    if (demo) {
                        finish();
                        return;
                    }
                    // The popup anchors to the last child of the top bar, which is this settings
                    // button itself.
                    showReportMenu(top.getChildAt(top.getChildCount() - 1));
                }), new LinearLayout.LayoutParams(dp(44), dp(44)));
        workbench.addView(top);

        LinearLayout modes = PhoneUi.row(this);
        modes.setPadding(dp(16), 0, dp(16), dp(4));
        reportTab = PhoneUi.button(this, "报告", true);
        reportTab.setContentDescription("任务报告");
        reportTab.setTag("workbench-reports");
        reportTab.setOnClickListener(v -> showQuestions(false));
        questionEntry = PhoneUi.button(this, "待回答", false);
        questionEntry.setTag("workbench-questions");
        questionEntry.setOnClickListener(v -> openQuestions());
        modes.addView(reportTab, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams questionModeParams =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        questionModeParams.leftMargin = dp(6);
        modes.addView(questionEntry, questionModeParams);
        if (!demo) workbench.addView(modes);

        // The two pages are stacked in one frame; `showQuestions` keeps exactly one of them
        // visible.
        FrameLayout pages = new FrameLayout(this);
        pages.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        questionPage = new ScrollView(this);
        questionPage.setTag("workbench-question-page");
        questionPage.setVisibility(View.GONE);
        questionPage.setFillViewport(true);
        pages.addView(questionPage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        workbench.addView(pages, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The root was made focusable in touch mode so it can take the initial focus; focus is
        // asked for again after `setContentView`.
        root.requestFocus();

        noticeFeedback = label("", 15);
        noticeFeedback.setTag("notification-playback-status");
        noticeFeedback.setPadding(dp(12), dp(10), dp(12), dp(10));
        noticeFeedback.setBackground(PhoneUi.surface(this, PhoneUi.ICE, 14));
        noticeFeedback.setVisibility(View.GONE);
        root.addView(noticeFeedback);
        // Tapping the notice banner selects the opened notice's report and plays it again. It does
        // nothing when the page is in the background or the report is no longer visible.
        noticeFeedback.setOnClickListener(v -> {
            RemoteWorkClient.Entry notice = coordinator.client.visible(openedNotice);
            if (notice == null || !foreground) return;
            try {
                selectReport(notice);
                listenReport();
            } catch (Exception error) {
                info(RemoteWorkCoordinator.describe(error));
            }
        });
        // The page counts as started from a question notification when it is restored with the
        // question tab open, or launched with a question id.
        boolean notificationStartup = !demo
                && ((saved != null && saved.getBoolean("question_tab"))
                || getIntent().hasExtra("question_id"));
        // In demo mode, on notification launches or on a restored page, the page renders fully at
        // once. A plain launch defers full rendering until after the first drawn frame.
        reportPageReady = demo || notificationStartup
                || getIntent().hasExtra("event_key") || saved != null;
        // The question panel is built now only when the page is ready; otherwise `resumeReports`
        // builds it later.
        if (reportPageReady) prepareQuestions();

        addSummary(root);

        reportHeading = label("历史报告", 19);
        LinearLayout heading = PhoneUi.row(this);
        heading.addView(reportHeading,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        markAllRead = PhoneUi.button(this, "一键已读", false);
        // Marking everything read runs off the main thread. A failure is recorded as
        // `coordinator.status` rather than shown in a dialog.
        markAllRead.setOnClickListener(v -> work(() -> {
                    try {
                        coordinator.client.markAllReportsRead();
                    } catch (Exception error) {
                        coordinator.status = RemoteWorkCoordinator.describe(error);
                    }
                }));
        heading.addView(markAllRead, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        PhoneUi.add(root, heading, 16);
        list = column();
        root.addView(list);
        ((RemoteWorkScroll) page).reportRows(list);
        moreReports = button(root, "查看更多报告", false);
        // Shows 16 more history rows and renders again. `render` hides this button once
        // `historyLimit` reaches the report count.
        moreReports.setOnClickListener(v -> {
            historyLimit += 16;
            render();
        });

        // The options column stays hidden until the menu's settings item makes it visible and
        // scrolls to it.
        reportOptions = column();
        reportOptions.setVisibility(View.GONE);
        root.addView(reportOptions);
        if (!demo) {
            conversationsButton = button(reportOptions, "接收哪些对话", false);
            conversationsButton.setOnClickListener(v -> showConversations());
        }
        if (!demo) {
            LinearLayout setup = column();
            setup.setVisibility(View.GONE);
            setupToggle = button(reportOptions, "任务服务器连接", false);
            setupToggle.setOnClickListener(v ->
                    setup.setVisibility(setup.getVisibility() == View.VISIBLE
                            ? View.GONE : View.VISIBLE));
            reportOptions.addView(setup);
            button(setup, "登录语麦账号与扫码连接", true).setOnClickListener(v ->
                    startActivity(new Intent(this, MobileAccountActivity.class)));
            button(setup, "填写连接信息", false).setOnClickListener(v ->
                    RemoteWorkSettings.show(this, null, this::recreate));
            // Opens the system document picker for JSON files. The chosen file comes back to
            // `onActivityResult` under `PICK`.
            importButton = button(setup, "导入连接文件（JSON）", true);
            importButton.setOnClickListener(v -> {
                try {
                    startActivityForResult(new Intent(
                            Intent.ACTION_OPEN_DOCUMENT).setType("application/json")
                            .addCategory(Intent.CATEGORY_OPENABLE), PICK);
                } catch (Exception ignored) {
                    info("系统文件选择器不可用，可以手动填写连接信息。");
                }
            });
        }
        // The connection summary is clipped to three lines; tapping it shows the full text in a
        // dialog.
        connection = label("", 13);
        connection.setMaxLines(3);
        connection.setEllipsize(TextUtils.TruncateAt.END);
        connection.setOnClickListener(v ->
                info(connection.getText().toString()));
        reportOptions.addView(connection);
        syncButton = button(reportOptions, "同步任务", false);
        syncButton.setOnClickListener(v -> requestSync());

        // The follow-up block holds the reply status, a recover button, the dictation button and a
        // button for the new report. `render` controls the recover button's visibility and every
        // button's enabled state.
        LinearLayout followup = column();
        followupStatus = label("", 15);
        followup.addView(followupStatus);
        recoverFollowup = button(followup, "查看未送达内容", false);
        recoverFollowup.setTag("recover-followup");
        recoverFollowup.setVisibility(View.GONE);
        recoverFollowup.setOnClickListener(v -> recoverFollowup());
        next = button(followup, "说下一步", false);
        next.setOnClickListener(v -> dictate());
        openReport = button(followup, "查看原任务的新报告", false);
        openReport.setEnabled(false);
        openReport.setOnClickListener(v -> openFollowupReport());
        reportOptions.addView(followup);
        receipt = label("", 13);
        reportOptions.addView(receipt);

        LinearLayout notifications = column();
        notifications.setVisibility(View.GONE);
        button(reportOptions, "提醒与声音设置", false).setOnClickListener(v ->
                notifications.setVisibility(notifications.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE));
        background = button(notifications, "后台任务提醒", false);
        background.setOnClickListener(v -> manageBackgroundReminder());
        button(notifications, "完成通知设置", false).setOnClickListener(v ->
                openCompletionNotificationSettings());
        if (!demo) button(notifications, "锁屏与横幅提醒", false).setOnClickListener(v ->
                showLockScreenNoticeSettings());
        if (!demo) button(notifications, "锁屏音量键", false)
                .setOnClickListener(v -> ReportLockKeys.settings(this));
        if (!demo) button(notifications, "检查通知声音", false)
                .setOnClickListener(v -> showNotificationSoundCheck());
        // Systems below API 26 have no notification channels, so this branch adds the built-in
        // chime toggle and preview buttons. `noticePreviewState` exists only here, which is why
        // its users null-check it.
        if (!demo && Build.VERSION.SDK_INT < 26) {
            notifications.addView(label(
                    "旧安卓使用软件内置短铃声，跟随系统通知音量、静音和勿扰设置。",
                    13));
            Button legacy = button(notifications,
                    RemoteLegacyNotice.enabled(this)
                            ? "兼容提示音：已开启（点击关闭）"
                            : "开启兼容提示音", false);
            // If the chime is on, a tap switches it off straight away. Switching it on goes
            // through a confirmation dialog that saves the setting and schedules a test
            // notification. A failed save leaves the label unchanged and says so.
            legacy.setOnClickListener(v -> {
                if (RemoteLegacyNotice.enabled(this)) {
                    if (RemoteLegacyNotice.setEnabled(this, false)) {
                        legacy.setText("开启兼容提示音");
                        Toast.makeText(this, "兼容提示音已关闭，恢复系统通知声音",
                                Toast.LENGTH_LONG).show();
                    } else info("设置未能保存，请重试。");
                    return;
                }
                new AlertDialog.Builder(this).setTitle("开启旧安卓兼容提示音")
                        .setMessage("用于通知能弹出但没有声音的手机。开启后由语麦播放短铃声，仍遵循应用通知开关、静音、勿扰和通知音量；可随时关闭。")
                        .setPositiveButton("开启并测试", (d, w) -> {
                            if (RemoteLegacyNotice.setEnabled(this, true)) {
                                legacy.setText("兼容提示音：已开启（点击关闭）");
                                scheduleNotificationTest();
                            } else info("设置未能保存，尚未开启。");
                        }).setNegativeButton("取消", null).show();
            });
            Button notice = button(notifications, "试听完成提示音", false);
            Button question = button(notifications, "试听问题提示音（双音）", false);
            noticePreviewState = label("尚未试听", 13);
            notifications.addView(noticePreviewState);
            // Preview callbacks may arrive after the activity is gone, so they update the status
            // label only while it is not destroyed.
            question.setOnClickListener(v -> noticePreview.preview(this, true, () -> {
                if (!destroyed && noticePreviewState != null)
                    noticePreviewState.setText(noticePreview.status());
            }));
            notice.setOnClickListener(v -> noticePreview.preview(this, () -> {
                if (!destroyed && noticePreviewState != null)
                    noticePreviewState.setText(noticePreview.status());
            }));
        }
        reportOptions.addView(notifications);

        if (!demo) button(notifications, "查看本机流程示例", false).setOnClickListener(v ->
                startActivity(new Intent(this, RemoteWorkActivity.class).putExtra("demo", true)));
        buildPlayer(workbench);
        setContentView(withNavigation(workbench, 3));
        root.requestFocus();
        // The question tab is restored only from saved state, and never in demo mode.
        showQuestions(!demo && saved != null && saved.getBoolean("question_tab"));
        // The runtime calls `refresh` on changes until `onDestroy` removes the callback.
        if (runtime != null) runtime.observe(refresh);
        if (questions != null) {
            questions.restore(saved);
            openQuestionNotice(getIntent());
        }
        // A new notification key takes priority. Only without one does saved state restore the
        // exact report and the playback flags.
        readNotice(getIntent());
        if (pendingNotice.isEmpty() && saved != null) {
            String exact = saved.getString("exact_report", "");
            if (!exact.isEmpty()) focusNotice(exact);
            noticePlay = saved.getString("notice_play", "");
            noticePlayback = saved.getBoolean("notice_playback", false);
            // If the saved state says notice playback was under way but nothing is speaking and no
            // auto-play key remains, the status says playback has ended.
            if (noticePlayback && noticePlay.isEmpty() && !coordinator.speech.busy())
                coordinator.speechStatus = "播放已结束，可点击继续听这条汇报。";
        }
        // Restored or notification launches render and sync straight away. Otherwise only the
        // player and summary are drawn now.
        if (reportPageReady) {
            render();
            requestSync();
        } else {
            renderPlayer();
            renderSummary(coordinator.client.selected());
            // The one-element array lets the anonymous listener refer to itself so it can
            // unregister after the first pre-draw.
            ViewTreeObserver.OnPreDrawListener[] once = new ViewTreeObserver.OnPreDrawListener[1];
            once[0] = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    workbench.getViewTreeObserver().removeOnPreDrawListener(once[0]);
                    ui.post(() -> {
                        if (destroyed) return;
                        // Posting moves this work past the first frame. The page is then marked
                        // ready, and reports are resumed only if the page is still in the
                        // foreground.
                        RemoteWorkRuntime.timing("report_first_frame", opened);
                        reportPageReady = true;
                        if (foreground) {
                            resumeReports();
                            render();
                        }
                    });
                    // Returning true lets the frame draw; the deferred work is already posted.
                    return true;
                }
            };
            workbench.getViewTreeObserver().addOnPreDrawListener(once[0]);
        }
    }

    /**
     * Builds the question panel at most once, because a child already in `questionPage` means it
     * exists. Demo mode and a missing runtime skip it. The panel is active only while the page is
     * in the foreground, not destroyed and on the question tab.
     */
    private void prepareQuestions() {
        if (demo || runtime == null || questionPage.getChildCount() > 0) return;
        LinearLayout panelRoot = column();
        panelRoot.setPadding(dp(16), dp(8), dp(16), dp(16));
        questionPage.addView(panelRoot);
        try {
            RemoteQuestions owner = runtime.questions(this);
            if (owner != null) {
                questions = new RemoteQuestionPanel(this, owner,
                        () -> foreground && !destroyed && showingQuestions);
                panelRoot.addView(questions.root);
                // A panel created while the page is in the foreground enters the foreground here.
                // That is why `resumeReports` skips its own `enterForeground` for a panel it has
                // just built.
                if (foreground) owner.enterForeground(this);
            } else panelRoot.addView(label("连接任务服务器后，这里会显示待回答的问题。", 15));
        } catch (Exception ignored) {
            panelRoot.addView(label("暂时无法读取问题，请稍后同步。", 15));
        }
    }

    /**
     * Demo pages get no navigation. In portrait the navigation bar is appended under the content.
     * In landscape it sits as an 82 dp column to the left. Tapping the current tab does nothing,
     * except tab 0 in direct mode. When leaving direct mode, the conversation panel finishes any
     * recording before navigating.
     */
    private View withNavigation(LinearLayout content, int activeTab) {
        if (demo) return content;
        boolean wide = PhoneUi.landscape(this);
        if (!directMode()) DirectDictationTravel.addDock(content);
        PhoneNavigation navigation = new PhoneNavigation(this, wide, target -> {
            if (target == activeTab && (!directMode() || target != 0)) return;
            if (directMode() && conversation != null)
                conversation.beforeLeavingRecording(
                        () -> PhoneNavigation.open(this, target));
            else PhoneNavigation.open(this, target);
        });
        navigation.select(activeTab);
        if (!wide) {
            content.addView(navigation);
            return content;
        }
        LinearLayout split = new LinearLayout(this);
        split.addView(navigation,
                new LinearLayout.LayoutParams(dp(82), ViewGroup.LayoutParams.MATCH_PARENT));
        split.addView(content,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return split;
    }

    /**
     * Makes an icon-only button with minimum size and padding cleared. The label becomes the
     * content description, which is the only accessible name.
     */
    private Button iconAction(String label, String icon, Runnable action) {
        Button button = PhoneUi.button(this, "", false);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setPadding(0, 0, 0, 0);
        PhoneUi.iconButton(this, button, icon, PhoneUi.BLUE, 22);
        button.setContentDescription(label);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * The conversation panel takes the remaining height. Without a message store, a hint and a
     * settings button are shown, and a weighted empty view pushes the navigation to the bottom.
     * Then it registers `refresh` and syncs once.
     */
    private void buildDirect(Bundle saved) {
        LinearLayout content = column();
        content.setBackgroundColor(PhoneUi.PAGE);
        content.setFocusableInTouchMode(true);
        TextView title = label("直接对话", 23);
        title.setPadding(dp(18), dp(9), dp(18), dp(4));
        content.addView(title);
        try {
            RemoteMessages messages = runtime.messages(this);
            if (messages != null) {
                conversation = new RemoteConversationPanel(this, runtime, messages,
                        () -> foreground && !destroyed);
                content.addView(conversation.root,
                        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                if (saved != null) conversation.showInput(saved.getBoolean("direct_input"));
            } else {
                TextView hint = label("连接任务服务器后，就能给电脑上的对话发消息。", 15);
                hint.setPadding(dp(18), dp(12), dp(18), dp(8));
                content.addView(hint);
                button(content, "设置任务服务器", true).setOnClickListener(v ->
                        RemoteWorkSettings.show(this, null, this::recreate));
                content.addView(new View(this),
                        new LinearLayout.LayoutParams(1, 0, 1));
            }
        } catch (Exception ignored) {
            content.addView(label("暂时无法打开对话记录。", 15));
        }
        setContentView(withNavigation(content, 0));
        content.requestFocus();
        runtime.observe(refresh);
        runtime.sync();
    }

    /**
     * The player bar stays hidden until `renderPlayer` finds a description from the playback
     * service. Its stop button stops playback and then renders.
     */
    private void buildPlayer(LinearLayout root) {
        playerBar = PhoneUi.row(this);
        playerBar.setPadding(dp(12), dp(3), dp(6), dp(3));
        playerBar.setBackground(PhoneUi.surface(this, PhoneUi.ICE, 14));
        playerBar.setVisibility(View.GONE);
        playerBar.setTag("workbench-player");
        LinearLayout labels = column();
        playerState = label("", 14);
        playerState.setTag("report-player-state");
        playerState.setMaxLines(1);
        playerState.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(playerState);
        playerDetail = label("", 12);
        playerDetail.setTag("report-player-detail");
        playerDetail.setTextColor(PhoneUi.MUTED);
        playerDetail.setMaxLines(1);
        playerDetail.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(playerDetail);
        playerBar.addView(labels, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button stop = iconAction("停止汇报", "stop", () -> {
            stopReportPlayback();
            render();
        });
        playerBar.addView(stop, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(16), dp(4), dp(16), dp(4));
        root.addView(playerBar, params);
    }

    /**
     * The menu is rebuilt on every open. The analysis item appears only when `canAnalyzeLatest`
     * allows it, the dictation item only with a selection, and the stop item only while playback
     * or a dictation dialog exists.
     */
    private void showReportMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add("同步任务").setOnMenuItemClickListener(item -> {
            requestSync();
            return true;
        });
        popup.getMenu().add("接收哪些对话").setOnMenuItemClickListener(item -> {
            showConversations();
            return true;
        });
        if (canAnalyzeLatest(coordinator.client.newest()))
            popup.getMenu().add("给最新报告生成重点").setOnMenuItemClickListener(item -> {
                analyzeLatest();
                return true;
            });
        if (coordinator.client.selected() != null)
            popup.getMenu().add("对所选报告说下一步").setOnMenuItemClickListener(item -> {
                dictate();
                return true;
            });
        if (ReportPlaybackService.active() || dictation != null)
            popup.getMenu().add("停止播放与口述")
                    .setOnMenuItemClickListener(item -> {
                        stopWorkbench();
                        return true;
                    });
        popup.getMenu().add("连接与提醒设置").setOnMenuItemClickListener(item -> {
            showQuestions(false);
            reportOptions.setVisibility(View.VISIBLE);
            page.post(() -> page.smoothScrollTo(0, reportOptions.getTop()));
            return true;
        });
        popup.show();
    }

    /**
     * Needs a scoped client. Each checkbox starts from whether the conversation's task id is in
     * `receiveTasks()`. Ticks edit `chosen`, and `receiveOnly` applies it only on Save.
     */
    private void showConversations() {
        if (!coordinator.client.scoped()) {
            info("请先在连接设置中配置任务服务器。");
            return;
        }
        List<RemoteWorkDirectory.Conversation> rows = coordinator.client.conversations();
        Set<String> chosen = coordinator.client.receiveTasks();
        CharSequence[] labels = new CharSequence[rows.size()];
        boolean[] checked = new boolean[rows.size()];
        for (int index = 0; index < rows.size(); index++) {
            RemoteWorkDirectory.Conversation row = rows.get(index);
            // A row is marked as able to reply only if the conversation allows replies and the
            // transport has replies configured; otherwise it is report-only.
            labels[index] = row.title + " · "
                    + (row.canReply && coordinator.transport.repliesConfigured()
                    ? "可回复" : "仅报告");
            checked[index] = chosen.contains(row.taskId);
        }
        LinearLayout title = column();
        title.setPadding(dp(24), dp(10), dp(24), dp(6));
        title.addView(label("接收对话", 22));
        title.addView(label(coordinator.directoryStatus, 13));
        // The buttons get null listeners here and real ones in the show listener. Clicking them
        // then does not close the dialog automatically, so a refresh can keep it open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setCustomTitle(title).setPositiveButton("保存", null)
                .setNegativeButton("取消", null).setNeutralButton("刷新目录", null);
        if (rows.isEmpty()) {
            builder.setMessage("暂无可选对话。同步目录或已有报告后再选择。");
        } else {
            builder.setMultiChoiceItems(labels, checked, (d, index, state) -> {
                String id = rows.get(index).taskId;
                if (state) chosen.add(id);
                else chosen.remove(id);
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(shown -> {
            // Refresh disables itself while the directory reloads on a worker, then reopens the
            // dialog with fresh rows if it is still showing. If the work was refused, the button
            // is restored.
            Button refresh = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            refresh.setOnClickListener(inner -> {
                refresh.setEnabled(false);
                refresh.setText("正在刷新…");
                boolean queued = work(() -> {
                    coordinator.refreshConversations(null, true);
                    ui.post(() -> {
                        if (foreground && !destroyed && dialog.isShowing()) {
                            dialog.dismiss();
                            showConversations();
                        }
                    });
                });
                if (!queued) {
                    refresh.setEnabled(true);
                    refresh.setText("刷新目录");
                }
            });
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setEnabled(!rows.isEmpty());
            // If applying the new selection removes the selected report (`selected()` becomes
            // null), waits, dictation, detail loading and the follow-up notice tied to it are
            // cancelled.
            save.setOnClickListener(inner -> {
                try {
                    RemoteWorkClient.Entry selected = coordinator.client.selected();
                    coordinator.receiveOnly(chosen);
                    latestListenPending = false;
                    if (selected != null && coordinator.client.selected() == null) {
                        stopReportWait();
                        stopDictation();
                        detailLoader.cancel();
                        followupNotice = "";
                    }
                    dialog.dismiss();
                    render();
                    if (runtime != null) runtime.sync();
                } catch (Exception error) {
                    info(RemoteWorkCoordinator.describe(error));
                }
            });
        });
        dialog.show();
    }

    /**
     * The layout is compact when the font scale is at least 1.3 or the screen is under 360 dp
     * wide. For example, a 1.3 font scale on a 400 dp screen stacks the summary buttons.
     */
    private boolean compactReportLayout() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.fontScale >= 1.3f || configuration.screenWidthDp < 360;
    }

    private void addSummary(LinearLayout root) {
        LinearLayout card = PhoneUi.card(this, Color.WHITE);
        card.setBackground(PhoneUi.outlined(this, Color.WHITE, PhoneUi.LINE, 1, 20));
        summaryMeta = label("最新报告", 13);
        summaryMeta.setTag("report-overview-meta");
        summaryMeta.setTextColor(PhoneUi.BLUE);
        card.addView(summaryMeta);
        summaryHeadline = label("", 21);
        summaryHeadline.setTag("report-overview-title");
        card.addView(summaryHeadline);
        summaryPreview = label("", 15);
        summaryPreview.setTag("report-overview-preview");
        summaryPreview.setMaxLines(3);
        summaryPreview.setEllipsize(TextUtils.TruncateAt.END);
        PhoneUi.add(card, summaryPreview, 6);
        reportStatus = label("", 13);
        reportStatus.setMaxLines(2);
        reportStatus.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(reportStatus);
        // In compact layouts the two actions stack as full-width buttons with a top gap; otherwise
        // they share one row with weight 1 each and a left gap.
        boolean stackedActions = compactReportLayout();
        LinearLayout row = stackedActions ? PhoneUi.column(this) : PhoneUi.row(this);
        listen = PhoneUi.button(this, "听汇报", true);
        listen.setTag("listen-latest-report");
        listen.setOnClickListener(v -> listenLatestReport());
        PhoneUi.leading(this, listen, "play", Color.WHITE);
        row.addView(listen, stackedActions
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        summaryDetails = PhoneUi.button(this, "查看全文", false);
        summaryDetails.setTag("open-report-details");
        // "Full text" opens the newest report, and if the dialog is then showing it switches to
        // the full-text view.
        summaryDetails.setOnClickListener(v -> {
            RemoteWorkClient.Entry latest = coordinator.client.newest();
            if (latest == null) return;
            openDetails(latest);
            if (reportDialog != null && reportDialog.showing()) reportDialog.showFullText();
        });
        LinearLayout.LayoutParams secondary = stackedActions
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        if (stackedActions) secondary.topMargin = dp(6);
        else secondary.leftMargin = dp(8);
        row.addView(summaryDetails, secondary);
        PhoneUi.add(card, row, 10);
        root.addView(card);
    }

    /**
     * Analysis is offered for an existing report on a configured transport. It is offered either
     * when no ready summary exists, or when the existing one is a legacy analysis that can be
     * refreshed.
     */
    private boolean canAnalyzeLatest(RemoteWorkClient.Entry entry) {
        return entry != null && coordinator.transport.configured()
                && (!RemoteReportSummary.ready(entry) || RemoteReportSummary.hasLegacyAnalysis(entry));
    }

    private void analyzeLatest() {
        RemoteWorkClient.Entry latest = coordinator.client.newest();
        if (!canAnalyzeLatest(latest)) return;
        try {
            selectReport(latest);
            analyzeSelectedReport();
        } catch (Exception error) {
            info(RemoteWorkCoordinator.describe(error));
        }
    }

    /**
     * Returns null while a notification's report is still pending, so nothing else stands in for
     * it. Otherwise it returns the selection, or the newest report when nothing is selected.
     */
    private RemoteWorkClient.Entry visibleReport() {
        if (!pendingNotice.isEmpty()) return null;
        RemoteWorkClient.Entry selected = coordinator.client.selected();
        return selected == null ? coordinator.client.newest() : selected;
    }

    /**
     * Compares report keys rather than entry identity, so a freshly rebuilt entry for the same
     * report still counts as newest.
     */
    private boolean isNewest(RemoteWorkClient.Entry entry) {
        RemoteWorkClient.Entry newest = coordinator.client.newest();
        return entry != null && newest != null
                && newest.report.key().equals(entry.report.key());
    }

    /**
     * With no entry and a pending notice, the text says whether the report exists but is filtered
     * out, shows the lookup error, or picks by elapsed time: 5 s after opening says it is still
     * searching, 25 s says it has not synced yet. With an entry, the checks run in order: failed,
     * then the page's own pending request, then the two label prefixes, then a default hint.
     */
    private String analysisStatus(RemoteWorkClient.Entry entry) {
        if (entry == null) {
            if (!pendingNotice.isEmpty()) {
                if (coordinator.client.get(pendingNotice) != null)
                    return "此通知的对话当前未开启接收。";
                if (!noticeLookupError.isEmpty()) return noticeLookupError;
                return SystemClock.elapsedRealtime() - noticeOpenedAt < 20000L
                        ? "正在查找此通知对应的报告…"
                        : "此通知对应的报告暂未同步到手机，联网后会继续检查。";
            }
            return "已选择对话的最新报告会显示在这里。";
        }
        if (coordinator.client.analysisFailed(entry)) return "分析未完成，可点“重试分析”。";
        if (coordinator.client.selected() == entry
                && (listenClickPending || coordinator.listenBusy())) return "正在等待电脑返回分析…";
        String state = coordinator.client.analysisLabel(entry);
        if (state.startsWith("分析请求处理中")) return "已有分析请求，点“生成重点”继续核对。";
        if (state.startsWith("分析状态待核对")) return "请求状态待核对，点“生成重点”继续查询。";
        return "尚未生成重点。可打开报告查看详情，或先生成重点。";
    }

    /**
     * The card always describes the newest report, not the selection. The preview uses the first
     * two speech sections when a summary is ready, else the report's summary text, else the
     * analysis status.
     */
    private void renderSummary(RemoteWorkClient.Entry selected) {
        RemoteWorkClient.Entry latest = coordinator.client.newest();
        String heading;
        String preview;
        if (latest != null) {
            heading = coordinator.client.title(latest.report);
            String[] sections = RemoteReportSummary.ready(latest)
                    ? ReportSpeechText.sections(latest.analysis.text) : null;
            preview = sections != null ? sections[0] + "\n" + sections[1]
                    : !latest.report.summaryText.trim().isEmpty()
                    ? latest.report.summaryText.trim() : analysisStatus(latest);
        } else if (coordinator.transport.configured() || demo) {
            heading = "暂无报告";
            preview = "任务完成后，汇报会显示在这里。";
        } else {
            heading = "暂无报告";
            preview = "在汇报设置中连接任务服务器。";
        }
        // Only adapter ids other than the one compared here get their source label in front of the
        // finish label.
        String sourcePrefix = latest != null && !latest.report.adapterId.equals("codex")
                ? latest.report.sourceLabel() + " · " : "";
        PhoneUi.text(summaryMeta, latest == null ? "任务报告"
                : "最新报告 · " + reportState(latest) + " · " + sourcePrefix
                + latest.report.finishedLabel());
        summaryMeta.setMaxLines(2);
        summaryMeta.setEllipsize(TextUtils.TruncateAt.END);
        PhoneUi.text(summaryHeadline, heading);
        summaryHeadline.setMaxLines(2);
        summaryHeadline.setEllipsize(TextUtils.TruncateAt.END);
        PhoneUi.text(summaryPreview, preview);
        summaryDetails.setEnabled(latest != null);
        // The speech status appears only with a selection, no pending notice and no active
        // playback service, and never for the one placeholder status string excluded here. A
        // pending latest-report sync replaces it.
        String status = selected != null && pendingNotice.isEmpty() && !ReportPlaybackService.active()
                && !coordinator.speechStatus.equals("原音色分析汇报待连接")
                ? coordinator.speechStatus : "";
        if (latestListenPending) status = "正在同步最新报告…";
        reportStatus.setVisibility(status.isEmpty() ? View.GONE : View.VISIBLE);
        PhoneUi.text(reportStatus, status);
    }

    /**
     * Asks the question owner to replay first. With a runtime, it clears a previous notice lookup
     * error so `lookupNotice` may try again, starts a sync and restarts `syncTick` at once. Demo
     * mode only labels the connection and syncs on `fakeWorker`.
     */
    private void requestSync() {
        if (coordinator == null) return;
        if (questions != null) questions.owner.replay();
        if (runtime != null) {
            if (!noticeLookupError.isEmpty()) {
                noticeLookupStarted = false;
                noticeLookupError = "";
            }
            runtime.sync();
            ui.removeCallbacks(syncTick);
            syncTick.run();
            return;
        }
        connection.setText("本机示例正在同步；未连接服务器");
        work(coordinator::sync);
    }

    /**
     * Only available outside demo mode with a configured transport. The main button flips the
     * saved preference and re-renders; a save failure shows a message. The retry button appears
     * only while the reminder is on.
     */
    private void manageBackgroundReminder() {
        if (demo || !coordinator.transport.configured()) {
            return;
        }
        boolean active = RemoteWorkBackground.enabled(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("后台任务提醒")
                .setMessage(RemoteWorkBackground.status(this)
                        + "\n\n开启后，无需进入AI汇报页面；手机允许语麦后台运行时，会同步新报告并提醒。主动关闭后会记住你的选择。")
                .setPositiveButton(
                        active ? "停止后台提醒" : "开启后台提醒",
                        (d, w) -> {
                            try {
                                RemoteWorkBackground.setEnabled(this, !active);
                                render();
                            } catch (RuntimeException error) {
                                info("提醒状态无法保存，请稍后重试");
                            }
                        })
                .setNegativeButton("返回", null);
        if (active) builder.setNeutralButton("重试启动", (d, w) -> {
            RemoteWorkBackground.ensure(this);
            render();
        });
        builder.show();
    }

    /**
     * With a runtime, it delegates and returns the runtime's answer. In demo mode it queues on
     * `fakeWorker`, stores any error (linkage errors included) in `coordinator.status`, and always
     * posts `refresh`. It returns false only when the executor refuses, for example after
     * `onDestroy` shut it down.
     */
    private boolean work(Runnable action) {
        if (runtime != null) return runtime.run(action);
        try {
            fakeWorker.execute(() -> {
                try {
                    action.run();
                } catch (Exception | LinkageError error) {
                    coordinator.status = RemoteWorkCoordinator.describe(error);
                } finally {
                    ui.post(refresh);
                }
            });
            return true;
        } catch (RejectedExecutionException refused) {
            coordinator.status = "本机任务未开始，请重新打开页面";
            render();
            return false;
        }
    }

    /**
     * Report requests use the runtime's separate report path; demo mode has only the shared
     * `fakeWorker`.
     */
    private boolean reportWork(Runnable action) {
        return runtime == null ? work(action) : runtime.runReport(action);
    }

    /**
     * `setIntent` lets later `getIntent()` calls see this intent. A question id builds the panel
     * first, so `openQuestionNotice` can reach it. Nothing is rendered unless `readNotice`
     * accepted an event key.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!directMode() && questionPage != null && intent.hasExtra("question_id"))
            prepareQuestions();
        if (questions != null) {
            openQuestionNotice(intent);
            questions.owner.refresh();
        }
        if (!readNotice(intent)) return;
        render();
        if (!pendingNotice.isEmpty() && runtime != null) runtime.sync();
    }

    /**
     * `exact_report` is the pending notice key, or the opened notice key while it is playing or
     * its dialog is open. `onCreate` sends it back through `focusNotice` together with the
     * playback flags.
     */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if (questions != null) questions.save(out);
        out.putBoolean("question_tab", showingQuestions);
        if (conversation != null)
            out.putBoolean("direct_input", conversation.inputVisible());
        String exact = !pendingNotice.isEmpty() ? pendingNotice
                : (noticePlayback && !openedNotice.isEmpty())
                || (reportDialog != null && reportDialog.showing())
                ? openedNotice : "";
        if (!exact.isEmpty()) out.putString("exact_report", exact);
        out.putString("notice_play", noticePlay);
        out.putBoolean("notice_playback", noticePlayback);
    }

    /**
     * Each extra is removed once read, so recreating or re-delivering the intent cannot replay the
     * same notice.
     */
    private boolean readNotice(Intent source) {
        if (source == null || coordinator == null || demo) return false;
        String target = source.getStringExtra("event_key");
        source.removeExtra("event_key");
        // The key must have four slash-separated parts: 36 lowercase hex or hyphen characters, one
        // of the three listed adapter ids, and two 64-character lowercase hex strings. Anything
        // else is ignored and returns false.
        if (target == null || !target
                .matches("[0-9a-f-]{36}/(codex|kimi|workbuddy)/[0-9a-f]{64}/[0-9a-f]{64}"))
            return false;
        boolean readerOnly = source.getBooleanExtra("report_reader_only", false);
        source.removeExtra("report_reader_only");
        // Playing is the default; a reader-only launch turns it off, whatever the play extra says.
        boolean play = !readerOnly && source.getBooleanExtra("play_exact_event", true);
        source.removeExtra("play_exact_event");
        showQuestions(false);
        focusNotice(target);
        noticePlay = play ? target : "";
        noticePlayback = play;
        if (play) {
            coordinator.speechStatus = "正在准备此通知的完整汇报…";
            // The page scrolls to the top after layout so the notice banner is in view.
            ui.post(() -> {
                if (page != null) page.scrollTo(0, 0);
            });
        }
        return true;
    }

    /**
     * Resets all notice state and cancels waits, dictation and detail loading tied to the previous
     * report. Quiet stopping is skipped while speech or the playback service is busy.
     */
    private void focusNotice(String target) {
        if (conversation != null) conversation.stopVoice();
        pendingNotice = "";
        openedNotice = "";
        noticeOpenedAt = SystemClock.elapsedRealtime();
        noticeLookupStarted = false;
        noticeLookupError = "";
        latestListenPending = false;
        stopReportWait();
        stopDictation();
        detailLoader.cancel();
        if (!coordinator.speech.busy() && !ReportPlaybackService.active())
            coordinator.stopQuietly();
        // An unknown target clears the selection and closes the dialog, so no old report appears
        // to belong to this notice.
        if (coordinator.client.visible(target) == null) {
            coordinator.client.clearSelection();
            if (reportDialog != null && reportDialog.showing())
                reportDialog.dismiss();
        }
        // The pending key is set last; earlier in this method it is cleared together with the
        // other notice state.
        pendingNotice = target;
    }

    /**
     * Returns true once it has consumed the pending notice. `render` then stops, because the calls
     * made here already rendered. If the report is not visible yet, a lookup starts instead.
     */
    private boolean openPendingNotice() {
        if (pendingNotice.isEmpty() || !foreground) return false;
        RemoteWorkClient.Entry notice = coordinator.client.visible(pendingNotice);
        if (notice == null) {
            lookupNotice();
            return false;
        }
        openedNotice = pendingNotice;
        pendingNotice = "";
        // In playback mode it selects the report and posts the listen, which runs only if that key
        // is still selected and the page is in the foreground. Otherwise it opens the dialog as a
        // notice view.
        if (noticePlayback) {
            String play = noticePlay;
            noticePlay = "";
            try {
                selectReport(notice);
                if (!play.isEmpty()) {
                    coordinator.speechStatus = "正在准备此通知的完整汇报…";
                    ui.post(() -> {
                        RemoteWorkClient.Entry selected = coordinator.client.selected();
                        if (foreground && !destroyed && selected != null
                                && play.equals(selected.report.key())) listenReport();
                    });
                }
            } catch (Exception error) {
                info(RemoteWorkCoordinator.describe(error));
            }
        } else openDetails(notice, true);
        RemoteWorkRuntime.timing("notice_render", noticeOpenedAt);
        return true;
    }

    private void lookupNotice() {
        // Runs once per focused notice, needs a runtime and a configured transport, and only when
        // the client does not know the key at all.
        if (noticeLookupStarted || runtime == null || !coordinator.transport.configured()
                || coordinator.client.get(pendingNotice) != null) return;
        noticeLookupStarted = true;
        String target = pendingNotice;
        long openedAt = noticeOpenedAt;
        // A fetched report is restored into the client on the worker. If the work cannot be
        // queued, the error is set at once so the pending text tells the user to retry through
        // sync.
        if (!reportWork(() -> {
            String error;
            try {
                RemoteWorkProtocol.Report report = coordinator.transport.exactReport(target);
                if (report != null) coordinator.client.restoreNotifiedReport(report);
                error = "";
            } catch (Exception failure) {
                error = RemoteWorkCoordinator.describe(failure) + "，可点同步任务重试。";
            }
            String result = error;
            ui.post(() -> {
                // The result is dropped if the page is destroyed, or if another notice has been
                // focused since (a different open time or key).
                if (destroyed || openedAt != noticeOpenedAt
                        || !target.equals(pendingNotice)) return;
                noticeLookupError = result;
                render();
            });
        }))
            noticeLookupError = "报告读取暂未开始，可点同步任务重试。";
    }

    private void openQuestions() {
        showQuestions(true);
        if (questions != null) questions.expandPending();
    }

    /**
     * Shows one page and hides the other. Opening the question tab builds the panel on demand and
     * renders it.
     */
    private void showQuestions(boolean visible) {
        if (page == null || questionPage == null) return;
        showingQuestions = visible && !demo;
        page.setVisibility(showingQuestions ? View.GONE : View.VISIBLE);
        questionPage.setVisibility(showingQuestions ? View.VISIBLE : View.GONE);
        if (showingQuestions) {
            prepareQuestions();
            if (questions != null) questions.render();
        }
        for (Button mode : new Button[]{reportTab, questionEntry}) {
            // Java reads this as `(mode == questionEntry) == showingQuestions`. On the question
            // tab only `questionEntry` is highlighted; otherwise only `reportTab` is.
            boolean selected = mode == questionEntry == showingQuestions;
            mode.setSelected(selected);
            mode.setTextColor(selected ? Color.WHITE : PhoneUi.BLUE);
            mode.setBackground(PhoneUi.surface(this,
                    selected ? PhoneUi.BLUE : PhoneUi.ICE, 14));
        }
    }

    /**
     * Consumes `question_id`. Callers run this only when `questions` exists.
     */
    private void openQuestionNotice(Intent intent) {
        String id = intent.getStringExtra("question_id");
        intent.removeExtra("question_id");
        if (id == null) return;
        showQuestions(true);
        questions.notice(id);
    }

    /**
     * The service description's first line becomes the state and the rest becomes the detail. An
     * empty description hides the bar. The returned playback label is used by `render` as the
     * status detail.
     */
    private String renderPlayer() {
        String player = ReportPlaybackService.description();
        if (playerBar != null) {
            playerBar.setVisibility(player.isEmpty() ? View.GONE : View.VISIBLE);
            String[] lines = player.split("\n", 2);
            PhoneUi.text(playerState, lines[0]);
            String detail = lines.length > 1 ? lines[1] : "";
            PhoneUi.text(playerDetail, detail);
            playerDetail.setVisibility(detail.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return ReportPlaybackService.playbackLabel();
    }

    /**
     * This is the single full refresh. Its order matters: player and notice banner, question
     * badge, the notice hand-off that may return early, closing dictation whose target changed,
     * then the connection, listen, follow-up, dialog, receipt and history views.
     */
    private void render() {
        if (directMode()) {
            if (conversation != null) conversation.render();
            return;
        }
        if (recoverFollowup != null) {
            recoverFollowup.setVisibility(coordinator.client.recoverableFollowup() == null
                    ? View.GONE : View.VISIBLE);
            recoverFollowup.setEnabled(!followupSubmitting);
        }
        if (coordinator == null || connection == null) return;
        String player = renderPlayer();
        String detail = player.isEmpty() ? coordinator.speechStatus : player;
        if (noticeFeedback != null) {
            noticeFeedback.setVisibility(noticePlayback ? View.VISIBLE : View.GONE);
            if (noticePlayback) {
                String target = !pendingNotice.isEmpty() ? pendingNotice : openedNotice;
                String status = coordinator.client.visible(target) == null
                        ? analysisStatus(null) : detail;
                PhoneUi.text(noticeFeedback, "此通知的汇报\n"
                        + (status.isEmpty() ? "正在准备完整汇报…" : status));
            }
        }
        int pending = 0;
        if (questions != null) {
            if (showingQuestions) questions.render();
            pending = questions.pendingCount(showingQuestions);
            // A count above zero in compact layout wraps onto a second line, for example 3 giving
            // "待回答\n3"; otherwise it shows as " 3". Lines are reset only when they differ.
            boolean stacked = pending > 0 && compactReportLayout();
            int lines = stacked ? 2 : 1;
            if (reportTab.getMinLines() != lines) reportTab.setLines(lines);
            if (questionEntry.getMinLines() != lines) questionEntry.setLines(lines);
            String suffix = stacked ? "\n" + pending
                    : pending > 0 ? " " + pending : "";
            PhoneUi.text(questionEntry, "待回答" + suffix);
            questionEntry.setContentDescription("待回答，" + pending + "条");
        }
        // Opening the notice rendered already, so this pass stops instead of drawing state that
        // may be out of date.
        if (openPendingNotice()) return;
        // A showing dictation dialog is closed once its report is no longer the current target.
        if (dictation != null && dictation.showing() && !dictation.currentTarget())
            stopDictation();
        followupWatch.refresh();
        String demoNotice = demo ? "本机示例 · 未联网、未向电脑派发\n" : "";
        String connectionStatus = runtime == null ? coordinator.status
                : runtime.syncStatus();
        String operation = runtime == null ? "" : runtime.operationStatus();
        String backgroundStatus = demo ? "" : RemoteWorkBackground.status(this);
        PhoneUi.text(connection, demoNotice + connectionStatus
                + (operation.isEmpty() ? "" : "\n任务操作：" + operation)
                + (importStatus.isEmpty() ? "" : "\n" + importStatus)
                + "\n本机汇报状态：" + detail
                + (demo ? "" : "\n后台任务提醒：" + backgroundStatus));
        boolean syncing = runtime != null && runtime.syncBusy();
        syncButton.setEnabled(!syncing);
        PhoneUi.text(syncButton, syncing ? "正在同步任务…" : "同步任务");
        if (importButton != null) importButton.setEnabled(!importing);
        resolveLatestListen();
        RemoteWorkClient.Entry selected = coordinator.client.selected();
        String block = coordinator.listenBlockReason();
        // Listen counts as busy for pending syncs, queued requests, coordinator work or service
        // preparation. `completedOverview` keeps the button usable so a tap can attach to an
        // analysis that is finishing.
        boolean busy = latestListenPending || listenClickPending || coordinator.listenBusy()
                || ReportPlaybackService.preparing();
        RemoteWorkClient.Entry newest = coordinator.client.newest();
        boolean completedOverview = !ReportPlaybackService.preparing() && newest != null
                && coordinator.canAttachPlayback(newest.report.key());
        // Listen needs a configured transport, no pending notice and a newest report, and must not
        // be busy unless it can attach.
        listen.setEnabled(coordinator.transport.configured() && (!busy || completedOverview)
                && pendingNotice.isEmpty() && newest != null);
        listen.setContentDescription(completedOverview ? "听汇报，分析完成后开始播放" : "听汇报");
        renderSummary(selected);
        if (conversationsButton != null)
            PhoneUi.text(conversationsButton,
                    "接收对话 · " + coordinator.client.receiveTasks().size());

        boolean waiting = followupWatch.busy();
        // Whether replies are possible is judged from the selection or, without one, from the
        // visible report.
        RemoteWorkClient.Entry targetEntry = selected != null ? selected : visibleReport();
        String noReplyReason = targetEntry == null ? "" : RemoteReportSummary.sourceNotice(targetEntry.report);
        boolean receiveOnly = !noReplyReason.isEmpty();
        PhoneUi.text(next, receiveOnly ? "仅接收汇报"
                : followupSubmitting ? "正在发送回复…" : waiting ? "正在等待原对话回复…" : "说下一步");
        // Dictation needs a selection that is the newest in its conversation, can be replied to,
        // and has no follow-up being sent or watched.
        next.setEnabled(!receiveOnly && selected != null && coordinator.client.latestSelection()
                && coordinator.canReply(selected.report)
                && !followupSubmitting && !waiting);
        background.setEnabled(!demo && coordinator.transport.configured());
        if (!demo) background.setContentDescription("后台任务提醒，" + backgroundStatus);
        String followupText = followupSubmitting ? "正在发送到原对话，请稍候…"
                : !followupNotice.isEmpty() ? followupNotice : followupWatch.message();
        // Receive-only conversations show why replies are unavailable instead of the reply status.
        followupStatus.setText(receiveOnly ? noReplyReason
                : "任务回传\n" + (followupText.isEmpty() ? (followupNotice.isEmpty()
                ? "确认发送后会自动核对，不需要重复点击。" : followupNotice) : followupText));
        String newReport = followupWatch.newReportKey();
        openReport.setEnabled(!newReport.isEmpty());
        openReport.setText(newReport.isEmpty() ? "等待原任务新报告" : "查看新报告");
        // The open dialog follows the selection and closes when the selection is cleared.
        if (reportDialog != null && reportDialog.showing()) {
            if (selected == null) reportDialog.dismiss();
            else {
                reportDialog.render(selected, detailLoader.state(), detail, block, busy,
                        isNewest(selected), analysisStatus(selected),
                        coordinator.client.analysisFailed(selected),
                        coordinator.client.title(selected.report));
                if (!ReportPlaybackService.preparing()
                        && coordinator.canAttachPlayback(selected.report.key()))
                    reportDialog.allowPlaybackWhenAnalysisFinishes();
                reportDialog.showPlaying(coordinator.playingSection(selected.report.key()));
            }
        }
        // The latest command's target key is built from the same four parts as a notice key. If
        // that report is not visible, the receipt falls back to the provider label.
        RemoteWorkClient.Pending command = coordinator.client.latestCommand();
        RemoteWorkClient.Entry target = command == null ? null :
                coordinator.client.visible(command.command.installationId + "/"
                        + command.command.adapterId + "/" + command.command.taskId + "/"
                        + command.command.eventId);
        receipt.setText(command == null
                ? "回传前会显示当前目标和新任务内容。"
                : (demo ? "示例回执：" : "回执：") + command.label() + "\n回传目标："
                        + (target == null
                        ? RemoteWorkProtocol.providerLabel(command.command.adapterId)
                        + " · 已记录的任务" : coordinator.client.target(target.report)));
        List<RemoteWorkClient.Entry> reports = coordinator.client.history();
        PhoneUi.text(reportHeading, "历史报告（" + reports.size() + "）");
        moreReports.setVisibility(reports.size() > historyLimit ? View.VISIBLE : View.GONE);
        markAllRead.setEnabled(coordinator.client.newestUnheard() != null);
        // Only the first `historyLimit` entries become rows. For example, 40 reports with a limit
        // of 16 show rows 0 to 15 and reveal "more".
        renderReportRows(reports.subList(0, Math.min(historyLimit, reports.size())));
    }

    private static String reportState(RemoteWorkClient.Entry entry) {
        return entry.listened ? "已听完" : entry.read ? "已读" : "未读";
    }

    /**
     * Row buttons are reused by their report-key tag and moved into position. Rows no longer
     * needed end up after the needed ones and are removed at the end.
     */
    private void renderReportRows(List<RemoteWorkClient.Entry> reports) {
        if (reports.isEmpty()) {
            // The placeholder is the only child without a tag, so it is not added twice.
            if (list.getChildCount() == 1 && list.getChildAt(0).getTag() == null) return;
            list.removeAllViews();
            list.addView(label("更早的报告会显示在这里。", 14));
            return;
        }
        Map<String, Button> rows = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTag() instanceof String) rows.put((String) child.getTag(), (Button) child);
        }
        for (int i = 0; i < reports.size(); i++) {
            RemoteWorkClient.Entry entry = reports.get(i);
            String key = entry.report.key();
            Button row = rows.get(key);
            // Each new row's click handler looks the report up again by key, so tapping a report
            // that is no longer visible does nothing.
            if (row == null) {
                row = PhoneUi.button(this, "", false);
                row.setTag(key);
                row.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
                row.setTextColor(PhoneUi.INK);
                row.setBackground(PhoneUi.keySurface(this));
                row.setMaxLines(4);
                row.setEllipsize(TextUtils.TruncateAt.END);
                row.setMinimumHeight(dp(62));
                row.setMinHeight(dp(62));
                row.setOnClickListener(v -> {
                    RemoteWorkClient.Entry current = coordinator.client.visible(key);
                    if (current != null) openDetails(current);
                });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.topMargin = dp(8);
                list.addView(row, i, params);
            } else if (list.getChildAt(i) != row) {
                list.removeView(row);
                list.addView(row, i);
            }
            String target = coordinator.client.target(entry.report);
            // Rows for other adapters get their source label in front, unless the target text
            // already starts with it.
            if (!"codex".equals(entry.report.adapterId)
                    && !target.startsWith(entry.report.sourceLabel() + " · "))
                target = entry.report.sourceLabel() + " · " + target;
            String state = reportState(entry);
            // Colour and background change only when the state prefix changes, so drawables are
            // not rebuilt on every render.
            if (!row.getText().toString().startsWith(state + " · ")) {
                row.setTextColor(entry.listened ? PhoneUi.GREEN
                        : entry.read ? PhoneUi.MUTED : PhoneUi.BLUE);
                row.setBackground(entry.read ? PhoneUi.keySurface(this)
                        : PhoneUi.surface(this, PhoneUi.ICE, 14));
            }
            PhoneUi.text(row, state + " · " + target);
        }
        while (list.getChildCount() > reports.size())
            list.removeViewAt(list.getChildCount() - 1);
    }

    /**
     * Stopping the service's pending notice takes the place of stopping the coordinator; either
     * way, auto-play and waits are cleared.
     */
    private void stopReportPlayback() {
        long started = SystemClock.elapsedRealtime();
        if (!ReportPlaybackService.stopPendingNotice()) coordinator.stop();
        RemoteWorkRuntime.timing("report_stop", started);
        noticePlay = "";
        latestListenPending = false;
        stopReportWait();
    }

    private void stopWorkbench() {
        stopReportPlayback();
        if (conversation != null) conversation.stopVoice();
        latestListenPending = false;
        // The chat resumes only if remote input was actually stopped, and only after local
        // dictation has been dismissed.
        boolean remote = RemoteMicrophoneHandoff.stopRemoteInput();
        stopDictation();
        if (remote) RemoteDictationDialog.resumeChat(getApplicationContext());
        listenClickPending = false;
        followupWatch.pause();
        followupNotice = followupWatch.message();
        if (runtime != null) runtime.cancelSync();
        coordinator.speechStatus = "已停止汇报和口述，并请求结束远程收音；电脑任务未取消";
        render();
        Toast.makeText(this, "正在释放远程收音，电脑任务未取消", Toast.LENGTH_SHORT).show();
    }

    /**
     * Choosing the report that is already selected returns early, after clearing the pending
     * latest listen. Otherwise it cancels work tied to the old selection. It quiet-stops only when
     * nothing is speaking or playing, and keeps the status text while speech continues.
     */
    private void selectReport(RemoteWorkClient.Entry entry) throws Exception {
        latestListenPending = false;
        RemoteWorkClient.Entry selected = coordinator.client.selected();
        if (selected != null && selected.report.key().equals(entry.report.key())) return;
        stopReportWait();
        stopDictation();
        detailLoader.cancel();
        boolean speaking = coordinator.speech.busy();
        if (!speaking && !ReportPlaybackService.active())
            coordinator.stopQuietly();
        coordinator.client.select(entry.report.key());
        if (!speaking)
            coordinator.speechStatus = "";
    }

    private void openDetails(RemoteWorkClient.Entry entry) {
        openDetails(entry, false);
    }

    /**
     * A plain open clears notice state, while a notice open keeps it. The dialog is built once
     * with its callbacks. A notice open on an already-open dialog switches to analysis and loads
     * the original text. Analysis may start automatically afterwards.
     */
    private void openDetails(RemoteWorkClient.Entry entry, boolean fromNotice) {
        if (!fromNotice) {
            pendingNotice = "";
            openedNotice = "";
            noticePlayback = false;
        }
        try {
            selectReport(entry);
            if (reportDialog == null) {
                reportDialog = new RemoteReportDialog(this, this::listenReport,
                        this::stopWorkbench, this::analyzeSelectedReport,
                        () -> loadOriginal(false), () -> loadOriginal(true),
                        () -> detailLoader.cancel());
                reportDialog.setSectionPlayer(this::listenSection);
            }
            if (!reportDialog.showing()) reportDialog.show();
            else if (fromNotice) reportDialog.showAnalysis();
            render();
            if (fromNotice && coordinator.transport.configured())
                loadOriginal(false);
            maybeAnalyzeOpenReport();
        } catch (Exception error) {
            info(RemoteWorkCoordinator.describe(error));
        }
    }

    /**
     * Analysis starts automatically only with the dialog open in the foreground, nothing playing,
     * a configured transport, and a selection that has no ready summary and has not failed.
     */
    private void maybeAnalyzeOpenReport() {
        if (!foreground || reportDialog == null || !reportDialog.showing()
                || coordinator.speech.busy()
                || ReportPlaybackService.active()) return;
        RemoteWorkClient.Entry selected = coordinator.client.selected();
        if (selected == null || RemoteReportSummary.ready(selected)
                || coordinator.client.analysisFailed(selected)
                || !coordinator.transport.configured()) return;
        startReport(RemoteWorkCoordinator.ReportAction.ANALYZE);
    }

    private void loadOriginal(boolean full) {
        RemoteWorkClient.Entry selected = coordinator.client.selected();
        if (selected != null) detailLoader.open(selected.report, full);
    }

    /**
     * Tries these in order: attach to an overview that is finishing, bail if busy, play prepared
     * speech at once, or in demo play the newest directly. Otherwise it syncs first and lets
     * `resolveLatestListen` play, so an old cached report is never played as the latest.
     */
    private void listenLatestReport() {
        noticePlayback = false;
        if (latestListenPending || listenClickPending || ReportPlaybackService.preparing()) return;
        RemoteWorkClient.Entry newest = coordinator.client.newest();
        if (newest != null && coordinator.canAttachPlayback(newest.report.key())) {
            listenReport();
            return;
        }
        if (coordinator.listenBusy()) return;
        if (newest != null && coordinator.speech.prepared(newest.report, newest.analysis)) {
            try {
                selectReport(newest);
                listenReport();
            } catch (Exception error) {
                info(RemoteWorkCoordinator.describe(error));
            }
            return;
        }
        stopReportWait();
        stopDictation();
        coordinator.stopQuietly();
        if (runtime == null) {
            RemoteWorkClient.Entry latest = coordinator.client.newest();
            if (latest != null) {
                try {
                    coordinator.client.select(latest.report.key());
                    listenReport();
                } catch (Exception error) {
                    info(RemoteWorkCoordinator.describe(error));
                }
            }
            return;
        }
        if (!coordinator.transport.configured()) {
            info("请先连接远程工作台");
            return;
        }
        latestSyncRevision = runtime.syncCompleted();
        latestListenPending = true;
        runtime.sync();
        // If the sync did not start, the wait is dropped straight away with a message instead of
        // waiting forever.
        if (!runtime.syncBusy()) {
            latestListenPending = false;
            coordinator.speechStatus = "最新报告尚未核对，未播放旧报告；请重试同步";
        }
        render();
    }

    private void resolveLatestListen() {
        // Runs during each render. It acts only when the sync is idle and the completed revision
        // has moved, for example from 7 to 8.
        if (!latestListenPending || runtime == null || runtime.syncBusy()
                || runtime.syncCompleted() == latestSyncRevision) return;
        latestListenPending = false;
        if (!foreground || destroyed) return;
        if (!runtime.syncSucceeded()) {
            coordinator.speechStatus = "最新报告同步未成功，未播放缓存报告；"
                    + runtime.syncStatus();
            return;
        }
        RemoteWorkClient.Entry newest = coordinator.client.newest();
        if (newest == null) {
            coordinator.speechStatus = "任务已同步，暂时没有报告可听";
            return;
        }
        try {
            selectReport(newest);
            String key = newest.report.key();
            // The posted listen runs only if no other listen or cancel has bumped the generation
            // and the same key is still selected.
            int started = listenGeneration;
            ui.post(() -> {
                RemoteWorkClient.Entry selected = coordinator.client.selected();
                if (foreground && !destroyed && started == listenGeneration
                        && selected != null && key.equals(selected.report.key()))
                    listenReport();
            });
        } catch (Exception error) {
            coordinator.speechStatus = RemoteWorkCoordinator.describe(error);
        }
    }

    private void listenReport() {
        if (conversation != null) conversation.stopVoice();
        stopDictation();
        startReport(RemoteWorkCoordinator.ReportAction.LISTEN);
    }

    /**
     * A section plays only for a visible report with a ready summary, and not while the service is
     * preparing.
     */
    private void listenSection(String key, int index) {
        if (!foreground || destroyed || ReportPlaybackService.preparing()) return;
        RemoteWorkClient.Entry entry = coordinator.client.visible(key);
        if (!RemoteReportSummary.ready(entry)) return;
        try {
            selectReport(entry);
            stopDictation();
            stopReportWait();
            coordinator.playSection(key, index);
            render();
        } catch (Exception error) {
            info(RemoteWorkCoordinator.describe(error));
        }
    }

    /**
     * Legacy analyses are refreshed; otherwise a new analysis is requested.
     */
    private void analyzeSelectedReport() {
        startReport(RemoteReportSummary.hasLegacyAnalysis(coordinator.client.selected())
                ? RemoteWorkCoordinator.ReportAction.REFRESH_ANALYSIS
                : RemoteWorkCoordinator.ReportAction.ANALYZE);
    }

    /**
     * Attaching to a finishing playback skips the request. Otherwise it checks for blocks, marks
     * the request pending, and builds an `Active` check and a token valid for 16 seconds. The
     * worker requests the report and posts the start of polling unless the background runtime
     * already owns it. The `finally` block always ends the token and clears the pending flag for
     * the same generation.
     */
    private void startReport(RemoteWorkCoordinator.ReportAction action) {
        if (ReportPlaybackService.preparing()) return;
        if (!foreground || listenClickPending) return;
        RemoteWorkClient.Entry existing = coordinator.client.selected();
        if (action == RemoteWorkCoordinator.ReportAction.LISTEN && existing != null
                && coordinator.canAttachPlayback(existing.report.key())) {
            coordinator.attachPlayback(existing.report.key(), false);
            render();
            return;
        }
        if (coordinator.listenBusy()) return;
        String block = coordinator.listenBlockReason();
        if (!block.isEmpty()) {
            render();
            Toast.makeText(this, block, Toast.LENGTH_SHORT).show();
            return;
        }
        RemoteWorkClient.Entry selected = coordinator.client.selected();
        // Analysis is not requested again once a summary is ready.
        if (action == RemoteWorkCoordinator.ReportAction.ANALYZE
                && RemoteReportSummary.ready(selected)) return;
        stopReportWait();
        listenClickPending = true;
        coordinator.speechStatus = action == RemoteWorkCoordinator.ReportAction.LISTEN
                ? RemoteReportSummary.ready(selected) ? "准备播放" : "正在请求电脑分析…"
                : "正在请求任务分析…";
        render();
        // The captured generation and key make `active` false as soon as the page leaves the
        // foreground, another request starts, or the selection changes.
        int generation = ++listenGeneration;
        String current = selected.report.key();
        RemoteWorkCoordinator.Active active = () -> {
            RemoteWorkClient.Entry now = coordinator.client.selected();
            return foreground && !destroyed && generation == listenGeneration
                    && now != null && current.equals(now.report.key());
        };
        RemoteReportPoll.Token token = new RemoteReportPoll.Token(
                SystemClock::elapsedRealtime,
                SystemClock.elapsedRealtime() + REPORT_WAIT_MS);
        analysisRequest = token;
        if (!reportWork(() -> {
            try {
                if (!active.active() || !token.live()) return;
                coordinator.requestReport(active, action, token);
                RemoteWorkCoordinator.ReportWatch watched =
                        coordinator.reportWatch();
                ui.post(() -> {
                    if (runtime != null && runtime.backgroundReportPending())
                        return;
                    if (active.active()) reportPoll.start(watched);
                    else coordinator.endReportWait(watched, false);
                });
            } finally {
                token.cancel();
                ui.post(() -> {
                    if (analysisRequest == token) analysisRequest = null;
                    if (generation == listenGeneration) listenClickPending = false;
                    if (!destroyed) render();
                });
            }
        })) {
            // If queuing was refused, everything the request set up is undone so the buttons
            // become usable again.
            token.cancel();
            analysisRequest = null;
            listenClickPending = false;
            coordinator.speechStatus = "任务未开始：工作队列不可用，请稍后重试";
            render();
        }
    }

    /**
     * Bumping the generation invalidates every captured `Active` check and posted listen, then
     * cancels the token and the poller.
     */
    private void stopReportWait() {
        listenClickPending = false;
        listenGeneration++;
        if (analysisRequest != null) {
            analysisRequest.cancel();
            analysisRequest = null;
        }
        if (reportPoll != null) reportPoll.cancel();
    }

    /**
     * Needs no open dialog, no follow-up in flight, and a selected report that is the newest and
     * can be replied to. The dialog's target check re-verifies the key, title, latest selection
     * and reply rights, and the spoken text goes to `preview`.
     */
    private void dictate() {
        if (dictation != null && dictation.showing()) return;
        if (followupSubmitting || followupWatch.busy()) {
            Toast.makeText(this, "正在核对原对话的上一条回复",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        RemoteWorkClient.Entry selected = coordinator.client.selected();
        if (selected == null) {
            info("请先选择要回复的报告");
            return;
        }
        if (!coordinator.canReply(selected.report)) {
            info("此对话仅接收报告，未开放回复");
            return;
        }
        if (!coordinator.client.latestSelection()) {
            info("请打开此对话的最新报告后回复");
            return;
        }
        String key = selected.report.key();
        String title = coordinator.client.title(selected.report);
        stopReportWait();
        coordinator.stopQuietly();
        dictation = new RemoteDictationDialog(this, title, () -> {
            RemoteWorkClient.Entry entry = coordinator.client.selected();
            return !destroyed && entry != null && key.equals(entry.report.key())
                    && title.equals(coordinator.client.title(entry.report))
                    && coordinator.client.latestSelection()
                    && coordinator.canReply(entry.report);
        }, () -> foreground && !destroyed, spoken -> preview(key, spoken));
        dictation.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Each receiver gets the grant only when it is currently handling the shared request code.
        // An empty result array counts as denied.
        if (requestCode == PERMISSION && conversation != null
                && conversation.handlingPermission())
            conversation.permission(results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED);
        if (requestCode == PERMISSION && questions != null
                && questions.handlingPermission())
            questions.permission(results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED);
        if (requestCode == PERMISSION && dictation != null)
            dictation.permissionResult(results.length > 0
                    && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Shows the undelivered text for reading only. The edit button re-checks that the same request
     * id and target report are still current before reusing the text in `preview`.
     */
    private void recoverFollowup() {
        RemoteWorkClient.Pending pending = coordinator.client.recoverableFollowup();
        RemoteWorkClient.Entry selected = coordinator.client.selected();
        if (pending == null || selected == null) {
            info("当前对话没有可恢复的未送达内容");
            return;
        }
        String target = selected.report.key();
        String pendingId = pending.command.requestId;
        LinearLayout content = column();
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        content.addView(label(pending.label() + "\n\n当前选中的原对话\n"
                + selected.report.target(coordinator.client.title(selected.report)), 15));
        TextView text = label(pending.command.text, 16);
        text.setTag("failed-followup-original");
        text.setTextIsSelectable(true);
        content.addView(text);
        content.addView(label("原文仅供核对。继续后可手动编辑，并再次核对最新报告的"
                + "目标与内容后确认提交。", 14));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("未送达内容")
                .setView(PhoneUi.scroll(this, content))
                .setPositiveButton("核对目标并编辑", null)
                .setNegativeButton("关闭", null).create();
        dialog.setOnShowListener(shown -> {
            PhoneUi.finishDialog(dialog, content);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(inner -> {
                RemoteWorkClient.Pending currentPending =
                        coordinator.client.recoverableFollowup();
                RemoteWorkClient.Entry current = coordinator.client.selected();
                if (currentPending == null || !pendingId.equals(currentPending.command.requestId)
                        || current == null || !target.equals(current.report.key())
                        || !coordinator.client.latestSelection()
                        || !coordinator.canReply(current.report)) {
                    info("目标或状态已变化，请选择此对话的最新报告后重新核对");
                    return;
                }
                dialog.dismiss();
                preview(target, currentPending.command.text);
            });
        });
        dialog.show();
    }

    /**
     * Opens an editable confirmation. Save re-checks the key and title and builds a draft, which
     * may throw and then shows a message. It disables the button, marks the follow-up as
     * submitting and sends on a worker. Afterwards the watch starts only if the newest follow-up
     * carries this draft's request id. If queuing is refused, the dialog stays open with the text
     * kept.
     */
    private void preview(String key, String text) {
        RemoteWorkClient.Entry selected = coordinator.client.selected();
        if (selected == null || !selected.report.key().equals(key)
                || !coordinator.canReply(selected.report)) {
            info("目标已变化，请重新核对");
            return;
        }
        String title = coordinator.client.title(selected.report);
        LinearLayout content = column();
        content.setPadding(dp(20), dp(8), dp(20), dp(8));
        content.addView(label("回复到原对话\n" + selected.report.target(title) + "\n\n下一步任务", 15));
        EditText edit = new EditText(this);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        PhoneUi.input(this, edit);
        edit.setMaxLines(PhoneUi.landscape(this) ? 5 : 8);
        edit.setHorizontallyScrolling(false);
        edit.setVerticalScrollBarEnabled(true);
        edit.setText(text);
        edit.setHint("例如：核对刚才的结果，再补上遗漏的一项");
        content.addView(edit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(demo ? "示例 · 核对目标与下一步" : "核对目标与下一步")
                .setView(PhoneUi.scroll(this, content)).setPositiveButton("回复到此对话", null)
                .setNegativeButton("取消", (d, w) -> coordinator.client.stop()).create();
        dialog.setOnShowListener(shown -> {
            PhoneUi.finishDialog(dialog, content);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    RemoteWorkClient.Entry current = coordinator.client.selected();
                    if (current == null || !current.report.key().equals(key)
                            || !coordinator.client.title(current.report).equals(title))
                        throw new IllegalStateException("目标对话已更新，请重新核对");
                    RemoteWorkClient.Draft draft =
                            coordinator.client.preview(edit.getText().toString());
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    followupSubmitting = true;
                    followupWatch.pause();
                    followupNotice = "正在发送到原对话，请稍候…";
                    render();
                    // The result handler clears the submitting flag even after destroy. It starts
                    // watching only in the foreground; otherwise it leaves a note for
                    // `resumeFollowup`.
                    boolean queued = work(() -> {
                        try {
                            coordinator.followup(draft);
                        } finally {
                            ui.post(() -> {
                                followupSubmitting = false;
                                if (destroyed) return;
                                RemoteWorkClient.Pending pending =
                                        coordinator.client.latestFollowup();
                                if (pending == null || !pending.command.requestId.equals(
                                        draft.requestId)) {
                                    followupNotice = "未发送：" + coordinator.status;
                                } else {
                                    followupNotice = "";
                                    if (foreground) followupWatch.start(pending);
                                    else followupNotice =
                                            "发送记录已保存，返回后会继续核对原请求。";
                                }
                                render();
                                if (foreground) Toast.makeText(this,
                                        pending != null && pending.command.requestId.equals(
                                                draft.requestId) ? followupWatch.message()
                                                : followupNotice, Toast.LENGTH_LONG).show();
                            });
                        }
                    });
                    if (queued) {
                        dialog.dismiss();
                    } else {
                        followupSubmitting = false;
                        followupNotice = "发送未开始：工作队列暂不可用，内容仍保留在确认框。";
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        render();
                    }
                } catch (Exception error) {
                    info(RemoteWorkCoordinator.describe(error));
                }
            });
        });
        dialog.show();
    }

    private void showNotificationSoundCheck() {
        new AlertDialog.Builder(this).setTitle("通知声音检查")
                .setMessage(RemoteNotificationCheck.describe(this))
                .setPositiveButton("5秒后测试通知", (d, w) -> scheduleNotificationTest())
                .setNeutralButton("完成通知设置", (d, w) ->
                        openCompletionNotificationSettings())
                .setNegativeButton("关闭", null).show();
    }

    /**
     * Uses the application context so the delayed test survives the activity. The 7.5 s partial
     * wake lock covers the 5 s delay. It is not reference-counted, so the single release in
     * `finally` frees it.
     */
    private void scheduleNotificationTest() {
        Context app = getApplicationContext();
        Toast.makeText(app, "5 秒后发本机测试通知，可现在锁屏",
                Toast.LENGTH_LONG).show();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wake = power == null ? null
                : power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalnoLor:NotificationTest");
        if (wake != null) {
            wake.setReferenceCounted(false);
            wake.acquire(7500L);
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try {
                if (!RemoteWorkRuntime.testNotification(app))
                    Toast.makeText(app, "系统暂未允许通知", Toast.LENGTH_LONG).show();
            } catch (Exception | LinkageError error) {
                Toast.makeText(app, "测试通知未提交", Toast.LENGTH_LONG).show();
            } finally {
                if (wake != null && wake.isHeld()) wake.release();
            }
        }, 5000L);
    }

    /**
     * The wake switch appears only when the preference is available. Turning on lock-screen
     * receiving without idle permission opens the battery settings, and a failed save keeps the
     * switch but shows a message.
     */
    private void showLockScreenNoticeSettings() {
        LinearLayout content = column();
        content.setPadding(dp(22), dp(10), dp(22), dp(10));
        content.addView(label(
                "请在系统通知设置中允许语麦显示锁屏通知和横幅。点通知或「听汇报」可直接播放。",
                15));
        if (RemoteNoticeRoute.wakePreferenceAvailable()) {
            Switch wake = new Switch(this);
            wake.setText("息屏时点亮屏幕");
            wake.setChecked(RemoteNoticeRoute.wakeEnabled(this));
            wake.setOnCheckedChangeListener((view, checked) -> {
                if (!RemoteNoticeRoute.setWakeEnabled(this, checked))
                    info("亮屏设置未保存");
            });
            content.addView(wake);
        }
        Switch receive = new Switch(this);
        receive.setText("息屏实时接收");
        receive.setChecked(RemoteWorkBackground.lockReceive(this));
        receive.setOnCheckedChangeListener((view, checked) -> {
            if (!RemoteWorkBackground.setLockReceive(this, checked)) {
                info("息屏接收设置未保存");
                return;
            }
            if (checked && !RemoteWorkBackground.allowedWhileIdle(this))
                openIdleSettings();
        });
        content.addView(receive);
        content.addView(label(RemoteWorkBackground.allowedWhileIdle(this)
                ? "系统已允许语麦在休眠时保持网络。实时接收会增加耗电。"
                : "要在休眠时保持网络，请在电池优化中允许语麦后台运行。", 13));
        button(content, "打开电池优化设置", false)
                .setOnClickListener(v -> openIdleSettings());
        content.addView(label("最近任务通知  "
                + RemoteNoticeRoute.lastPost(this, false)
                + "\n最近测试通知  " + RemoteNoticeRoute.lastPost(this, true), 13));
        new AlertDialog.Builder(this).setTitle("锁屏与横幅提醒")
                .setView(PhoneUi.scroll(this, content))
                .setPositiveButton("打开系统设置",
                        (d, w) -> openCompletionNotificationSettings())
                .setNeutralButton("5秒后测试", (d, w) -> scheduleNotificationTest())
                .setNegativeButton("关闭", null).show();
    }

    private void openIdleSettings() {
        try {
            startActivity(new Intent(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        } catch (RuntimeException error) {
            info("请在手机电池设置中允许语麦在后台运行。");
        }
    }

    /**
     * On API 26 and later it opens the channel page if that channel exists, else the app's
     * notification page; older systems get the app details page. If the launch fails it tries app
     * details, then falls back to a message.
     */
    private void openCompletionNotificationSettings() {
        Intent settings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            settings = manager != null
                    && manager.getNotificationChannel("remote_work_complete") != null
                    ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "remote_work_complete")
                    : new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + getPackageName()));
        }
        try {
            startActivity(settings);
        } catch (Exception ignored) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + getPackageName())));
            } catch (Exception retry) {
                info("请在系统的语麦通知设置中检查允许通知、悬浮通知和声音。");
            }
        }
    }

    /**
     * Opens the report that the follow-up watch found, if it is still visible.
     */
    private void openFollowupReport() {
        String target = followupWatch.newReportKey();
        if (target.isEmpty()) return;
        RemoteWorkClient.Entry entry = coordinator.client.visible(target);
        if (entry != null) openDetails(entry);
    }

    /**
     * Picks up watching the newest follow-up after a resume, unless a send is still in progress.
     */
    private void resumeFollowup() {
        if (followupWatch == null || followupSubmitting) return;
        RemoteWorkClient.Pending pending = coordinator.client.latestFollowup();
        if (pending == null) return;
        followupNotice = "";
        followupWatch.start(pending);
    }

    private void stopDictation() {
        if (dictation != null) {
            dictation.dismiss();
            dictation = null;
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PICK && result == RESULT_OK && data != null && data.getData() != null)
            readConnection(data.getData());
    }

    /**
     * Refuses a new read until the previous worker has exited. The epoch round and the 20-second
     * deadline make late results drop. Reading stops past 16 KiB, for example 16,000 bytes plus a
     * 1,024-byte chunk throws. A valid file opens prefilled settings and nothing is saved here.
     */
    private void readConnection(Uri uri) {
        if (importInFlight) {
            info("上一次文件读取仍在退出，请稍后重试；尚未保存新连接。");
            return;
        }
        int round = ++importEpoch;
        importing = true;
        importInFlight = true;
        importStatus = "正在读取连接文件…";
        render();
        importDeadline = () -> {
            if (round != importEpoch || destroyed) return;
            ++importEpoch;
            importing = false;
            importStatus = "连接文件读取超过20秒，未保存；可待上次读取退出后重试。";
            render();
        };
        ui.postDelayed(importDeadline, 20_000L);
        try {
            // The epoch is checked before and after each chunk, so a timeout, pause or destroy
            // stops the read early. `importInFlight` is cleared in `finally` only when the worker
            // really ends.
            fakeWorker.execute(() -> {
                try (InputStream input = getContentResolver().openInputStream(uri)) {
                    if (input == null) throw new IllegalArgumentException();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (round != importEpoch || destroyed) return;
                        if (bytes.size() + read > 16 * 1024) throw new IllegalArgumentException();
                        bytes.write(buffer, 0, read);
                    }
                    if (round != importEpoch || destroyed) return;
                    JSONObject json = new RemoteWorkConnection(new JSONObject(new String(
                            bytes.toByteArray(), StandardCharsets.UTF_8))).json();
                    ui.post(() -> {
                        if (round != importEpoch || destroyed) return;
                        ui.removeCallbacks(importDeadline);
                        importing = false;
                        importStatus = "连接文件已读取，请核对后保存；尚未验证网络。";
                        render();
                        RemoteWorkSettings.show(this, json, this::recreate);
                    });
                } catch (Exception | LinkageError error) {
                    ui.post(() -> {
                        if (round != importEpoch || destroyed) return;
                        ui.removeCallbacks(importDeadline);
                        importing = false;
                        importStatus = "连接文件无效、无法读取或不兼容；未保存、未更改现有连接。";
                        render();
                    });
                } finally {
                    importInFlight = false;
                }
            });
        } catch (RejectedExecutionException error) {
            // If the worker was refused, the flags and epoch are reset here because no `finally`
            // block will run.
            importInFlight = false;
            importing = false;
            ++importEpoch;
            ui.removeCallbacks(importDeadline);
            importStatus = "连接文件读取未开始，请重新打开页面；现有连接未改。";
            render();
        }
    }

    @Override
    public void finish() {
        super.finish();
        PhoneNavigation.transition(this, false);
    }

    @Override
    public void onBackPressed() {
        if (!DirectDictationTravel.back(this)) super.onBackPressed();
    }

    /**
     * Direct mode resumes the conversation and starts auto-sync at once. The reports page resumes
     * only once it is ready; before that the first-frame callback does it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DirectDictationTravel.resume(this);
        foreground = true;
        if (directMode()) {
            if (conversation != null) conversation.resume();
            RemoteWorkBackground.ensure(this);
            render();
            if (runtime != null) autoSync.run();
        } else if (reportPageReady) {
            resumeReports();
            render();
        }
    }

    /**
     * Whether a panel existed is noted before `prepareQuestions`, because a panel built now has
     * already entered the foreground.
     */
    private void resumeReports() {
        boolean restorePanel = questions != null;
        prepareQuestions();
        if (restorePanel) {
            questions.resume();
            questions.owner.enterForeground(this);
        }
        if (!demo) RemoteWorkBackground.ensure(this);
        if (dictation != null) dictation.resumeIfForeground();
        resumeFollowup();
        maybeAnalyzeOpenReport();
        ui.removeCallbacks(autoSync);
        if (runtime != null) autoSync.run();
    }

    /**
     * The page leaves the foreground before work is cancelled, so `Active` checks fail. An import
     * in progress is cancelled by bumping its epoch. Dictation survives while it waits for a
     * permission dialog. The coordinator is quiet-stopped only when nothing is speaking or
     * playing.
     */
    @Override
    protected void onPause() {
        if (detailLoader != null) detailLoader.cancel();
        noticePreview.stop();
        if (noticePreviewState != null)
            noticePreviewState.setText(noticePreview.status());
        foreground = false;
        if (conversation != null) conversation.pause();
        DirectDictationTravel.pause(this);
        if (questions != null) {
            questions.owner.leaveForeground(this);
            questions.pause();
        }
        latestListenPending = false;
        ui.removeCallbacks(autoSync);
        if (followupWatch != null) followupWatch.pause();
        ui.removeCallbacks(syncTick);
        if (importing) {
            ++importEpoch;
            importing = false;
            importStatus = "已取消本次连接文件读取，未保存。";
            if (importDeadline != null) ui.removeCallbacks(importDeadline);
        }
        stopReportWait();
        if (dictation == null || !dictation.handlingPermission()) stopDictation();
        if (coordinator != null && !coordinator.speech.busy()
                && !ReportPlaybackService.active()) coordinator.stopQuietly();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (questions != null) questions.stopVoice();
        stopDictation();
        super.onStop();
    }

    /**
     * `destroyed` is set early so posted callbacks bail out. Both executors are shut down and
     * every queued `ui` message is removed before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        noticePreview.stop();
        destroyed = true;
        if (conversation != null) conversation.close();
        if (questions != null) questions.close();
        if (detailLoader != null) detailLoader.close();
        if (reportDialog != null) reportDialog.dismiss();
        detailWorker.shutdownNow();
        if (followupWatch != null) followupWatch.pause();
        ++importEpoch;
        foreground = false;
        stopReportWait();
        stopDictation();
        if (runtime != null) runtime.remove(refresh);
        fakeWorker.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void info(String message) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Converts dp to pixels with rounding; for example 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Sizes of 14 or less use the muted colour, and sizes of 19 or more are bold.
     */
    private TextView label(String value, int size) {
        TextView view = PhoneUi.label(this, value, size,
                size <= 14 ? PhoneUi.MUTED : PhoneUi.INK);
        if (size >= 19) view.setTypeface(null, Typeface.BOLD);
        return view;
    }

    /**
     * Appends the button to the parent through `PhoneUi.add` and returns it so the caller can
     * attach a listener.
     */
    private Button button(LinearLayout parent, String value, boolean primary) {
        Button button = PhoneUi.button(this, value, primary);
        PhoneUi.add(parent, button, 8);
        return button;
    }
}
