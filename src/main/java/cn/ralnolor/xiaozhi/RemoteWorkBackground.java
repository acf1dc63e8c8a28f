/*
 * Tracks whether the background reminder service should run and whether it is running, and gives
 * the user a status message for it. Settings live in a private SharedPreferences file, and runtime
 * state lives in static fields guarded by the class lock. ensure checks the saved settings,
 * schedules recovery, throttles repeat start requests and then starts RemoteWorkService. The
 * service reports back through started, stopped and failed, and status reads all of this state, in
 * order, to pick one message.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

final class RemoteWorkBackground {
    static final String LOCK_RECEIVE = "lock_screen_live_receive";
    /**
     * Token of the service instance that called started; stopped compares against it by identity.
     */
    private static Object owner;
    static volatile boolean running;
    /**
     * True from a start request until started or failed; with requestedAt it blocks duplicate
     * starts for 10 seconds.
     */
    private static boolean requesting;
    private static long requestedAt;
    /**
     * Last user-facing error; empty means no error, and status shows it only while the service is
     * not running.
     */
    private static String failure = "";

    private RemoteWorkBackground() { }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("remote_work_connection", Context.MODE_PRIVATE);
    }

    static boolean lockReceive(Context context) {
        return preferences(context).getBoolean(LOCK_RECEIVE, false);
    }

    static boolean setLockReceive(Context context, boolean enabled) {
        return preferences(context).edit().putBoolean(LOCK_RECEIVE, enabled).commit();
    }

    static boolean allowedWhileIdle(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Counts as configured only if the saved config parses into a RemoteWorkConnection; any
     * exception or LinkageError while doing so gives false instead of being thrown.
     */
    static boolean configured(Context context) {
        try {
            SharedPreferences settings = preferences(context);
            String saved = settings.getString("config", "");
            if (saved.isEmpty()) return false;
            new RemoteWorkConnection(new JSONObject(saved));
            return true;
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Reminders stay off while the connection is unconfigured; a value of the wrong type is
     * reported through failed rather than thrown.
     */
    static boolean enabled(Context context) {
        if (!configured(context)) return false;
        SharedPreferences settings = preferences(context);
        if (settings.contains("background_enabled")) {
            try {
                return settings.getBoolean("background_enabled", false);
            } catch (ClassCastException ignored) {
                failed("提醒设置格式异常，请重新选择开启或关闭");
                return false;
            }
        }
        // First check after configuration with no saved choice: turn reminders on and persist
        // that, so later reads see an explicit value.
        if (settings.edit().putBoolean("background_enabled", true).commit()) return true;
        failed("提醒设置无法保存");
        return false;
    }

    /**
     * commit writes synchronously and its failure is thrown, so callers never act on a choice that
     * was not saved; turning off also cancels recovery scheduling.
     */
    static void remember(Context context, boolean enabled) {
        if (!preferences(context).edit().putBoolean("background_enabled", enabled).commit()) {
            throw new IllegalStateException("提醒设置无法保存");
        }
        if (!enabled) RemoteWorkRecovery.cancel(context);
    }

    static void setEnabled(Context context, boolean enabled) {
        remember(context, enabled);
        // Clears the start throttle and any old error, so a request made right after re-enabling
        // is not skipped as still pending.
        synchronized (RemoteWorkBackground.class) {
            requesting = false;
            failure = "";
        }
        if (enabled) ensure(context);
        else {
            RemoteWorkRuntime current = RemoteWorkRuntime.peek();
            // Cancels the live runtime's watch before stopping the service, if a runtime exists.
            if (current != null) current.cancelWatch();
            context.stopService(new Intent(context, RemoteWorkService.class));
        }
    }

    static void ensure(Context context) {
        // Uses the application context, so a short-lived caller context is not passed to the
        // service intent or the recovery scheduler.
        Context app = context.getApplicationContext();
        if (!enabled(app)) {
            RemoteWorkRecovery.cancel(app);
            return;
        }
        RemoteWorkRecovery.schedule(app);
        synchronized (RemoteWorkBackground.class) {
            long now = SystemClock.elapsedRealtime();
            // Skip while running or while a recent start request is still pending.
            if (running || requesting && now - requestedAt < 10_000L) return;
            // Because && binds tighter than ||, a pending request blocks only for 10 seconds. With
            // requestedAt at 5000, a call at 12000 returns (7000 < 10000), while a call at 16000
            // starts again.
            requesting = true;
            requestedAt = now;
            failure = "";
        }
        try {
            Intent service = new Intent(app, RemoteWorkService.class).setAction("ensure");
            // API 26 and later require a foreground-service start for a service launched from the
            // background.
            if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(service);
            else app.startService(service);
        } catch (RuntimeException error) {
            // failed clears requesting, so the next ensure call may retry at once, and status
            // shows this message.
            failed("系统暂未允许启动后台提醒，重新打开语麦后可重试");
            Log.w("RalnoLorRemoteWork", "stage=background_start error_type=" + error.getClass().getSimpleName());
        }
    }

    static synchronized void started(Object value) {
        owner = value;
        running = true;
        requesting = false;
        failure = "";
    }

    /**
     * A stop from an owner other than the current one is ignored, so a late stop from an older
     * instance cannot mark a newer running service as stopped.
     */
    static synchronized void stopped(Object value) {
        if (owner != value) return;
        owner = null;
        running = false;
        requesting = false;
    }

    static synchronized void reset() {
        owner = null;
        running = false;
        requesting = false;
        failure = "";
    }

    static synchronized void failed(String value) {
        failure = value;
        requesting = false;
    }

    /**
     * Checks run from most basic to most specific: configuration, the on/off choice, notification
     * permission (API 33+), app notifications (API 24+), then runtime state. Calling enabled may
     * also persist the default choice.
     */
    static String status(Context context) {
        if (!configured(context)) return "连接未配置";
        if (!enabled(context)) return "未开启";
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return "通知未允许，请在系统设置中开启";
        if (Build.VERSION.SDK_INT >= 24) {
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifications != null && !notifications.areNotificationsEnabled()) return "通知未允许，请在系统设置中开启";
        }
        synchronized (RemoteWorkBackground.class) {
            if (running) return "后台提醒运行中";
            if (!failure.isEmpty()) return failure;
            // A start request older than 10 seconds with no report back counts as not running.
            return requesting && SystemClock.elapsedRealtime() - requestedAt < 10_000L
                    ? "后台提醒正在启动" : "后台提醒尚未运行，打开语麦可恢复";
        }
    }
}
