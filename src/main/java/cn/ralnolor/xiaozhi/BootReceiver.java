/*
 * Reacts to device boot and to this app being replaced by restoring background work and, when
 * background voice mode is on, bringing voice wake-up back. Below Android R it starts VoiceService
 * directly. On R and later, or when that start throws, it posts notification 45, which opens
 * MainActivity so the user can resume it.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;
        // Runs before the other checks, so remote work is restored even when voice is not.
        RemoteWorkBackground.ensure(context);
        // Stops if any of the three remote services holds the microphone or if background voice is
        // off.
        if (RemoteService.microphoneBusy || BleRemoteService.microphoneBusy || WifiRemoteService.microphoneBusy
                || !VoiceMode.background(context)) return;
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                || context.getSharedPreferences("xiaozhi", Context.MODE_PRIVATE).getString("client", "").isEmpty()) {
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                Intent service = new Intent(context, VoiceService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(service);
                else context.startService(service);
                return;
            } catch (Exception ignored) {
                // 无法直接启动服务时改发通知，由用户点开页面恢复。
            }
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the channel must exist before notify is called.
            manager.createNotificationChannel(new NotificationChannel("voice", "语麦后台语音", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(context, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, 45, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(45, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "voice") : new Notification.Builder(context))
                .setSmallIcon(context.getResources().getIdentifier("notification_logo", "drawable", context.getPackageName()))
                .setContentTitle("语麦").setContentText("点此恢复后台唤醒")
                .setContentIntent(pending).setAutoCancel(true).build());
    }
}
