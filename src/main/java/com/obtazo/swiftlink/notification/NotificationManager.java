/*
 * Mirrors the phone's notifications to a paired peer over a socket, and carries out replies and
 * dismissals that come back from it. A notification listener service hands itself over through
 * setNotificationListenerService and passes each posted StatusBarNotification to sendNotification.
 * That method converts the notification on a background worker, uploads its icons and queues a
 * request on the socket. When the converted notification can be replied to, its wearable data is
 * stored under package plus title, and replyNotification later looks it up by the same key to fill
 * the remote inputs and fire the action's PendingIntent. Static helpers check and request
 * notification-listener access and cycle the listener component so it is bound again.
 */
package com.obtazo.swiftlink.notification;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.coreprocess.AsyncWorkRunner;
import com.obtazo.swiftlink.httpclient.FileTransferUtil;
import com.obtazo.swiftlink.notification.entity.NotificationInfo;
import com.obtazo.swiftlink.notification.entity.NotificationProto;
import com.obtazo.swiftlink.notification.entity.NotificationWear;
import com.obtazo.swiftlink.notification.processor.NotificationRequestProcessor;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.util.DialogUtil;
import com.obtazo.swiftlink.util.NetStateUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class NotificationManager {

    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";


    /**
     * Volatile is needed for the double-checked locking in getInstance, so another thread never
     * sees a reference to a half-built instance.
     */
    private static volatile NotificationManager _instance;
    private Logger mLogger = Logger.getLogger(NotificationManager.class);
    /**
     * Keyed by package name directly followed by title, e.g. "com.whatsapp" + "Alice" gives
     * "com.whatsappAlice"; a later notification with the same package and title replaces the
     * earlier entry, and a null title becomes the text "null" in the key.
     */
    private HashMap<String, NotificationWear> mNotificationWearMap = new HashMap<>();
    /**
     * Stays null until the listener service registers itself; the dismiss methods do nothing while
     * it is null.
     */
    private NotificationListenerService mNotificationListenerService = null;

    public static NotificationManager getInstance() {
        if (_instance == null) {
            synchronized (NotificationManager.class) {
                if (_instance == null) {
                    _instance = new NotificationManager();
                }
            }
        }
        return _instance;
    }

    /**
     * NotificationInfo.getType compares against these same package names written as literals, so
     * editing a constant here does not change how notifications are typed.
     */
    public static final String PACKAGE_WECHAT = "com.tencent.mm";
    public static final String PACKAGE_LINE = "jp.naver.line.android";
    public static final String PACKAGE_FACEBOOK = "com.facebook.orca";
    public static final String PACKAGE_SKYPE = "com.skype.raider";
    public static final String PACKAGE_SINA_WEIBO = "com.sina.weibo";
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_GMAIL = "com.google.android.gm";

    private NotificationManager() {

    }

    void setNotificationListenerService(NotificationListenerService notificationListenerService) {
        this.mNotificationListenerService = notificationListenerService;
    }

    void sendNotification(StatusBarNotification statusBarNotification) {
        // Conversion compresses and hashes bitmaps, so the whole pipeline runs as a task on the
        // async runner instead of on the caller's thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                NotificationInfo notificationInfo = NotificationInfo.fromStatusBarNotification(statusBarNotification);
                NotificationWear notificationWear = notificationInfo.getNotificationWear();
                // All three parts are required because replyNotification uses the remote inputs,
                // the bundle and the action intent together.
                if (notificationWear != null &&
                        notificationWear.mRemoteInputs != null && notificationWear.mWearBundle != null && notificationWear.mActionIntent != null) {
                    mNotificationWearMap.put(notificationInfo.getPackage()+notificationInfo.getTitle(), notificationWear);
                }
                // The entity sent to the peer carries only the SHA-1 icon names, so the icon bytes
                // are uploaded here separately under those names.
                FileTransferUtil.uploadPermanentIconAsync(notificationInfo.getAppIcon(), notificationInfo.getAppIconName());
                FileTransferUtil.uploadPermanentIconAsync(notificationInfo.getNotificationIcon(), notificationInfo.getNotificationIconName());
                NotificationRequestProcessor processor = new NotificationRequestProcessor(notificationInfo);
                SocketManager.getInstance().sendRequest(processor);
            }
        };
        AsyncWorkRunner.getInstance().submitMajorWork(task);
    }

    public void replyNotification(NotificationProto.ReplyEntity replyEntity) {
        // A null or empty message is dropped with a warning and nothing is sent.
        if (!TextUtils.isEmpty(replyEntity.getMessage())) {
            // The key is built exactly as in sendNotification, so a reply only matches when its
            // package and title equal those of a mirrored notification that offered a reply.
            NotificationWear notificationWear = mNotificationWearMap.get(replyEntity.getPackage()+replyEntity.getTitle());
            if (notificationWear != null) {
                Intent localIntent = new Intent();
                localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                Bundle localBundle = notificationWear.mWearBundle;
                RemoteInput[] remoteInputs = notificationWear.mRemoteInputs;
                // The same message text is stored under every remote input's result key, so
                // whichever input the target app reads, it gets the reply.
                for (RemoteInput remoteInput : remoteInputs) {
                    localBundle.putCharSequence(remoteInput.getResultKey(), replyEntity.getMessage());
                }

                // Attaches the results to the fill-in intent in the form that
                // RemoteInput.getResultsFromIntent reads back in the receiving app.
                RemoteInput.addResultsToIntent(notificationWear.mRemoteInputs,
                        localIntent, localBundle);
                try {
                    // The local intent is merged into the stored PendingIntent as fill-in data; if
                    // the posting app has cancelled that intent, the exception is only logged.
                    notificationWear.mActionIntent.send(APShareApplication.getInstance().getApplicationContext(), 0, localIntent);
                } catch (PendingIntent.CanceledException e) {
                    mLogger.info("replyToLastNotification error: " + e.getLocalizedMessage());
                }
            } else {
                mLogger.warn("notificationWear is null");
            }
        } else {
            mLogger.warn("empty reply message");
        }
    }

    public void dismissNotification(NotificationProto.ReplyEntity replyEntity) {
        // The key is the StatusBarNotification key mirrored earlier; an empty key or a missing
        // service leaves the notification in place.
        if (!TextUtils.isEmpty(replyEntity.getKey())) {
            if (mNotificationListenerService != null) {
                mNotificationListenerService.cancelNotification(replyEntity.getKey());
            }
        }
    }

    public void dismissMessageNotification(){
        if (mNotificationListenerService != null) {
            ArrayList<String> cancelKeyArray = new ArrayList<>();
            StatusBarNotification[] notifications = mNotificationListenerService.getActiveNotifications();
            if (notifications != null) {
                // May be null when no default SMS app is set; equalsIgnoreCase(null) returns
                // false, so nothing is then cancelled.
                String messagePackageName = Telephony.Sms.getDefaultSmsPackage(APShareApplication.getInstance());
                for (StatusBarNotification notification : notifications) {
                    if (notification.getPackageName().equalsIgnoreCase(messagePackageName)) {
                        cancelKeyArray.add(notification.getKey());
                    }
                }
            }
            for (String key : cancelKeyArray) {
                mNotificationListenerService.cancelNotification(key);
            }
        }
    }

    public void dismissCallNotification(){
        if (mNotificationListenerService != null) {
            ArrayList<String> cancelKeyArray = new ArrayList<>();
            StatusBarNotification[] notifications = mNotificationListenerService.getActiveNotifications();
            if (notifications != null) {
                for (StatusBarNotification notification : notifications) {
                    // Selects notifications whose package NotificationFilter.isPhoneCall accepts,
                    // collecting their keys before cancelling them as in
                    // dismissMessageNotification.
                    if (NotificationFilter.isPhoneCall(notification.getPackageName())) {
                        cancelKeyArray.add(notification.getKey());
                    }
                }
            }
            for (String key : cancelKeyArray) {
                mNotificationListenerService.cancelNotification(key);
            }
        }
    }

    /**
     * The checks run in order (paired, socket running, mirroring enabled, then Wi-Fi when the
     * Wi-Fi-only setting is on), and the first one that fails logs its reason and returns false.
     */
    boolean checkCondition() {
        if (!PairManager.getInstance().isPaired()) {
            mLogger.debug("Not paired");
            return false;
        }
        if (!SocketManager.getInstance().isRunning()) {
            mLogger.debug("Socket is not running");
            return false;
        }
        SettingManager settingManager = SettingManager.getInstance();
        if (!settingManager.isEnableNotificationMirror()) {
            mLogger.debug("Notification disabled");
            return false;
        }
        if (settingManager.isNotificationOnlyWifi()) {
            if (!NetStateUtil.getInstance().isWifi()) {
                mLogger.debug("Only wifi");
                return false;
            }
        }
        return true;
    }

    /**
     * context must be an Activity, since the OK handler casts it. The settings screen result
     * returns with request code MainActivity.REQUEST_ENABLE_NOTIFICATION.
     */
    public static void checkEnable(final Context context) {
        if (!isEnable(context)) {
            DialogUtil.showDialogWithOK(context, R.string.enable_notification_access_title, R.string.enable_notification_access_body, false, R.string.btn_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) context).startActivityForResult(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS), MainActivity.REQUEST_ENABLE_NOTIFICATION);
                        }
                    });

        }
    }

    public static boolean isEnable(Context context) {
        if (context == null) {
            return false;
        }
        String packageName = context.getPackageName();
        // The secure setting holds colon-separated flattened component names, e.g.
        // "pkg.a/pkg.a.Listener:pkg.b/.Svc"; a match on package alone means any listener component
        // of this app counts, and entries that fail to parse are skipped.
        String flat = Settings.Secure.getString(context.getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    if (TextUtils.equals(packageName, cn.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void toggleNotificationListenerService(Context context) {
        PackageManager pm = context.getPackageManager();

        // Disabling and then re-enabling the monitor component, with DONT_KILL_APP keeping the
        // process alive, makes the system drop and re-establish its binding to the listener.
        pm.setComponentEnabledSetting(new ComponentName(context, NotificationMonitorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(new ComponentName(context, NotificationMonitorService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // requestRebind exists only from API 24, so older devices rely on the enable/disable cycle
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationListenerService.requestRebind(
                    new ComponentName(context, NotificationMonitorService.class));
        }

    }
}
