/*
 * Builds the chime URIs and resource ids, and previews a chime through MediaPlayer with
 * notification audio attributes. preview first stops earlier playback, refuses to play when ringer
 * mode, notification volume, Do Not Disturb or the resource rule it out, and otherwise starts a
 * player that ends on completion, error or a 4-second deadline. A generation counter ties each
 * callback to the preview that scheduled it, so stale completions and timers do nothing. Every
 * outcome of preview sets status and runs changed; stop sets status without calling changed.
 */
package cn.ralnolor.xiaozhi;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

final class RemoteNoticeSound {
  static Uri uri(Context context) {
    return uri(context, false);
  }

  /**
   * question picks the question chime, otherwise the work chime; resource() uses the same names so
   * the URI and the id match.
   */
  static Uri uri(Context context, boolean question) {
    return Uri.parse(
        "android.resource://"
            + context.getPackageName()
            + "/raw/"
            + (question ? "remote_question_chime" : "remote_work_chime"));
  }

  static AudioAttributes attributes() {
    return new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
  }

  static int resource(Context context) {
    return resource(context, false);
  }

  static int resource(Context context, boolean question) {
    return context
        .getResources()
        .getIdentifier(
            question ? "remote_question_chime" : "remote_work_chime",
            "raw",
            context.getPackageName());
  }

  private static final long PREVIEW_MS = 4000;
  private final Handler handler;
  private MediaPlayer player;
  private Runnable deadline;
  /**
   * Bumped on every start, finish, stop and failure; a callback acts only if its captured value
   * still matches.
   */
  private long generation;
  private String status = "尚未试听";

  RemoteNoticeSound(Handler handler) {
    this.handler = handler;
  }

  /**
   * The default handler uses the main looper, so deadline callbacks run on the main thread.
   */
  RemoteNoticeSound() {
    this(new Handler(Looper.getMainLooper()));
  }

  String status() {
    return status;
  }

  void preview(Context context, Runnable changed) {
    preview(context, false, changed);
  }

  void preview(Context context, boolean question, Runnable changed) {
    stop();
    try {
      AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      NotificationManager notifications =
          (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (audio == null || notifications == null) {
        status = "无法读取声音设置，未播放";
        changed.run();
        return;
      }
      if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
        status = "手机处于静音或振动，未播放";
        changed.run();
        return;
      }
      if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) <= 0) {
        status = "通知音量为零，未播放";
        changed.run();
        return;
      }
      if (notifications.getCurrentInterruptionFilter()
          != NotificationManager.INTERRUPTION_FILTER_ALL) {
        status = "勿扰未全部允许，未播放";
        changed.run();
        return;
      }
      int sound = resource(context, question);
      if (sound == 0) {
        status = "提示音资源缺失，未播放";
        changed.run();
        return;
      }
      // Example: from generation 0 this preview captures 1; a later stop() moves it to 2, so this
      // player's completion callback finds 1 != 2 and does nothing.
      long expected = ++generation;
      MediaPlayer candidate =
          MediaPlayer.create(
              context.getApplicationContext(),
              sound,
              attributes(),
              AudioManager.AUDIO_SESSION_ID_GENERATE);
      if (candidate == null) {
        status = "提示音资源无法解码，未播放";
        changed.run();
        return;
      }
      // Set before the deadline is posted so finish, including the immediate call when postDelayed
      // fails, recognises this candidate and releases it.
      player = candidate;
      candidate.setLooping(false);
      candidate.setOnCompletionListener(
          played -> finish(candidate, expected, "试听播放结束；请以实际听到为准", changed));
      candidate.setOnErrorListener(
          (played, what, extra) -> {
            finish(
                candidate,
                expected,
                "试听播放失败（" + what + "/" + extra + "）",
                changed);
            // Returning true marks the error handled, so MediaPlayer does not also invoke the
            // completion listener.
            return true;
          });
      deadline = () -> finish(candidate, expected, "试听已到时停止", changed);
      if (!handler.postDelayed(deadline, PREVIEW_MS)) {
        finish(candidate, expected, "试听计时器不可用，未播放", changed);
        return;
      }
      status = "正在试听内置提示音（通知音量）";
      candidate.start();
      changed.run();
    } catch (RuntimeException | LinkageError e) {
      release();
      ++generation;
      status = "试听未完成（" + e.getClass().getSimpleName() + "）";
      changed.run();
    }
  }

  private void finish(
      MediaPlayer candidate, long expected, String message, Runnable changed) {
    // A newer preview may have replaced player, or a stop may have bumped generation; either makes
    // this callback stale.
    if (player != candidate || generation != expected) {
      return;
    }
    release();
    ++generation;
    status = message;
    changed.run();
  }

  private void release() {
    // The pending deadline is removed first so it cannot fire after the player is released.
    if (deadline != null) {
      handler.removeCallbacks(deadline);
      deadline = null;
    }
    // player is cleared before releasing, so state stays consistent even when release throws,
    // which is ignored.
    MediaPlayer current = player;
    player = null;
    if (current != null) {
      try {
        current.release();
      } catch (RuntimeException ignored) {
      }
    }
  }

  void stop() {
    boolean playing = player != null;
    release();
    ++generation;
    // Status changes only if something was playing, so stopping before any preview keeps the
    // previous message.
    if (playing) {
      status = "试听已停止";
    }
  }
}
