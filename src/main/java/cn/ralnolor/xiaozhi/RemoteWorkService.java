/*
 * Runs a foreground service that keeps the remote-work runtime watching reports and handling
 * questions while no screen is open. onStartCommand either tears down, for the notification's
 * "stop" action, a disabled background setting or an unconfigured transport, or starts up.
 * Starting posts an ongoing notification, records the start, begins the report watch, then starts
 * screen monitoring and questions, each guarded so its failure alone does not end the service.
 * Screen broadcasts and changes to the lock-screen preference both lead to refreshScreenReception,
 * which takes or drops a partial wake lock. stopWatch undoes all of this and is shared by every
 * stop path and onDestroy.
 */
package cn.ralnolor.xiaozhi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

public final class RemoteWorkService extends Service {
  private RemoteWorkRuntime runtime;
  private RemoteWorkWatch watch;
  /**
   * True from registering the screen receiver and preference listener until stopWatch, so neither
   * is registered twice and unregisterReceiver, which throws for an unregistered receiver, only
   * runs after a registration.
   */
  private boolean receiveMonitor;
  private PowerManager.WakeLock receiveWake;
  private final BroadcastReceiver screen =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          refreshScreenReception();
        }
      };
  private final SharedPreferences.OnSharedPreferenceChangeListener receivePreference =
      (preferences, key) -> {
        // Only the lock-screen reception key re-evaluates the wake lock; other preference changes
        // are ignored.
        if ("lock_screen_live_receive".equals(key)) {
          refreshScreenReception();
        }
      };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This action comes from the notification's "stop" button built below; remember(this, false)
    // runs before teardown.
    if (intent != null && "stop".equals(intent.getAction())) {
      RemoteWorkBackground.remember(this, false);
      stopWatch();
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    if (!RemoteWorkBackground.enabled(this)) {
      stopWatch();
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    // A repeated start command while already set up returns early, so the notification, watch and
    // receivers are not created a second time.
    if (runtime != null && RemoteWorkBackground.running) return START_STICKY;
    try {
      runtime = RemoteWorkRuntime.get(this);
      // Without a configured transport the service stops before ever going to the foreground.
      if (!runtime.coordinator.transport.configured()) {
        stopSelf();
        return START_NOT_STICKY;
      }
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      // Notification channels exist only from API 26, and the builder below uses the channel-id
      // constructor on the same condition.
      if (Build.VERSION.SDK_INT >= 26) {
        manager.createNotificationChannel(
            new NotificationChannel(
                "remote_work_background", "远程任务连接", NotificationManager.IMPORTANCE_LOW));
      }
      Notification.Builder builder =
          Build.VERSION.SDK_INT >= 26
              ? new Notification.Builder(this, "remote_work_background")
              : new Notification.Builder(this);
      // Request codes 85 and 87 keep the two PendingIntents distinct, and FLAG_IMMUTABLE is
      // required for PendingIntents from API 31.
      PendingIntent open =
          PendingIntent.getActivity(
              this,
              85,
              new Intent(this, MainActivity.class),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      PendingIntent stop =
          PendingIntent.getService(
              this,
              87,
              new Intent(this, RemoteWorkService.class).setAction("stop"),
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      startForeground(
          85,
          builder
              .setSmallIcon(android.R.drawable.stat_notify_sync)
              .setContentTitle("语麦 · 后台任务提醒运行中")
              .setContentText("无需打开AI汇报页；连接情况可在语麦中查看")
              .setContentIntent(open)
              .setOngoing(true)
              .setOnlyAlertOnce(true)
              .addAction(android.R.drawable.ic_media_pause, "停止后台提醒", stop)
              .build());
      RemoteWorkBackground.started(this);
      watch = runtime.watchReports();
      // Screen monitoring and question startup are optional, and each failure is logged with only
      // the exception class name.
      try {
        startScreenReception();
      } catch (RuntimeException error) {
        Log.w("RalnoLorRemoteWork", "stage=lock_screen_monitor error_type=" + error.getClass().getSimpleName());
      }
      try {
        runtime.startQuestions(this);
      } catch (Exception error) {
        Log.w("RalnoLorRemoteWork", "stage=question_start error_type=" + error.getClass().getSimpleName());
      }
      return START_STICKY;
    } catch (Exception | LinkageError failure) {
      stopWatch();
      RemoteWorkBackground.failed("后台提醒启动未完成，重新打开语麦后可重试");
      Log.w("RalnoLorRemoteWork", "stage=background_service error_type=" + failure.getClass().getSimpleName());
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
  }

  @Override
  public void onDestroy() {
    RemoteLegacyNotice.cancel();
    stopWatch();
    // Cleared only after stopWatch, which needs runtime to stop the watch and the questions.
    runtime = null;
    RemoteWorkBackground.stopped(this);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is refused; the service is driven only by start intents.
    return null;
  }

  private void startScreenReception() {
    if (receiveMonitor) return;
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
    // From API 33 a runtime-registered receiver must declare its export state; system screen and
    // idle broadcasts still reach a non-exported receiver.
    if (Build.VERSION.SDK_INT >= 33) {
      registerReceiver(screen, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(screen, filter);
    }
    receiveMonitor = true;
    RemoteWorkBackground.preferences(this).registerOnSharedPreferenceChangeListener(receivePreference);
    // Applies the current screen state at once instead of waiting for the next broadcast.
    refreshScreenReception();
  }

  private void refreshScreenReception() {
    PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
    // The lock is wanted only when all four hold: monitoring is on, the screen is not interactive,
    // lock-screen reception is enabled and idle use is allowed. For example, turning the screen on
    // makes isInteractive true and releases it.
    if (!receiveMonitor
        || manager == null
        || manager.isInteractive()
        || !RemoteWorkBackground.lockReceive(this)
        || !RemoteWorkBackground.allowedWhileIdle(this)) {
      releaseScreenReception();
      return;
    }
    // Screen-off and idle-mode broadcasts can both arrive, so a lock that is already held is kept
    // rather than replaced.
    if (receiveWake != null && receiveWake.isHeld()) return;
    try {
      receiveWake = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RalnoLor:LockedReportReceiver");
      // Without reference counting, the single release in releaseScreenReception drops the lock
      // whatever the number of acquires.
      receiveWake.setReferenceCounted(false);
      receiveWake.acquire();
    } catch (RuntimeException error) {
      receiveWake = null;
      Log.w("RalnoLorRemoteWork", "stage=lock_screen_receive error_type=" + error.getClass().getSimpleName());
    }
  }

  private void releaseScreenReception() {
    // The field is cleared before releasing, so the next refresh builds a new lock.
    PowerManager.WakeLock lock = receiveWake;
    receiveWake = null;
    if (lock != null && lock.isHeld()) lock.release();
  }

  private void stopWatch() {
    if (receiveMonitor) {
      receiveMonitor = false;
      unregisterReceiver(screen);
      RemoteWorkBackground.preferences(this).unregisterOnSharedPreferenceChangeListener(receivePreference);
    }
    releaseScreenReception();
    // runtime is null if startup failed before RemoteWorkRuntime.get returned, or after onDestroy.
    if (runtime != null) {
      runtime.stopWatch(watch);
      runtime.stopQuestions();
    }
    watch = null;
  }
}
