/*
 * Posts one notification per remote question, keyed by the tag "remote-question-<id>" and a fixed
 * id, so reposting a question replaces its notice and `cancel` removes exactly that one. `post`
 * returns false without posting when background work is off, the system blocks notifications, or
 * the runtime permission is missing. Whether a notice plays sound depends on
 * `RemoteNoticeRoute.claim`; with app audio enabled, `RemoteLegacyNotice` is told after an audible
 * post.
 */
package cn.ralnolor.xiaozhi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/** Posts tappable alerts for remote questions while background work is enabled. */
final class RemoteQuestionNotice {
    /**
     * Every question notice shares this id; the tag is what tells them apart.
     */
    private static final int NOTIFICATION_ID = 88;

    /** Removes the tag-scoped notice for one question. */
    static void cancel(Context context, String questionId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel("remote-question-" + questionId, NOTIFICATION_ID);
        }
    }

    static boolean post(Context context, RemoteQuestionProtocol.Question question) throws Exception {
        if (!RemoteWorkBackground.enabled(context)) return false;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // `areNotificationsEnabled` exists only from API 24, so older devices skip this check.
        if (manager == null || (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled())) {
            return false;
        }
        // On API 33 and later, posting needs the `POST_NOTIFICATIONS` runtime permission; without
        // it, false is returned rather than attempting the post.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        String channelId = RemoteNoticeRoute.questionChannel(context, manager);
        String tag = "remote-question-" + question.id;
        // The per-question data URI makes intents for different questions distinct. CLEAR_TOP with
        // SINGLE_TOP delivers the intent to an existing activity instead of stacking a new one.
        Intent open = new Intent(context, RemoteWorkActivity.class)
                .putExtra("question_id", question.id)
                .setData(Uri.parse("ralnolor-question:" + question.id))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the tag. FLAG_UPDATE_CURRENT refreshes the extras if a
        // matching PendingIntent already exists.
        PendingIntent intent = PendingIntent.getActivity(context, tag.hashCode(), open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Only a notice that wins the route claim alerts; the others are posted silently.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        boolean audible = RemoteNoticeRoute.claim(context, tag);
        // In app-audio mode, a pre-O audible notice uses the legacy marker sound instead of the
        // `RemoteNoticeSound` URI.
        boolean appAudio = RemoteLegacyNotice.enabled(context);
        // A silent notice gets a null sound. An audible one gets the marker in app-audio mode, or
        // the `RemoteNoticeSound` URI otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android O sound is set per notification; later versions take it from the channel.
            builder.setPriority(Notification.PRIORITY_HIGH).setDefaults(0)
                    .setSound(!audible ? null : appAudio ? RemoteLegacyNotice.marker(context)
                            : RemoteNoticeSound.uri(context, true),
                            RemoteNoticeSound.attributes());
        }
        // Silent updates go into a group whose children do not alert.
        if (!audible && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setGroup("remote_work_silent_updates")
                    .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }
        // The text changes when the phone cannot answer. OnlyAlertOnce keeps a repost with the
        // same tag from alerting again. PRIVATE visibility hides the content on a secure lock
        // screen.
        Notification notification = builder.setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("语麦 · 需要回答")
                .setContentText(question.canAnswer
                        ? "电脑有问题需要你的回答，点击查看完整问题和选项"
                        : "电脑有问题需要你的回答，请在电脑回答；点击查看完整问题")
                .setContentIntent(intent).setAutoCancel(true).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build();
        manager.notify(tag, NOTIFICATION_ID, notification);
        // Runs only after `notify`, and only for an audible notice in app-audio mode.
        if (appAudio && audible) RemoteLegacyNotice.afterPosted(context, tag, true);
        return true;
    }
}
