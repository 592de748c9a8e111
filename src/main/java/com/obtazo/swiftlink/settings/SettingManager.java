/*
 * Keeps the user settings for two processes. The UI process hands the setting calls to the core's
 * SettingService; the core process reads and writes preference files through SharedPrefs. In the
 * core, init opens the app-wide file, start opens one account's file and registers the
 * notification reply and dismiss handlers, and stop drops that file so the next read reopens one
 * for whichever account is signed in then. Account settings return their defaults, and writes are
 * logged and dropped, while no account is signed in. Update info sits in the app-wide file and is
 * refetched each time start runs, so init must come before start.
 */
package com.obtazo.swiftlink.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.coreprocess.RemoteCoreManager;
import com.obtazo.swiftlink.httpclient.NetRequestError;
import com.obtazo.swiftlink.httpclient.NetRequestListener;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.notification.entity.NotificationAppFilter;
import com.obtazo.swiftlink.notification.processor.NotificationReceivedProcessor;
import com.obtazo.swiftlink.server.APShareWebServer;
import com.obtazo.swiftlink.settings.entity.NewVersionInfo;
import com.obtazo.swiftlink.socket.PackageProto.ClientEntityType;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.util.JsonConvert;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * User settings, split across two processes like PairManager. In the UI process every call goes
 * to the remote core's SettingService. In the core process the settings are kept per account in
 * preferences (start opens the account's file, stop closes it; before start the signed-in
 * account's file is opened on first use), and the update info app-wide, fetched when business
 * starts.
 */
public class SettingManager {
    /**
     * Base name of both kinds of file: the app-wide file uses exactly this name, and an account
     * file adds an underscore and the account id (account 42 gives settings_42).
     */
    private static final String PREF_FILE_NAME = "settings";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";
    private static final String KEY_DOWNLOAD_PATH = "download_path";
    private static final String KEY_SYNC_CLIPBOARD = "sync_clipboard";
    private static final String KEY_NOTIFICATION_MIRROR = "notification_mirror";
    private static final String KEY_NOTIFICATION_ONLY_WIFI = "notification_only_wifi";
    private static final String KEY_SMS_NOTIFICATION = "sms_notification";
    private static final String KEY_PHONE_CALL_NOTIFICATION = "phone_call_notification";
    /**
     * The per-app mirror flag is keyed by this prefix plus the package name, such as
     * app_filter_com.example.mail; a missing key counts as mirrored.
     */
    private static final String KEY_APP_FILTER_PREFIX = "app_filter_";
    /**
     * The key bytes are stored as a NO_WRAP Base64 string, because the file holds strings and
     * booleans.
     */
    private static final String KEY_ACCOUNT_KEY = "account_key";
    /**
     * Kept in the app-wide file rather than an account file, so all accounts share one copy.
     */
    private static final String KEY_NEW_VERSION_INFO = "new_version_info";
    private Logger mLogger;

    /**
     * volatile so that a thread taking the unlocked fast path in getInstance sees a fully built
     * instance.
     */
    private static volatile SettingManager _instance;
    /**
     * Double-checked locking: the lock is taken only while the instance is still null, and the
     * second check stops two racing threads from each building one.
     */
    public static SettingManager getInstance() {
        if (_instance == null) {
            synchronized (SettingManager.class) {
                if (_instance == null) {
                    _instance = new SettingManager();
                }
            }
        }

        return _instance;
    }

    private SettingManager() {
        mLogger = Logger.getLogger(getClass());
    }

    /**
     * Set only in the UI process, by init; every UI-process branch calls through it, so init must
     * run first.
     */
    private RemoteCoreManager.SettingService mSettingService = null;
    /**
     * Core process only: set by init, replaced in start by the application context, and used to
     * open account files, query installed apps and start the main screen.
     */
    private Context mContext;
    // App-wide settings
    private SharedPrefs mAppPrefs;
    // The current account's settings, null while closed
    private SharedPrefs mAccountPrefs;
    /**
     * Fixed when the instance is built, so the branch every method takes never changes afterwards.
     */
    private boolean mIsInUIProcess = APShareApplication.getInstance().isInUIProcess();

    /**
     * Runs once per process before any other call; in the core process it opens only the app-wide
     * file, and account files are opened later by start or prefs.
     */
    public void init(Context context) {
        if (mIsInUIProcess) {
            mSettingService = RemoteCoreManager.getInstance().getService(RemoteCoreManager.SettingService.class);
        } else {
            mContext = context;
            mAppPrefs = new SharedPrefs(context, PREF_FILE_NAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * Core process: opens the settings of the account, as business starts, and takes the
     * computer's replies to and dismissals of mirrored notifications from then on.
     */
    public synchronized void start(Context context, String accountId) {
        // The application context is kept, so the stored reference doesn't hold on to whatever
        // component passed its own context.
        mContext = context.getApplicationContext();
        // Replaces any account file opened earlier, including one that prefs opened lazily before
        // start.
        mAccountPrefs = new SharedPrefs(mContext, PREF_FILE_NAME + "_" + accountId, Context.MODE_PRIVATE);
        // One processor instance serves both the reply and the dismiss entity types.
        NotificationReceivedProcessor processor = new NotificationReceivedProcessor();
        SocketManager.getInstance().registerReceivedProcessor(ClientEntityType.ClientNotificationReply, processor);
        SocketManager.getInstance().registerReceivedProcessor(ClientEntityType.ClientNotificationDismiss, processor);
        // Runs on every start; the result arrives later through the listener.
        checkNewVersion();
    }

    /**
     * Fetches the update info and keeps it; an update of another version than the one kept, newer
     * than the app, is shown by the main screen (New_Version).
     */
    private void checkNewVersion() {
        APShareWebServer.getNewVersionInfoAsync(new NetRequestListener() {
            @Override
            public void onNetRequestResult(NetRequestResult result) {
                // Network errors, nonzero server codes and missing payloads all leave the kept
                // info unchanged.
                if (result.mNetErrorCode != NetRequestError.Ok || result.mServerResponse.mCode != 0 || result.mServerResponse.mJsonResult == null) {
                    return;
                }
                NewVersionInfo info = JsonConvert.fromJson(result.mServerResponse.mJsonResult, NewVersionInfo.class);
                NewVersionInfo kept = getNewVersionInfo();
                // found is true only when nothing is kept or the version differs, so the same
                // release doesn't open the main screen again at every start.
                boolean found = kept == null || !TextUtils.equals(kept.getVersion(), info.getVersion());
                // Merging into the kept object keeps its remind flag while the version is
                // unchanged; for a new version, update also takes the fetched remind flag.
                setNewVersionInfo(kept != null ? kept.update(info) : info);
                if (found && info.needUpdate()) {
                    // FLAG_ACTIVITY_NEW_TASK is required because mContext is the application
                    // context, not an activity.
                    mContext.startActivity(new Intent(mContext, MainActivity.class).putExtra(MainActivity.ACTION_NEW_VERSION, true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
        });
    }

    public synchronized void stop() {
        // The next account read goes through prefs, which opens a file for whatever account
        // AccountManager reports at that time.
        mAccountPrefs = null;
    }

    /**
     * The current account's settings, opened for the signed-in account when start has not run;
     * null without an account.
     */
    private synchronized SharedPrefs prefs() {
        // Lazy open for calls made before start; it shares the instance lock with start and stop,
        // so it never races a swap of the file.
        if (mAccountPrefs == null) {
            String accountId = AccountManager.getInstance().getAccountId();
            if (!TextUtils.isEmpty(accountId)) {
                mAccountPrefs = new SharedPrefs(mContext, PREF_FILE_NAME + "_" + accountId, Context.MODE_PRIVATE);
            }
        }
        return mAccountPrefs;
    }

    private boolean getBoolean(String key, boolean defValue) {
        SharedPrefs prefs = prefs();
        // With no account, the caller's default comes back unchanged.
        return prefs != null ? prefs.getBoolean(key, defValue) : defValue;
    }

    private void setBoolean(String key, boolean value) {
        SharedPrefs prefs = prefs();
        if (prefs != null) {
            prefs.setBoolean(key, value);
        } else {
            mLogger.warn("No account, setting dropped: " + key);
        }
    }

    private String getString(String key) {
        SharedPrefs prefs = prefs();
        // null means either that the key is absent or that no account is signed in.
        return prefs != null ? prefs.getString(key, null) : null;
    }

    private void setString(String key, String value) {
        SharedPrefs prefs = prefs();
        if (prefs != null) {
            prefs.setString(key, value);
        } else {
            mLogger.warn("No account, setting dropped: " + key);
        }
    }

    public boolean isEnableAutoDownload() {
        // Defaults to true, as do the other flags below except notification-only-Wi-Fi, which
        // defaults to false.
        return mIsInUIProcess ? mSettingService.isEnableAutoDownload() : getBoolean(KEY_AUTO_DOWNLOAD, true);
    }

    public void setEnableAutoDownload(boolean enable) {
        if (mIsInUIProcess) {
            mSettingService.setEnableAutoDownload(enable);
        } else {
            setBoolean(KEY_AUTO_DOWNLOAD, enable);
        }
    }

    /**
     * Defaults to a folder named after the app in the public Downloads folder.
     */
    public String getDownloadPath() {
        if (mIsInUIProcess) {
            return mSettingService.getDownloadPath();
        }
        String path = getString(KEY_DOWNLOAD_PATH);
        // Both an absent value and an empty stored string fall back to the default; the folder is
        // not created here.
        if (TextUtils.isEmpty(path)) {
            path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "SwiftLink").getAbsolutePath();
        }
        return path;
    }

    public void setDownloadPath(String downloadPath) {
        if (mIsInUIProcess) {
            mSettingService.setDownloadPath(downloadPath);
        } else {
            // Storing null puts a null string, which removes the key, so getDownloadPath falls
            // back to its default again.
            setString(KEY_DOWNLOAD_PATH, downloadPath);
        }
    }

    public boolean isEnableSyncClipboard() {
        return mIsInUIProcess ? mSettingService.isEnableSyncClipboard() : getBoolean(KEY_SYNC_CLIPBOARD, true);
    }

    public void setEnableSyncClipboard(boolean enable) {
        if (mIsInUIProcess) {
            mSettingService.setEnableSyncClipboard(enable);
        } else {
            setBoolean(KEY_SYNC_CLIPBOARD, enable);
        }
    }

    public boolean isEnableNotificationMirror() {
        return mIsInUIProcess ? mSettingService.isEnableNotificationMirror() : getBoolean(KEY_NOTIFICATION_MIRROR, true);
    }

    public void setEnableNotificationMirror(boolean enable) {
        if (mIsInUIProcess) {
            mSettingService.setEnableNotificationMirror(enable);
        } else {
            setBoolean(KEY_NOTIFICATION_MIRROR, enable);
        }
    }

    public boolean isNotificationOnlyWifi() {
        return mIsInUIProcess ? mSettingService.isNotificationOnlyWifi() : getBoolean(KEY_NOTIFICATION_ONLY_WIFI, false);
    }

    public void setNotificationOnlyWifi(boolean onlyWifi) {
        if (mIsInUIProcess) {
            mSettingService.setNotificationOnlyWifi(onlyWifi);
        } else {
            setBoolean(KEY_NOTIFICATION_ONLY_WIFI, onlyWifi);
        }
    }

    public boolean isEnableSMSNotification() {
        return mIsInUIProcess ? mSettingService.isEnableSMSNotification() : getBoolean(KEY_SMS_NOTIFICATION, true);
    }

    public void setEnableSMSNotification(boolean enable) {
        if (mIsInUIProcess) {
            mSettingService.setEnableSMSNotification(enable);
        } else {
            setBoolean(KEY_SMS_NOTIFICATION, enable);
        }
    }

    public boolean isEnablePhoneCallNotification() {
        return mIsInUIProcess ? mSettingService.isEnablePhoneCallNotification() : getBoolean(KEY_PHONE_CALL_NOTIFICATION, true);
    }

    public void setEnablePhoneCallNotification(boolean enable) {
        if (mIsInUIProcess) {
            mSettingService.setEnablePhoneCallNotification(enable);
        } else {
            setBoolean(KEY_PHONE_CALL_NOTIFICATION, enable);
        }
    }

    /**
     * The installed apps other than this one, by name, each with whether its notifications are
     * mirrored (the default).
     */
    public List<NotificationAppFilter> getNotificationAppFilters() {
        if (mIsInUIProcess) {
            return mSettingService.getNotificationAppFilters();
        }
        // The core builds the list fresh on each call from the installed apps and the stored
        // per-app flags.
        List<NotificationAppFilter> filters = new ArrayList<>();
        PackageManager pm = mContext.getPackageManager();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // This app itself is never offered as a filter entry.
            if (!app.packageName.equals(mContext.getPackageName())) {
                // String.valueOf turns the CharSequence label into a String for the filter.
                filters.add(new NotificationAppFilter(app.packageName, String.valueOf(pm.getApplicationLabel(app)),
                        isEnableAppNotification(app.packageName)));
            }
        }
        // Sorted by label, ignoring case, so "alpha" comes before "Beta".
        Collections.sort(filters, new Comparator<NotificationAppFilter>() {
            @Override
            public int compare(NotificationAppFilter a, NotificationAppFilter b) {
                return a.getAppName().compareToIgnoreCase(b.getAppName());
            }
        });
        return filters;
    }

    /**
     * Core process: whether the app's notifications are mirrored.
     */
    public boolean isEnableAppNotification(String pkgName) {
        return getBoolean(KEY_APP_FILTER_PREFIX + pkgName, true);
    }

    public void filterAppNotification(String pkgName, boolean enable) {
        if (mIsInUIProcess) {
            mSettingService.filterAppNotification(pkgName, enable);
        } else {
            setBoolean(KEY_APP_FILTER_PREFIX + pkgName, enable);
        }
    }

    public byte[] getAccountKey() {
        if (mIsInUIProcess) {
            return mSettingService.getAccountKey();
        }
        String key = getString(KEY_ACCOUNT_KEY);
        // An absent or empty stored string gives null, not an empty array.
        return TextUtils.isEmpty(key) ? null : Base64.decode(key, Base64.NO_WRAP);
    }

    public void setAccountKey(byte[] accountKey) {
        if (mIsInUIProcess) {
            mSettingService.setAccountKey(accountKey);
        } else {
            // A null key stores null, which removes the entry, so getAccountKey returns null
            // afterwards.
            setString(KEY_ACCOUNT_KEY, accountKey != null ? Base64.encodeToString(accountKey, Base64.NO_WRAP) : null);
        }
    }

    public NewVersionInfo getNewVersionInfo() {
        if (mIsInUIProcess) {
            return mSettingService.getNewVersionInfo();
        }
        // Reads the app-wide file, so it works without an account, but only after init.
        String json = mAppPrefs.getString(KEY_NEW_VERSION_INFO, null);
        return TextUtils.isEmpty(json) ? null : JsonConvert.fromJson(json, NewVersionInfo.class);
    }

    public void setNewVersionInfo(NewVersionInfo newVersionInfo) {
        if (mIsInUIProcess) {
            mSettingService.setNewVersionInfo(newVersionInfo);
        } else {
            // Stored as Gson JSON under the serialized names; null removes the entry.
            mAppPrefs.setString(KEY_NEW_VERSION_INFO, newVersionInfo != null ? JsonConvert.toJson(newVersionInfo) : null);
        }
    }
}
