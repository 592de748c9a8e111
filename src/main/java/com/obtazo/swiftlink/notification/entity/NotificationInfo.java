/*
 * Turns a StatusBarNotification into a flat snapshot of its texts, post time, app name, compressed
 * icons and reply capability, and converts that snapshot into a NotificationEntity message. Fields
 * are private and filled only by fromStatusBarNotification, so an instance does not change after
 * it is created. Each icon is named by the SHA-1 of its compressed bytes, and the entity carries
 * only those names, while the bytes themselves are exposed through getters for separate upload.
 * Reply capability comes from the first wearable-extension action that has remote inputs, and the
 * type comes from a fixed table of package names.
 */
package com.obtazo.swiftlink.notification.entity;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.util.AppUtil;
import com.obtazo.swiftlink.util.CommonUtil;
import com.obtazo.swiftlink.util.MediaUtil;

import java.util.ArrayList;

public class NotificationInfo {
    /**
     * Key of the wearable-extensions bundle inside the notification extras, with its action list
     * stored under EXTRA_ACTIONS.
     */
    private static final String EXTRA_WEARABLE = "android.wearable.EXTENSIONS";
    private static final String EXTRA_ACTIONS = "actions";

    private String mKey;
    private String mTitle;
    private String mText;
    private String mSubText;
    private String mPackage;
    private byte[] mAppIcon;
    private String mAppIconName;

    private byte[] mNotificationIcon;
    private String mNotificationIconName;

    private NotificationProto.NotificationType mType;
    private long mDate;
    /**
     * True exactly when a NotificationWear was found, so the peer is told it can reply only when
     * replyNotification has an action to fire.
     */
    private boolean mCanReply;
    private String mAppName;
    private NotificationWear mNotificationWear;

    public NotificationProto.NotificationType getType() {
        return mType;
    }

    public String getKey() {
        return mKey;
    }

    public String getPackage() {
        return mPackage;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public String getSubText() {
        return mSubText;
    }

    public long getDate() {
        return mDate;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppIconName() {
        return mAppIconName;
    }

    public String getNotificationIconName() {
        return mNotificationIconName;
    }

    public boolean isCanReply() {
        return mCanReply;
    }

    public NotificationWear getNotificationWear() {
        return mNotificationWear;
    }

    public byte[] getAppIcon() {
        return mAppIcon;
    }

    public byte[] getNotificationIcon() {
        return mNotificationIcon;
    }

    /**
     * Protobuf builder setters reject null strings, so each nullable field is set only when
     * present and otherwise keeps the message default; type, date and canReply are always set.
     */
    public NotificationProto.NotificationEntity toEntity() {
        NotificationProto.NotificationEntity.Builder builder = NotificationProto.NotificationEntity.newBuilder();
        builder.setType(mType);
        if (mKey != null) {
            builder.setKey(mKey);
        }
        if (mPackage != null) {
            builder.setPackage(mPackage);
        }
        if (mTitle != null) {
            builder.setTitle(mTitle);
        }
        if (mText != null) {
            builder.setText(mText);
        }
        if (mSubText != null) {
            builder.setSubtext(mSubText);
        }
        builder.setDate(mDate);
        if (mAppIconName != null) {
            builder.setAppIcon(mAppIconName);
        }
        if (mNotificationIconName != null) {
            builder.setNotificationIcon(mNotificationIconName);
        }
        builder.setCanReply(mCanReply);
        if (mAppName != null) {
            builder.setAppName(mAppName);
        }
        return builder.build();
    }

    public static NotificationInfo fromStatusBarNotification(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        NotificationInfo notificationInfo = new NotificationInfo();
        notificationInfo.mKey = sbn.getKey();
        notificationInfo.mPackage = sbn.getPackageName();
        notificationInfo.mTitle = getStringValue(extras.get(Notification.EXTRA_TITLE));
        notificationInfo.mText = getStringValue(extras.get(Notification.EXTRA_TEXT));
        // Inbox-style notifications may leave EXTRA_TEXT empty and put their content in
        // EXTRA_TEXT_LINES, which getStringValue joins with newlines.
        if (TextUtils.isEmpty(notificationInfo.mText)) {
            notificationInfo.mText = getStringValue(extras.get(Notification.EXTRA_TEXT_LINES));
        }
        notificationInfo.mSubText = getStringValue(extras.get(Notification.EXTRA_SUB_TEXT));
        notificationInfo.mDate = sbn.getPostTime();
        notificationInfo.mAppName = AppUtil.getAppName(APShareApplication.getInstance(), notificationInfo.mPackage);

        Drawable appIconDrawable = AppUtil.getAppIcon(APShareApplication.getInstance(), notificationInfo.mPackage);
        Bitmap bitmap = CommonUtil.getBitmapFromDrawable(appIconDrawable);
        // Without a bitmap, both the icon bytes and the name stay null, and toEntity then omits
        // the appIcon field.
        if (bitmap != null) {
            notificationInfo.mAppIcon = MediaUtil.compressBitmap(bitmap);
            notificationInfo.mAppIconName = CommonUtil.calculateSHA1(notificationInfo.mAppIcon);
        }

        // An Icon since API 23, a Bitmap before.
        Object largeIcon = extras.getParcelable(Notification.EXTRA_LARGE_ICON);
        // An Icon is loaded into a Drawable and then converted; a Bitmap is used as is, and any
        // other value or a missing extra leaves no notification icon.
        bitmap = largeIcon instanceof Icon ? CommonUtil.getBitmapFromDrawable(((Icon) largeIcon).loadDrawable(APShareApplication.getInstance()))
                : largeIcon instanceof Bitmap ? (Bitmap) largeIcon : null;
        if (bitmap != null) {
            notificationInfo.mNotificationIcon = MediaUtil.compressBitmap(bitmap);
            notificationInfo.mNotificationIconName = CommonUtil.calculateSHA1(notificationInfo.mNotificationIcon);
        }

        notificationInfo.mNotificationWear = getNotificationWear(sbn);
        notificationInfo.mType = getType(notificationInfo.mPackage);
        // Reply capability rests only on finding a wearable action with remote inputs.
        notificationInfo.mCanReply = notificationInfo.mNotificationWear != null;
        return notificationInfo;
    }

    /**
     * Separators are added only once the buffer is non-empty, so for ["", "A", "", "B"] the first
     * entry adds nothing, "A" gives "A", then "\n" and "" give "A\n", then "\n" and "B" give
     * "A\n\nB"; types other than CharSequence or CharSequence[] return null.
     */
    public static String getStringValue(Object object) {
        if (object instanceof CharSequence) {
            return object.toString();
        } else if (object instanceof CharSequence[]) {
            StringBuffer stringBuffer = new StringBuffer();
            for (CharSequence charSequence : (CharSequence[]) object) {
                if (!TextUtils.isEmpty(stringBuffer.toString())) {
                    stringBuffer.append("\n");
                }
                stringBuffer.append(charSequence);
            }
            return stringBuffer.toString();
        }
        return null;
    }

    private static NotificationWear getNotificationWear(StatusBarNotification sbn) {
        Bundle extraBundle = sbn.getNotification().extras;
        Bundle wearBundle = extraBundle.getBundle(EXTRA_WEARABLE);
        if (wearBundle != null) {
            // Only an ArrayList under the actions key is searched, and the first action with
            // non-null remote inputs wins, returning its inputs, its PendingIntent and the whole
            // wearable bundle.
            Object actionList = wearBundle.get(EXTRA_ACTIONS);
            if (actionList instanceof ArrayList) {
                ArrayList<Notification.Action> actions = (ArrayList<Notification.Action>) actionList;
                for (android.app.Notification.Action act : actions) {
                    if (act.getRemoteInputs() != null) {
                        return new NotificationWear(act.getRemoteInputs(), act.actionIntent, wearBundle);
                    }
                }
            }
        }
        return null;
    }

    private static NotificationProto.NotificationType getType(String pkgName) {
        // Matching ignores case; any other package, including null, falls through to General.
        if ("jp.naver.line.android".equalsIgnoreCase(pkgName)) {
            return NotificationProto.NotificationType.Line;
        } else if ("com.facebook.orca".equalsIgnoreCase(pkgName)) {
            return NotificationProto.NotificationType.Facebook;
        } else if ("com.whatsapp".equalsIgnoreCase(pkgName)) {
            return NotificationProto.NotificationType.Whatsapp;
        } else if ("com.tencent.mm".equalsIgnoreCase(pkgName)) {
            return NotificationProto.NotificationType.WeChat;
        } else if ("com.skype.raider".equalsIgnoreCase(pkgName)) {
            return NotificationProto.NotificationType.Skype;
        } else if ("com.google.android.gm".equalsIgnoreCase(pkgName)) {
            return NotificationProto.NotificationType.Gmail;
        } else {
            return NotificationProto.NotificationType.General;
        }
    }
}
