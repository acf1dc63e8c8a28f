/*
 * Decides whether a volume key event should start or stop report playback while the screen is on
 * and the keyguard is locked. Two volume-up presses within 480 ms start the latest report through
 * RemoteWorkRuntime, and a volume-down press stops a preparing notice or the runtime's lock-screen
 * report. After a press is consumed, the rest of that key's events are consumed too. A
 * shared-preference flag that the settings dialog toggles holds whether the feature is on.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.Toast;

final class ReportLockKeys {
    /**
     * Longest gap allowed between the two volume-up down events, in KeyEvent event-time
     * milliseconds.
     */
    private static final long DOUBLE_TAP_MS = 480L;

    private final Context context;
    /**
     * Event time of the last unpaired volume-up press; Long.MIN_VALUE means no press is waiting,
     * so the next press can only open a pair.
     */
    private long lastUp = Long.MIN_VALUE;
    /**
     * Key whose remaining events are consumed after a handled press; 0, which is KEYCODE_UNKNOWN,
     * stands for none.
     */
    private int ownedKey;

    ReportLockKeys(Context context) {
        this.context = context;
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences("report_playback", Context.MODE_PRIVATE)
                .getBoolean("lock_volume_keys", false);
    }

    static void settings(Activity activity) {
        boolean enabled = enabled(activity);
        new AlertDialog.Builder(activity)
                .setTitle("锁屏音量键")
                .setMessage("点亮锁屏后，快速按两次音量＋播放最新待听汇报；播放或准备期间短按音量－可停止。其他音量键操作保留。需要开启语麦无障碍服务，能否收到按键由手机系统决定。")
                .setPositiveButton(enabled ? "关闭" : "开启", (dialog, which) -> {
                    activity.getSharedPreferences("report_playback", Context.MODE_PRIVATE)
                            .edit().putBoolean("lock_volume_keys", !enabled).apply();
                    ScreenControl.refreshReportKeys();
                    // !enabled is the value just written, so settings open only when the feature
                    // was switched on and ScreenControl reports it unavailable.
                    if (!enabled && !ScreenControl.available()) {
                        try {
                            activity.startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        } catch (RuntimeException ignored) {
                            Toast.makeText(activity, "请在系统设置开启语麦无障碍服务", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    boolean handle(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Repeats and the up event of a consumed press also return true, and the up event releases
        // ownership.
        if (ownedKey == keyCode) {
            if (event.getAction() == KeyEvent.ACTION_UP) ownedKey = 0;
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // In any other state the pending press is dropped, so a press made before unlocking cannot
        // pair with one made after.
        if (power == null || !power.isInteractive() || keyguard == null || !keyguard.isKeyguardLocked()
                || audio == null || audio.getMode() != AudioManager.MODE_NORMAL) {
            lastUp = Long.MIN_VALUE;
            return false;
        }
        // Only the first down event of a press counts; up events and auto-repeats pass through.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) return false;
        RemoteWorkRuntime runtime = RemoteWorkRuntime.peek();
        if (runtime == null) return false;
        boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            lastUp = Long.MIN_VALUE;
            // A preparing notice is stopped first, and the runtime is asked only when there is
            // none.
            consumed = ReportPlaybackService.stopPendingNotice() || runtime.stopReportFromLockScreen();
        } else {
            long now = event.getEventTime();
            // Example: presses at 1000 and 1400 give a gap of 400, which is within 480, so this is
            // a double tap; at 1000 and 1500 the gap is 500 and the second press opens a new pair.
            boolean doubleTap = lastUp != Long.MIN_VALUE && now > lastUp
                    && now - lastUp <= DOUBLE_TAP_MS;
            // After a double tap the pair is cleared, so a third quick press starts a new pair and
            // does not trigger again.
            lastUp = doubleTap ? Long.MIN_VALUE : now;
            if (doubleTap) consumed = runtime.startLatestFromLockScreen();
        }
        if (consumed) ownedKey = keyCode;
        return consumed;
    }
}
