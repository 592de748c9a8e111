package com.obtazo.swiftlink.notification;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * The system's notification listener (core process). It hands itself to NotificationManager while
 * connected and forwards each posted notification that may be mirrored.
 */
public class NotificationMonitorService extends NotificationListenerService {

    @Override
    public void onListenerConnected() {
        NotificationManager.getInstance().setNotificationListenerService(this);
    }

    @Override
    public void onListenerDisconnected() {
        NotificationManager.getInstance().setNotificationListenerService(null);
    }

    /**
     * Own and ongoing notifications are never mirrored.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        NotificationManager manager = NotificationManager.getInstance();
        if (sbn != null && !sbn.isOngoing() && !getPackageName().equals(sbn.getPackageName())
                && manager.checkCondition()) {
            manager.sendNotification(sbn);
        }
    }
}
