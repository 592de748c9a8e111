package com.obtazo.swiftlink.notification;

/**
 * Tells which notifications are phone-call notifications, by the package that posts them.
 */
public class NotificationFilter {

    /**
     * Dialer and in-call packages, such as "com.android.dialer", "com.android.incallui",
     * "com.google.android.dialer" and "com.android.server.telecom".
     */
    public static boolean isPhoneCall(String packageName) {
        if (packageName == null) {
            return false;
        }
        String name = packageName.toLowerCase();
        return name.equals("com.android.phone") || name.contains("dialer")
                || name.contains("incallui") || name.contains("telecom");
    }
}
