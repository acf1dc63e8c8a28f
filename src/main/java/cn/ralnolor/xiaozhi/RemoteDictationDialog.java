/*
 * Runs a voice-dictation dialog that collects a spoken reply for a chat target and hands the
 * resulting text to a Preview callback. show() opens an AlertDialog and posts start(), which
 * checks playback, the target, microphone permission and a bound identity, stops other microphone
 * users, and waits up to five seconds for the microphone. It then discovers a socket on a
 * one-thread worker and opens a transcription-only VoiceSession back on the main thread. Each
 * attempt takes a number from epoch; active() drops callbacks from older attempts, and
 * releaseAttempt() bumps epoch, cancels posted work and HTTP calls, and closes the session. While
 * recording, the dialog can shrink into a compact panel held in a supplied dock or in a floating
 * Dialog.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

final class RemoteDictationDialog {
    /**
     * One yes/no query type serves two roles: whether the reply target still applies, and whether
     * the app is in the foreground.
     */
    interface Target { boolean current(); }
    /**
     * Receives the final text, called only after the dialog has been dismissed.
     */
    interface Preview { void show(String text); }
    private final Activity activity;
    /**
     * target decides whether results still apply; foreground gates start() and the resume after a
     * permission grant.
     */
    private final Target target, foreground;
    private final Preview preview;
    private final LinearLayout body;
    private final Button minimize;
    private final ImageView microphone;
    private final TextView phase, status, guidance, draftHeading, recognized;
    private final AlertDialog dialog;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Redirects and connection retries are off; connect and read time out after 8 seconds each,
     * and a whole call after 17. releaseAttempt cancels every call on this client through its
     * dispatcher.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(17, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).build();
    // At most one background connection setup runs at a time; further submissions are rejected.
    private final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(0, 1, 15, TimeUnit.SECONDS, new SynchronousQueue<>());
    private VoiceSession voice;
    /**
     * recording is true only while the session reports the finish-recording action as enabled;
     * resumeWake remembers that a background voice service or remote input was stopped, so it can
     * be restarted later; resumeAfterPermission defers start() until the app is in the foreground
     * again.
     */
    private boolean connecting, recording, resumeWake, resumeAfterPermission, minimized;
    private Dialog compact;
    private FrameLayout compactDock;
    private LinearLayout compactControls;
    private TextView compactStatus;
    private Button compactFinish;
    /**
     * Request code for the microphone permission request made from the positive button.
     */
    static final int PERMISSION_REQUEST = 92;
    /**
     * retryOffered is set while the cloud has not confirmed the final text, so the next positive
     * click first releases that lingering session. mayUseDraft decides whether the neutral button
     * returns the current draft.
     */
    private boolean awaitingPermission, retryOffered, mayUseDraft;
    private String draft = "";
    /**
     * timeout holds the 30-second connection timer of the current attempt. closedListener defaults
     * to a no-op, so close() can run it without a null check.
     */
    private Runnable timeout, closedListener = () -> { };

    RemoteDictationDialog(Activity activity, String target, Target current, Target foreground,
        Preview preview) {
        // Delegates with finalOnly false, which is draft-review mode.
        this(activity, target, current, foreground, preview, false);
    }

    RemoteDictationDialog(Activity activity, String target, Target current, Target foreground,
        Preview preview, boolean finalOnly) {
        // With finalOnly, blank transcripts are ignored and the neutral button never returns the
        // draft.
        this.finalOnly = finalOnly;
        this.activity = activity;
        this.target = current;
        this.foreground = foreground;
        this.preview = preview;
        body = PhoneUi.column(activity);
        body.setPadding(dp(18), dp(14), dp(18), dp(18));

        LinearLayout header = PhoneUi.row(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The weight of 1 lets the target label take the free width and pushes the minimize button
        // to the end.
        header.addView(PhoneUi.label(activity, "回复到「" + target + "」", 13, PhoneUi.MUTED),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        minimize = PhoneUi.button(activity, "收起", false);
        minimize.setTag("dictation-minimize");
        // Stays hidden until showState reports that listening has started.
        minimize.setVisibility(View.GONE);
        minimize.setOnClickListener(view -> minimize());
        header.addView(minimize, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(header);

        LinearLayout voiceCard = PhoneUi.card(activity, PhoneUi.ICE);
        voiceCard.setGravity(Gravity.CENTER_HORIZONTAL);
        microphone = PhoneUi.tileIcon(activity, "mic", PhoneUi.BLUE, Color.WHITE);
        LinearLayout.LayoutParams mic = new LinearLayout.LayoutParams(dp(76), dp(76));
        mic.gravity = Gravity.CENTER_HORIZONTAL;
        voiceCard.addView(microphone, mic);
        phase = PhoneUi.label(activity, "准备口述", 22, PhoneUi.BLUE);
        phase.setTag("dictation-phase");
        phase.setTypeface(null, Typeface.BOLD);
        phase.setGravity(Gravity.CENTER);
        voiceCard.addView(phase);
        status = label("正在准备连接小麦云…", 16);
        status.setTag("dictation-status");
        status.setGravity(Gravity.CENTER);
        voiceCard.addView(status);
        guidance = PhoneUi.label(activity, "1 连接麦克风  ·  2 说出回答  ·  3 核对文字", 13,
            PhoneUi.MUTED);
        guidance.setGravity(Gravity.CENTER);
        voiceCard.addView(guidance);
        PhoneUi.add(body, voiceCard, 12);

        LinearLayout actions = PhoneUi.column(activity);
        actions.setTag("phone-dialog-actions");
        body.addView(actions);
        draftHeading = PhoneUi.label(activity, "已识别文字", 14, PhoneUi.BLUE);
        draftHeading.setVisibility(View.GONE);
        PhoneUi.add(body, draftHeading, 12);
        recognized = label("", 17);
        recognized.setTag("dictation-draft");
        recognized.setPadding(dp(14), dp(12), dp(14), dp(12));
        recognized.setBackground(PhoneUi.surface(activity, PhoneUi.PAGE, 14));
        recognized.setVisibility(View.GONE);
        body.addView(recognized);
        body.addView(PhoneUi.label(activity, finalOnly ?
                "说完点“结束收音”；等待完整转写后发送到固定对话。可在对话页开启发送前核对。" :
                "说完请点“结束收音”。转写后先核对文字，再由你确认发送。", 14, PhoneUi.MUTED));

        // Listeners are null here; show() replaces the positive and neutral handlers after
        // showing, so those clicks do not dismiss the dialog automatically. The negative button
        // keeps the default dismissal, which reaches close() through the dismiss listener.
        dialog = new AlertDialog.Builder(activity).setTitle("口述回答")
            .setView(PhoneUi.scroll(activity, body)).setPositiveButton("正在连接…", null)
            .setNeutralButton("手动输入", null).setNegativeButton("取消", null).create();
        // Every dismissal path, including cancel and back, runs close().
        dialog.setOnDismissListener(ignored -> close());
    }
    private final boolean finalOnly;
    private boolean saveAsDraft;
    /**
     * Both are volatile because the worker thread reads them.
     */
    private volatile int epoch;
    private volatile boolean closed;

    void show() {
        dialog.show();
        PhoneUi.finishDialog(dialog, body);
        // Disabled until some state enables it.
        positive().setEnabled(false);
        positive().setOnClickListener(ignored -> {
            // While recording, a click toggles the session and so ends capture; otherwise the
            // click acts as retry or asks for permission.
            if (recording && voice != null) voice.toggleRecording();
            else if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                    PackageManager.PERMISSION_GRANTED) {
                awaitingPermission = true;
                showState("请在系统提示中允许使用麦克风", "等待授权…", false);
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    PERMISSION_REQUEST);
            } else {
                // start() returns early while voice is non-null, so the lingering session must be
                // released first. Passing false keeps resumeWake pending, so wake services are not
                // restarted only to be stopped again.
                if (retryOffered) releaseAttempt(false);
                start();
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(ignored ->
            complete(finalOnly ? "" : mayUseDraft ? draft : ""));
        // Posted rather than called, so start() runs on a later main-loop turn after show()
        // returns.
        ui.post(this::start);
    }

    /**
     * A minimized dialog is hidden but still counts as showing.
     */
    boolean showing() { return !closed && (minimized || dialog.isShowing()); }
    void onClosed(Runnable listener) { closedListener = listener; }
    void dockIn(FrameLayout dock) { compactDock = dock; }
    /**
     * Only a compact panel in a dock can move between docks.
     */
    boolean portable() { return minimized && compactDock != null; }
    void saveAsDraftOnFinish() { saveAsDraft = true; }
    boolean savesAsDraft() { return saveAsDraft; }
    void moveCompactTo(FrameLayout dock) {
        if (!portable() || dock == compactDock) return;
        hideCompact();
        compactDock = dock;
        attachCompact();
    }

    private void attachCompact() {
        // The panel is a fixed 164dp wide and aligned to the end of the dock.
        compactDock.addView(compactControls, new FrameLayout.LayoutParams(
            dp(164), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END));
        compactDock.setVisibility(View.VISIBLE);
    }

    private void minimize() {
        // Minimizing is allowed only while recording.
        if (!showing() || minimized || !recording) return;
        // The compact controls are built once; the floating Dialog is created only if no dock is
        // set at that moment.
        if (compactControls == null) createCompact();
        refreshCompact(true);
        minimized = true;
        if (compactDock != null) {
            attachCompact();
            DirectDictationTravel.begin(activity, compactDock, this);
        } else compact.show();
        // hide() rather than dismiss(), so close() does not run and the session keeps recording.
        dialog.hide();
    }

    private void createCompact() {
        LinearLayout panel = PhoneUi.row(activity);
        compactControls = panel;
        panel.setTag("dictation-compact");
        panel.setGravity(Gravity.CENTER_VERTICAL);
        panel.setPadding(dp(3), 0, dp(3), 0);
        panel.setBackground(PhoneUi.outlined(activity, PhoneUi.ICE, PhoneUi.LINE, 1, 18));

        compactStatus = PhoneUi.label(activity, "收音", 12, PhoneUi.BLUE);
        compactStatus.setTag("dictation-compact-status");
        compactStatus.setGravity(Gravity.CENTER);
        compactStatus.setSingleLine(true);
        compactStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(compactStatus, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        compactFinish = PhoneUi.button(activity, "结束", true);
        compactFinish.setTag("dictation-compact-finish");
        compactFinish.setContentDescription("结束收音");
        compactFinish.setTextSize(13);
        compactFinish.setSingleLine(true);
        compactFinish.setPadding(0, 0, 0, 0);
        compactFinish.setMinHeight(0);
        compactFinish.setMinimumHeight(0);
        // Delegates to the positive button, so finishing follows the same logic as in the full
        // dialog.
        compactFinish.setOnClickListener(ignored -> positive().performClick());
        panel.addView(compactFinish, new LinearLayout.LayoutParams(dp(54), dp(48)));

        Button expand = PhoneUi.button(activity, "", false);
        expand.setTag("dictation-expand");
        expand.setContentDescription("展开收音窗口");
        PhoneUi.iconButton(activity, expand, "down", PhoneUi.BLUE, 20);
        expand.setOnClickListener(ignored -> expand());
        panel.addView(expand, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // A docked panel needs no floating dialog.
        if (compactDock != null) return;

        compact = new Dialog(activity);
        compact.requestWindowFeature(Window.FEATURE_NO_TITLE);
        compact.setCanceledOnTouchOutside(false);
        // Back on the floating panel expands it instead of closing dictation.
        compact.setOnCancelListener(ignored -> expand());
        compact.setContentView(panel);
        Window window = compact.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // With the dim cleared and the window not touch-modal, touches outside the panel reach
            // the activity below.
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = dp(10);
            window.setAttributes(params);
            // Width is 164dp, but it keeps 8dp per side on narrow screens; a 160dp-wide screen
            // gives 144dp.
            window.setLayout(Math.min(dp(164), width - dp(16)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void expand() {
        if (closed || !minimized) return;
        // If reopen returns true, this method does nothing further.
        if (DirectDictationTravel.reopen(this)) return;
        DirectDictationTravel.end(this);
        minimized = false;
        hideCompact();
        dialog.show();
    }

    private void hideCompact() {
        if (compactDock != null) {
            compactDock.removeView(compactControls);
            compactDock.setVisibility(View.GONE);
        } else if (compact != null) compact.dismiss();
    }

    private void refreshCompact(boolean listening) {
        compactStatus.setText(listening ? "收音" : "转写");
        compactStatus.setContentDescription(listening ? "正在收音" : "正在转写");
        // Finishing is possible only while listening, not while transcribing.
        compactFinish.setEnabled(listening);
    }

    boolean currentTarget() { return target.current(); }
    /**
     * True from the permission request until the deferred start() actually runs.
     */
    boolean handlingPermission() { return awaitingPermission || resumeAfterPermission; }
    void permissionResult(boolean granted) {
        // Ignores results that arrive after close or when this dialog made no request.
        if (!showing() || !awaitingPermission) return;
        awaitingPermission = false;
        if (granted) {
            resumeAfterPermission = true;
            showState("麦克风已授权，返回语麦后开始连接。", "等待返回…", false);
            resumeIfForeground();
        } else showState("麦克风权限未允许。可以授权后再试，或输入文字。", "允许麦克风",
            true);
    }
    void resumeIfForeground() {
        // The flag is cleared only once start() is really attempted.
        if (!resumeAfterPermission || !foreground.current() || !showing()) return;
        resumeAfterPermission = false;
        start();
    }

    /**
     * close() runs first, so the dismiss listener's own call to close() returns early.
     */
    void dismiss() { close(); dialog.dismiss(); }

    private void start() {
        // Repeat calls are ignored while an attempt is connecting, recording or still owns a
        // session.
        if (!showing() || !foreground.current() || connecting || recording || voice != null) return;
        if (ReportPlaybackService.active()) {
            showState("正在听汇报，请先在播放通知中停止，再点重试开始口述。", "重试", true);
            return;
        }
        if (!target.current()) { dismiss(); return; }
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            showState("需要麦克风权限才能转写。", "允许麦克风", true);
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE);
        if (!XiaozhiService.hasBoundIdentity(prefs)) {
            showState("请先在小麦聊天中完成设备绑定，或输入文字。", "重试", true);
            return;
        }

        connecting = true;
        mayUseDraft = false;
        retryOffered = false;
        showDraft("");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText("手动输入");
        // Every callback captures this number; any later releaseAttempt bumps epoch, so stale
        // callbacks fail active().
        final int attempt = ++epoch;
        // |= keeps the flag across attempts; it is cleared only when releaseAttempt restarts the
        // chat.
        resumeWake |= VoiceMode.background(activity) && VoiceService.active;
        activity.stopService(new Intent(activity, VoiceService.class));
        resumeWake |= RemoteMicrophoneHandoff.stopRemoteInput();
        showState("正在结束其他收音，准备麦克风…", "正在连接…", false);
        timeout = () -> fail(attempt, "连接小麦云超时，请检查网络后重试。");
        // Removed once recording starts, or by releaseAttempt clearing all callbacks.
        ui.postDelayed(timeout, 30_000L);
        // The deadline uses elapsedRealtime, so wall-clock changes do not affect it.
        waitForMicrophone(attempt, prefs, SystemClock.elapsedRealtime() + 5_000L);
    }

    private void waitForMicrophone(int attempt, SharedPreferences prefs, long deadline) {
        if (!active(attempt)) return;
        // Polls every 80ms, so about 62 checks fit before the 5-second deadline fails the attempt.
        if (VoiceService.active || !RemoteMicrophoneHandoff.blockingSource().isEmpty()) {
            if (SystemClock.elapsedRealtime() >= deadline) {
                fail(attempt, "麦克风仍在使用，请结束其他录音后重试。");
            } else ui.postDelayed(() -> waitForMicrophone(attempt, prefs, deadline), 80L);
            return;
        }
        // The microphone is free; only now start the network setup.
        showState("正在获取小麦云语音连接…", "正在连接…", false);
        try { worker.execute(() -> {
            // Checked again on the worker thread, since the attempt may have ended before the task
            // ran.
            if (closed || attempt != epoch) return;
            try {
                Request request = new XiaozhiService(prefs, true).discoverBoundSocket(http);
                ui.post(() -> connect(attempt, request));
            } catch (Exception | LinkageError error) {
                // IllegalStateException messages are shown as they are; any other error, including
                // LinkageError, gets a generic network message.
                String reason = error instanceof IllegalStateException ? error.getMessage() :
                    "无法连接小麦云，请检查手机网络后重试。";
                ui.post(() -> fail(attempt, reason));
            }
        }); } catch (RejectedExecutionException e) {
            // With one thread and a SynchronousQueue, a submission is rejected while an earlier
            // discovery task is still running.
            fail(attempt, "上一次连接仍在退出，稍后可重试。");
        }
    }

    private void connect(int attempt, Request request) {
        if (!active(attempt)) return;
        showState("正在与小麦云建立语音会话…", "正在连接…", false);
        try {
            voice = VoiceSession.onlyTranscribe(new VoiceSession.Listener() {
                @Override public void state(String text, String action, boolean enabled) {
                    if (!active(attempt)) return;
                    // Recording is derived only from the action label and its enabled flag.
                    recording = enabled && "结束收音".equals(action);
                    if (recording) {
                        connecting = false;
                        if (timeout != null) ui.removeCallbacks(timeout);
                    }
                    showState(text, action, recording);
                }
                @Override public void transcript(String speaker, String text) {
                    if (!active(attempt)) return;
                    // In finalOnly mode a blank transcript is skipped and the dialog keeps
                    // waiting.
                    if (!finalOnly || text != null && !text.trim().isEmpty()) complete(text);
                }
                // fail() checks active() itself, so stale endings are dropped there.
                @Override public void ended(String message) { fail(attempt, message); }
                @Override public void dictationDraftChanged(String text) {
                    if (active(attempt)) showDraft(text);
                }
                @Override public void dictationAwaitingFinal() {
                    if (!active(attempt)) return;
                    // The positive button becomes a re-record action; its next click releases this
                    // session before starting over.
                    mayUseDraft = true;
                    retryOffered = true;
                    dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
                        .setText(finalOnly ? "手动输入" : "使用已有文字");
                    showState("小麦云尚未确认收尾。可以继续等，或核对已有文字。",
                        "重新录音", true);
                }
                @Override public void turnFinished() { }
                @Override public void silence() { }
            });
            voice.connect(http, request);
        } catch (Exception | LinkageError error) {
            fail(attempt, "语音会话建立失败，请重试。");
        }
    }

    private boolean active(int attempt) {
        if (!showing() || attempt != epoch) return false;
        // A target change also dismisses the dialog.
        if (!target.current()) { dismiss(); return false; }
        return true;
    }

    private void complete(String text) {
        // Dismiss first, then hand the text to the preview.
        if (!showing() || !target.current()) { dismiss(); return; }
        dismiss();
        // Dismissing runs closedListener, so the target is checked again before the preview opens.
        if (target.current()) preview.show(text);
    }

    private void fail(int attempt, String message) {
        if (!active(attempt)) return;
        // Takes the session's latest draft before releaseAttempt closes it.
        if (voice != null && !voice.dictationDraft().isEmpty()) showDraft(voice.dictationDraft());
        releaseAttempt();
        // Once the session is gone, the neutral button offers the draft only if some text was
        // recognised.
        mayUseDraft = !draft.isEmpty();
        if (mayUseDraft) dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
            .setText(finalOnly ? "手动输入" : "使用已有文字");
        showState(message, "重试", true);
    }

    private void releaseAttempt() { releaseAttempt(true); }
    private void releaseAttempt(boolean resumeWakeAllowed) {
        // Bumping epoch makes every in-flight callback of the old attempt stale.
        epoch++;
        connecting = false; recording = false;
        // Removes every runnable posted on this handler, including the timeout and microphone
        // polls.
        ui.removeCallbacksAndMessages(null);
        http.dispatcher().cancelAll();
        if (voice != null) { voice.close(); voice = null; }
        if (resumeWake && resumeWakeAllowed) {
            resumeWake = false;
            resumeChat(activity.getApplicationContext());
        }
    }
    private void close() {
        if (closed) return;
        closed = true; DirectDictationTravel.end(this); minimized = false;
        if (compactControls != null) hideCompact();
        releaseAttempt();
        // Interrupts any running discovery task; the worker is not used again after close.
        worker.shutdownNow();
        closedListener.run();
    }

    static void resumeChat(Context context) {
        // Restarts only when auto_connect (default true) is set and background voice mode is on;
        // API 26 and later needs startForegroundService.
        if (!context.getSharedPreferences("chat_connection", Context.MODE_PRIVATE)
            .getBoolean("auto_connect", true) || !VoiceMode.background(context)) return;
        Intent service = new Intent(context, VoiceService.class).setAction("ensure");
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(service);
        else context.startService(service);
    }

    private void showDraft(String text) {
        draft = text;
        recognized.setText(text);
        // An empty draft hides both the heading and the text.
        draftHeading.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        recognized.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
    private Button positive() { return dialog.getButton(DialogInterface.BUTTON_POSITIVE); }

    private void showState(String text, String action, boolean enabled) {
        status.setText(text);
        boolean listening = "结束收音".equals(action) && enabled;
        // Working means listening, or the status text mentions 收尾, 转写 or 识别 (unless the action is
        // the permission one), or the action is re-record.
        boolean working = listening || !"允许麦克风".equals(action) && (text.contains("收尾") ||
            text.contains("转写") || text.contains("识别")) || "重新录音".equals(action);
        // The phase title is picked by priority: listening, then working, then enabled, else still
        // connecting.
        phase.setText(listening ? "正在听你说" : working ? "正在整理文字" :
            enabled ? "还没准备好" : "正在连接麦克风");
        guidance.setText(listening ? "说完后，点下方按钮结束收音" :
            working ? (finalOnly ? "等待云端完整转写，尚未发送" :
            "文字会回到编辑页，供你检查和修改") :
            enabled ? "可以重试，也可以改用文字回答" : "连接成功后才会开始收音，请稍候");
        microphone.setImageDrawable(PhoneUi.icon(activity, listening ? "mic" : working ? "work" :
            "wifi", PhoneUi.BLUE, 40));
        positive().setText(action);
        PhoneUi.leading(activity, positive(), listening ? "stop" : "mic",
            enabled ? Color.WHITE : PhoneUi.MUTED);
        positive().setEnabled(enabled);
        minimize.setVisibility(listening ? View.VISIBLE : View.GONE);
        if (minimized) {
            // When minimized and the state turns actionable without listening, such as an error or
            // waiting for the final text, the dialog expands unless the panel is away; otherwise
            // the compact panel shows a retry status.
            if (enabled && !listening && !DirectDictationTravel.away(this)) expand();
            else {
                refreshCompact(listening);
                if (enabled && !listening) {
                    compactStatus.setText("重试");
                    compactStatus.setContentDescription("收音遇到问题，返回原对话查看");
                }
            }
        }
    }
    private TextView label(String text, int sp) {
        return PhoneUi.label(activity, text, sp, PhoneUi.INK);
    }
    private int dp(int value) { return PhoneUi.dp(activity, value); }
}
