/*
 * Routes remote-work notices: it sets up the high-importance question channel, keeps a private
 * preferences ledger of the last report or test post and the wake-on-report switch, briefly turns
 * the screen on for a report when every gate passes, and deduplicates notice identities so each is
 * claimed once. The ledger and the claim list live in separate preference files, and claim is
 * synchronized so callers in this process update one list at a time.
 */
package cn.ralnolor.xiaozhi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;

final class RemoteNoticeRoute {
  static String questionChannel(Context context, NotificationManager manager) {
    // Below API 26 no channel is created, but the same id is still returned.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel =
          new NotificationChannel(
              "remote_work_question_v1", "需要回答的问题", NotificationManager.IMPORTANCE_HIGH);
      channel.setDescription("问题待你回答；与新报告提醒分开");
      channel.setSound(
          RemoteNoticeSound.uri(context, true), RemoteNoticeSound.attributes());
      manager.createNotificationChannel(channel);
    }
    return "remote_work_question_v1";
  }

  private static final String LEDGER = "remote_work_alert_sound";
  private static final String CLAIMS = "remote_notice_audio_v1";
  private static final String CLAIM_EVENTS = "events";
  private static final String WAKE_ON_REPORT = "wake_on_report";
  private static final int CLAIM_LIMIT = 256;

  /**
   * Offered only below API 33 (TIRAMISU); from there on wakeForReport returns at once.
   */
  static boolean wakePreferenceAvailable() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;
  }

  static void recordPost(Context context, boolean test) {
    PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    String prefix = test ? "test_" : "report_";
    context
        .getSharedPreferences(LEDGER, Context.MODE_PRIVATE)
        .edit()
        .putLong(prefix + "last_posted_at", System.currentTimeMillis())
        .putBoolean(
            prefix + "last_posted_screen_off", power != null && !power.isInteractive())
        .apply();
  }

  static String lastPost(Context context, boolean test) {
    String prefix = test ? "test_" : "report_";
    SharedPreferences preferences =
        context.getSharedPreferences(LEDGER, Context.MODE_PRIVATE);
    long time = preferences.getLong(prefix + "last_posted_at", 0);
    // 0 is the default for a missing entry, so it means nothing has been posted yet for this
    // prefix.
    if (time == 0) {
      return "暂无";
    }
    String stamp =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(new Date(time));
    return stamp
        + " · "
        + (preferences.getBoolean(prefix + "last_posted_screen_off", false)
            ? "息屏"
            : "亮屏");
  }

  static boolean wakeEnabled(Context context) {
    // Defaults to enabled when the switch has never been written.
    return context.getSharedPreferences(LEDGER, Context.MODE_PRIVATE).getBoolean(WAKE_ON_REPORT, true);
  }

  static boolean setWakeEnabled(Context context, boolean enabled) {
    return context
        .getSharedPreferences(LEDGER, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(WAKE_ON_REPORT, enabled)
        .commit();
  }

  static void wakeForReport(
      Context context, NotificationManager notifications, String channelId) {
    // Every gate below is a silent return: the screen wakes only when the feature is available and
    // on, Do Not Disturb allows everything, the channel is high importance and not hidden on the
    // lock screen, and the screen is currently off.
    if (!wakePreferenceAvailable() || !wakeEnabled(context)) {
      return;
    }
    try {
      if (notifications.getCurrentInterruptionFilter()
          != NotificationManager.INTERRUPTION_FILTER_ALL) {
        return;
      }
      if (Build.VERSION.SDK_INT >= 26) {
        NotificationChannel channel = notifications.getNotificationChannel(channelId);
        if (channel == null
            || channel.getImportance() < NotificationManager.IMPORTANCE_HIGH
            || channel.getLockscreenVisibility() == Notification.VISIBILITY_SECRET) {
          return;
        }
      }
      PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (power == null || power.isInteractive()) {
        return;
      }
      @SuppressWarnings("deprecation")
      PowerManager.WakeLock lock =
          power.newWakeLock(
              PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                  | PowerManager.ACQUIRE_CAUSES_WAKEUP,
              "RalnoLor:ReportNotice");
      // Not reference counted and given a 2500 ms timeout, so the lock releases itself without an
      // explicit release call.
      lock.setReferenceCounted(false);
      lock.acquire(2500);
    } catch (RuntimeException ignored) {
    }
  }

  static synchronized boolean claim(Context context, String identity) {
    // Newline is the separator in the stored list, so identities containing it are rejected, along
    // with null and those over 200 chars.
    if (identity == null || identity.length() > 200 || identity.contains("\n")) {
      throw new IllegalArgumentException("提醒身份无效");
    }
    SharedPreferences preferences =
        context.getSharedPreferences(CLAIMS, Context.MODE_PRIVATE);
    LinkedHashSet<String> events =
        new LinkedHashSet<>(
            Arrays.asList(preferences.getString(CLAIM_EVENTS, "").split("\n")));
    // Splitting an empty stored string yields one empty element; removing it keeps a fresh list
    // empty.
    events.remove("");
    if (!events.add(identity)) {
      return false;
    }
    // The set keeps insertion order, so once more than 256 are held the oldest claims go first; an
    // evicted identity can then be claimed again.
    while (events.size() > CLAIM_LIMIT) {
      events.remove(events.iterator().next());
    }
    return preferences
        .edit()
        .putString(CLAIM_EVENTS, String.join("\n", events))
        .commit();
  }
}
