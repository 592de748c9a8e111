package com.obtazo.swiftlink.notification;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * The system's notification listener (core process). It hands itself to NotificationManager while
 * connected and passes each posted notification on when mirroring may run (checkCondition) and
 * NotificationFilter lets it through.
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

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        NotificationManager manager = NotificationManager.getInstance();
        if (manager.checkCondition() && NotificationFilter.isMirrored(this, sbn)) {
            manager.sendNotification(sbn);
        }
    }
}
