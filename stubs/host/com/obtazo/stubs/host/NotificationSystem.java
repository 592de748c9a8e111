/*
 * Stand-in for Android's notification service, the part that Robolectric does not play: once the
 * user allows notification access (the secure setting enabled_notification_listeners), it binds the
 * app's NotificationListenerService in the core process (the core copy of the class, from Host) and
 * tells it of each notification another app posts; the listener sees them as active until it
 * cancels them. Used by the tests.
 */
package com.obtazo.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NotificationSystem {
    public static final String LISTENER = Host.PACKAGE + ".notification.NotificationMonitorService";
    private final NotificationListenerService mListener;

    /** Allows the app notification access and binds its listener, as the system would. */
    @SuppressWarnings("unchecked")
    public NotificationSystem(Host host) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(Host.PACKAGE, LISTENER).flattenToString());
        Class<? extends NotificationListenerService> listener = (Class<? extends NotificationListenerService>) host.coreClass(LISTENER);
        mListener = Robolectric.buildService(listener).create().get();
        mListener.onListenerConnected();
    }

    /** Posts the app's notification: it becomes active and the listener is told. */
    public StatusBarNotification post(String packageName, int id, Notification notification) {
        String key = shadowOf(mListener).addActiveNotification(packageName, id, notification);
        for (StatusBarNotification sbn : active()) {
            if (sbn.getKey().equals(key)) {
                mListener.onNotificationPosted(sbn);
                return sbn;
            }
        }
        throw new IllegalStateException(key);
    }

    /** The notifications still shown. */
    public StatusBarNotification[] active() {
        return mListener.getActiveNotifications();
    }
}
