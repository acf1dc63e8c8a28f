/*
 * Plays a compatibility sound after a notification is posted, only on releases before Android O
 * and only when enabled in shared preferences. One process-wide instance, built lazily by owner on
 * the main looper, posts each request to its handler. The posted work checks notification
 * permission, records the event so each is played once, and merges close notices of the same kind
 * before playing through RemoteNoticeSound. A revision counter lets stop drop work queued before
 * it, and status keeps the latest outcome text for display.
 */
package cn.ralnolor.xiaozhi;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.concurrent.atomic.AtomicLong;

final class RemoteLegacyNotice {
    private static final String SETTINGS = "remote_work_alert_sound";
    /**
     * Shared instance, read and created only under the class lock in owner, cancel and lastStatus.
     */
    private static RemoteLegacyNotice active;

    private final Context context;
    private final Handler handler;
    private final RemoteReportPoll.Clock clock;
    private final RemoteNoticeSound sound;
    /**
     * Captured by each posted task and raised by stop; a task runs only if the value is unchanged
     * when it executes.
     */
    private final AtomicLong revision = new AtomicLong();
    private long lastStart;
    private boolean hasPlayed;
    private boolean lastQuestion;
    private volatile String status = "兼容提示音待命";

    static boolean enabled(Context context) {
        // On O and later this is always false, whatever is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return false;
        try {
            return "enabled".equals(context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                    .getString("legacy_sound", ""));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean setEnabled(Context context, boolean value) {
        // Enabling is refused on O and later, but disabling is still allowed there.
        if (value && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) return false;
        try {
            boolean saved = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
                    .edit().putString("legacy_sound", value ? "enabled" : "").commit();
            if (!saved) return false;
            if (!value) cancel();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    // 1 = allowed, 0 = blocked, -1 = unknown.
    static int notificationsAllowed(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                NotificationManager manager = (NotificationManager) context.getSystemService(
                        Context.NOTIFICATION_SERVICE);
                return manager == null ? -1 : manager.areNotificationsEnabled() ? 1 : 0;
            }
            // Older releases only expose the notification op through hidden AppOps members.
            Object service = context.getSystemService(Context.APP_OPS_SERVICE);
            if (service == null) return -1;
            Field operation = AppOpsManager.class.getDeclaredField("OP_POST_NOTIFICATION");
            int opCode = operation.getInt(null);
            Method check = AppOpsManager.class.getMethod(
                    "checkOpNoThrow", int.class, int.class, String.class);
            Object result = check.invoke(service, opCode, context.getApplicationInfo().uid,
                    context.getPackageName());
            // A non-Integer result counts as unknown rather than blocked.
            return result instanceof Integer
                    ? ((Integer) result == AppOpsManager.MODE_ALLOWED ? 1 : 0) : -1;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return -1;
        }
    }

    static Uri marker(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName()
                + "/raw/remote_work_notice_marker");
    }

    private static synchronized RemoteLegacyNotice owner(Context context) {
        // The application context is kept so the long-lived instance holds no shorter-lived
        // context; elapsedRealtime is monotonic since boot.
        if (active == null) active = new RemoteLegacyNotice(
                context.getApplicationContext(), new Handler(Looper.getMainLooper()),
                SystemClock::elapsedRealtime);
        return active;
    }

    static void afterPosted(Context context, String event) {
        afterPosted(context, event, false);
    }

    static void afterPosted(Context context, String event, boolean question) {
        if (enabled(context)) owner(context).schedule(event, question);
    }

    static synchronized void cancel() {
        if (active != null) active.stop();
    }

    static synchronized String lastStatus() {
        return active == null ? "尚未播放兼容提示音" : active.status;
    }

    RemoteLegacyNotice(Context context, Handler handler, RemoteReportPoll.Clock clock) {
        this.context = context;
        this.handler = handler;
        this.clock = clock;
        sound = new RemoteNoticeSound(handler);
    }

    String status() {
        return status;
    }

    void schedule(String event) {
        schedule(event, false);
    }

    void schedule(String event, boolean question) {
        long generation = revision.get();
        if (!handler.post(() -> {
            if (revision.get() != generation || !enabled(context)) return;
            // Unknown permission (-1) blocks playback just like a known block.
            if (notificationsAllowed(context) != 1) {
                status = "应用通知未允许或无法读取，未播放兼容提示音";
                return;
            }
            try {
                // remember throws for an invalid event or a failed save, and both cases end here
                // without sound.
                if (!remember(event)) {
                    status = "同一条完成提醒已处理，不重复播放";
                    return;
                }
            } catch (RuntimeException ignored) {
                status = "提醒记录未能保存，未播放兼容提示音";
                return;
            }
            long now = clock.now();
            // Notices of the same kind arriving within three seconds share one sound.
            if (hasPlayed && now >= lastStart && now - lastStart < 3_000L
                    && lastQuestion == question) {
                status = "同批完成提醒已合并";
                return;
            }
            // Checked again because stop or disabling may have happened while the preference read
            // and write ran.
            if (revision.get() != generation || !enabled(context)) return;
            hasPlayed = true;
            lastStart = now;
            lastQuestion = question;
            // status is set from the completion callback, with the preview wording in the sound's
            // status changed to playback wording.
            sound.preview(context, question, () ->
                    status = "兼容提示音：" + sound.status().replace("试听", "播放"));
        })) status = "兼容提示音未能安排";
    }

    // Records the event among the latest 64; false if it was already handled.
    private boolean remember(String event) {
        // Newline is the separator in the stored list, so an event containing one would split into
        // several entries.
        if (event == null || event.length() > 200 || event.indexOf('\n') >= 0) {
            throw new IllegalArgumentException();
        }
        SharedPreferences preferences = context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
        LinkedHashSet<String> events = new LinkedHashSet<>();
        for (String item : preferences.getString("recent_events", "").split("\n")) {
            if (!item.isEmpty()) events.add(item);
        }
        // A duplicate returns false without rewriting preferences and keeps its old position.
        if (!events.add(event)) return false;
        while (events.size() > 64) events.remove(events.iterator().next());
        StringBuilder output = new StringBuilder();
        for (String item : events) {
            if (output.length() > 0) output.append('\n');
            output.append(item);
        }
        // A failed commit throws so the caller reports it and no sound plays for an unrecorded
        // event.
        if (!preferences.edit().putString("recent_events", output.toString()).commit()) {
            throw new IllegalStateException();
        }
        return true;
    }

    void stop() {
        // Incrementing invalidates every task posted earlier, including earlier stop tasks, so
        // only the latest stop runs.
        long generation = revision.incrementAndGet();
        handler.post(() -> {
            if (revision.get() != generation) return;
            sound.stop();
            status = "兼容提示音已停止";
        });
    }
}
