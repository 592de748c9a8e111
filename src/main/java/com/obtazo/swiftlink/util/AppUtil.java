package com.obtazo.swiftlink.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.message.entity.MessageProto;

import org.apache.log4j.Logger;

/**
 * Helpers about this app and other installed apps: versions, names, icons, the clipboard and
 * the status bar.
 */
public class AppUtil {
    private static final Logger Log4j = Logger.getLogger(AppUtil.class);
    private static final int NOTIFICATION_ID_NO_PERMISSION = 3;
    private static String sLastClipboardText;

    /**
     * The clipboard's text as an entity, or null when it holds no text. When automatic, text equal
     * to the last text read is null too, so a clip that is set again is not sent twice.
     */
    public static synchronized MessageProto.ClipboardEntity getClipboardContent(ClipboardManager clipboardManager, boolean automatic) {
        ClipData clip = clipboardManager.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).getText();
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String content = text.toString();
        if (automatic && content.equals(sLastClipboardText)) {
            return null;
        }
        sLastClipboardText = content;
        return MessageProto.ClipboardEntity.newBuilder().setContent(content).build();
    }

    /**
     * Closes the notification shade (needs EXPAND_STATUS_BAR); does nothing where the hidden call
     * is missing.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object service = context.getSystemService("statusbar");
            service.getClass().getMethod("collapsePanels").invoke(service);
        } catch (Exception e) {
            Log4j.warn("collapseStatusBar failed: " + e);
        }
    }

    /**
     * Compares dotted versions number by number (missing numbers count as 0). Positive when
     * newVersion is newer than oldVersion, 0 when equal, negative when older.
     */
    public static int compareVersion(String oldVersion, String newVersion) {
        String[] oldParts = oldVersion == null ? new String[0] : oldVersion.split("\\.");
        String[] newParts = newVersion == null ? new String[0] : newVersion.split("\\.");
        for (int i = 0; i < Math.max(oldParts.length, newParts.length); i++) {
            int diff = Integer.compare(parseNumber(newParts, i), parseNumber(oldParts, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int parseNumber(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String digits = parts[index].replaceAll("\\D.*$", "");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Posts a notification saying that the permission is missing; tapping it opens this app's
     * system settings page.
     */
    public static void sendNoPermissionNotification(Context context, String permission) {
        String text;
        if (permission.contains("STORAGE")) {
            text = context.getString(R.string.error_no_storage_permission);
        } else {
            try {
                PackageManager pm = context.getPackageManager();
                text = pm.getPermissionInfo(permission, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                text = permission;
            }
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.icon_app_notification);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(NOTIFICATION_ID_NO_PERMISSION, builder.build());
    }

    /**
     * The app's label, or the package name when it is not installed.
     */
    public static String getAppName(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * The app's icon, or null when it is not installed.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
