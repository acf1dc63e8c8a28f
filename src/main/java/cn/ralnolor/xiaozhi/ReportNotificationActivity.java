/*
 * Starts playback for a notification tap and then closes at once. On first creation, a PLAY_NOTICE
 * intent with a valid "event" key starts ReportPlaybackService with the same request, as a
 * foreground service on API 26 and later. Whatever happens, the activity finishes, and a start
 * failure logs only the exception type and shows a retry toast.
 */
package cn.ralnolor.xiaozhi;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public final class ReportNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Intent intent = getIntent();
            // The savedInstanceState check keeps a recreated activity from sending the request a
            // second time.
            if (savedInstanceState == null && intent != null
                    && ReportPlaybackService.PLAY_NOTICE.equals(intent.getAction())) {
                String key = intent.getStringExtra("event");
                if (ReportPlaybackService.validNoticeKey(key)) {
                    Intent service = ReportPlaybackService.noticeRequest(this, key);
                    if (Build.VERSION.SDK_INT >= 26) startForegroundService(service);
                    else startService(service);
                }
            }
        } catch (RuntimeException e) {
            Log.w("RalnoLorReport", "stage=lock_screen_playback_launch"
                    + " error_type=" + e.getClass().getSimpleName());
            Toast.makeText(this, "暂未启动播放，可点通知里的「听汇报」重试", Toast.LENGTH_LONG).show();
        } finally {
            finish();
        }
    }
}
