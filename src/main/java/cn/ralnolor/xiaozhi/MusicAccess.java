/*
 * Empty notification listener; MusicApps passes its component to getActiveSessions.
 */
package cn.ralnolor.xiaozhi;

import android.service.notification.NotificationListenerService;

public final class MusicAccess extends NotificationListenerService {
}
