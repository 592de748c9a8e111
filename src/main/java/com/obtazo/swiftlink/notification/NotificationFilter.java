package com.obtazo.swiftlink.notification;

import android.content.Context;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import com.obtazo.swiftlink.settings.SettingManager;

/**
 * Tells which posted notifications may be mirrored, and which are phone-call notifications, by
 * the package that posts them.
 */
public class NotificationFilter {

    /**
     * Dialer and in-call packages, such as "com.android.dialer", "com.android.incallui",
     * "com.google.android.dialer" and "com.android.server.telecom".
     */
    static boolean isPhoneCall(String packageName) {
        String name = packageName.toLowerCase();
        return name.equals("com.android.phone") || name.contains("dialer")
                || name.contains("incallui") || name.contains("telecom");
    }

    /**
     * Never this app's own; never an app filtered out; a phone call's only with phone-call
     * notification on, the default SMS app's only with SMS notification on; any other only when
     * not ongoing.
     */
    static boolean isMirrored(Context context, StatusBarNotification sbn) {
        String pkg = sbn.getPackageName();
        SettingManager settings = SettingManager.getInstance();
        if (pkg.equals(context.getPackageName()) || !settings.isEnableAppNotification(pkg)) {
            return false;
        }
        if (isPhoneCall(pkg)) {
            return settings.isEnablePhoneCallNotification();
        }
        if (pkg.equals(Telephony.Sms.getDefaultSmsPackage(context))) {
            return settings.isEnableSMSNotification();
        }
        return !sbn.isOngoing();
    }
}
