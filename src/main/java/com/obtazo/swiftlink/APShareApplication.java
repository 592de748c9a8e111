/*
 * Keeps one Application instance per process, decides from the process name whether it is the UI
 * process, and then initializes the logger and the account, pair, setting, socket and message
 * managers with itself. AccountManager reads getInstance().isInUIProcess() while it is being
 * built, so the instance and the flag must be set before those init calls. The remaining methods
 * read and write boolean flags in a private preferences file.
 */
package com.obtazo.swiftlink;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;

import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.log.LoggerManager;
import com.obtazo.swiftlink.message.MessageManager;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.socket.SocketManager;

/**
 * Application of both processes. It learns once whether it runs in the UI process (its process
 * name is the package name), then hands itself to the dual-mode managers. The app's flags (tour,
 * login, guides, permission prompt) are kept in SharedPreferences.
 */
public class APShareApplication extends Application {
    private static final String PREF_FILE_NAME = "application";
    private static final String KEY_SHOW_TOUR = "show_tour";
    private static final String KEY_LOGIN = "login";
    private static final String KEY_SHOW_NETWORK_STATUS_GUIDE = "show_network_status_guide";
    private static final String KEY_REQUEST_NOTIFICATION_PERMISSION = "request_notification_permission";

    private static APShareApplication _instance;
    private boolean mIsInUIProcess;
    private SharedPreferences mPreferences;

    public static APShareApplication getInstance() {
        return _instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any manager is touched, because AccountManager's field initializer calls
        // getInstance(); moving this below the init calls would leave it null there.
        _instance = this;
        String processName = getCurrentProcessName();
        // An app's default process carries the package name, so any other process name marks this
        // one as not the UI process.
        mIsInUIProcess = getPackageName().equals(processName);
        mPreferences = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        LoggerManager.init(this, processName);

        // AccountManager's init, for example, binds to the remote AccountService in the UI process
        // and otherwise loads the saved account from its own preferences.
        AccountManager.getInstance().init(this);
        PairManager.getInstance().init(this);
        SettingManager.getInstance().init(this);
        SocketManager.getInstance().init(this);
        MessageManager.getInstance().init(this);
    }

    /**
     * From API 28 the name comes straight from Application.getProcessName. Before that, the
     * running processes are searched for this pid, and when none matches the package name is
     * returned, so the caller treats this as the UI process.
     */
    private String getCurrentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == Process.myPid()) {
                return info.processName;
            }
        }
        return getPackageName();
    }

    public boolean isInUIProcess() {
        return mIsInUIProcess;
    }

    public String getUmengChannel() {
        return "default";
    }

    public boolean isShowTour() {
        // A missing key reads true here, as it does for the network guide and the notification
        // prompt, so each stays true until set to false; the login flag defaults to false.
        return mPreferences.getBoolean(KEY_SHOW_TOUR, true);
    }

    public void setShowTour(boolean showTour) {
        // apply writes to disk in the background, but later reads in this process see the new
        // value at once.
        mPreferences.edit().putBoolean(KEY_SHOW_TOUR, showTour).apply();
    }

    public boolean isLogin() {
        return mPreferences.getBoolean(KEY_LOGIN, false);
    }

    public void setIsLogin(boolean isLogin) {
        mPreferences.edit().putBoolean(KEY_LOGIN, isLogin).apply();
    }

    public boolean isShowNetworkStatusGuide() {
        return mPreferences.getBoolean(KEY_SHOW_NETWORK_STATUS_GUIDE, true);
    }

    public void setShowNetworkStatusGuide(boolean show) {
        mPreferences.edit().putBoolean(KEY_SHOW_NETWORK_STATUS_GUIDE, show).apply();
    }

    public boolean isRequestNotificationPermission() {
        return mPreferences.getBoolean(KEY_REQUEST_NOTIFICATION_PERMISSION, true);
    }

    public void setRequestNotificationPermission(boolean request) {
        mPreferences.edit().putBoolean(KEY_REQUEST_NOTIFICATION_PERMISSION, request).apply();
    }
}
