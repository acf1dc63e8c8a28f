/*
 * Builds a read-only, multi-line report of why a completion notice may be silent: API level, app
 * notification permission, ringer mode, notification volume, Do Not Disturb filter and the system
 * notification ringtone, then either the built-in and legacy chime state below Android 8.0 or the
 * completion channel's importance and sound from 8.0 on. Each read sits in its own try block, so
 * one failing call writes the unreadable label and the report carries on.
 */
package cn.ralnolor.xiaozhi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

final class RemoteNotificationCheck {
  static String describe(Context context) {
    StringBuilder text = new StringBuilder();
    text.append("Android API ").append(Build.VERSION.SDK_INT);
    NotificationManager notifications =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    text.append("\n应用通知：");
    int allowed = RemoteLegacyNotice.notificationsAllowed(context);
    // 1 is shown as allowed, 0 as blocked; any other value from notificationsAllowed is shown as
    // unreadable.
    text.append(allowed == 1 ? "允许" : allowed == 0 ? "已禁止" : "无法读取");

    text.append("\n铃声模式：");
    try {
      // A null AudioManager becomes -1, which matches no ringer mode and falls through to the
      // unreadable label.
      int mode = audio == null ? -1 : audio.getRingerMode();
      text.append(
          mode == AudioManager.RINGER_MODE_NORMAL
              ? "正常"
              : mode == AudioManager.RINGER_MODE_VIBRATE
                  ? "振动"
                  : mode == AudioManager.RINGER_MODE_SILENT ? "静音" : "无法读取");
    } catch (RuntimeException ignored) {
      text.append("无法读取");
    }

    text.append("\n通知音量：");
    try {
      if (audio == null) {
        text.append("无法读取");
      } else {
        // Shown as current over maximum, for example 5/7.
        text.append(audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
            .append('/')
            .append(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
      }
    } catch (RuntimeException ignored) {
      text.append("无法读取");
    }

    text.append("\n勿扰过滤：");
    try {
      int filter =
          notifications == null
              ? NotificationManager.INTERRUPTION_FILTER_UNKNOWN
              : notifications.getCurrentInterruptionFilter();
      text.append(
          filter == NotificationManager.INTERRUPTION_FILTER_ALL
              ? "全部允许"
              : filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                  ? "仅优先通知"
                  : filter == NotificationManager.INTERRUPTION_FILTER_NONE
                      ? "全部阻止"
                      : filter == NotificationManager.INTERRUPTION_FILTER_ALARMS
                          ? "仅闹钟"
                          : "无法读取");
    } catch (RuntimeException ignored) {
      text.append("无法读取");
    }

    text.append("\n系统通知铃声：");
    try {
      Uri defaultSound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
      // A null default URI means no system notification sound is set, shown as silent.
      text.append(defaultSound == null ? "无（系统设为静音）" : "已配置");
    } catch (RuntimeException ignored) {
      text.append("无法读取");
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      text.append("\n完成提醒铃声：软件内置短铃声 · ")
          .append(RemoteNoticeSound.resource(context) == 0 ? "资源缺失" : "资源已找到");
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      text.append("\n兼容提示音：")
          .append(RemoteLegacyNotice.enabled(context) ? "已开启" : "关闭（系统通知声音）")
          .append("\n")
          .append(RemoteLegacyNotice.lastStatus());
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      text.append("\n完成通知通道：");
      try {
        NotificationChannel channel =
            notifications == null ? null : notifications.getNotificationChannel("remote_work_complete");
        if (channel == null) {
          text.append("尚未建立，先测试一次通知");
        } else {
          text.append("重要性 ")
              .append(channel.getImportance())
              .append(" · 铃声")
              .append(channel.getSound() == null ? "无" : "已配置");
        }
      } catch (RuntimeException ignored) {
        text.append("无法读取");
      }
    }
    text.append("\n\n仅在本机读取，不修改音量或勿扰设置。状态正常也不代表已经发声；可点下方按钮测试相同通知通道。");
    return text.toString();
  }
}
