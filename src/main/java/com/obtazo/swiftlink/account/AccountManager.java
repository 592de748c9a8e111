package com.obtazo.swiftlink.account;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.text.TextUtils;
import android.util.Base64;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.account.entity.AccountInfo;
import com.obtazo.swiftlink.coreprocess.RemoteCoreManager;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.server.APShareWebServer;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.settings.SharedPrefs;
import com.obtazo.swiftlink.util.JsonConvert;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Signed-in account, split across two processes like PairManager. In the UI process every call
 * goes to the remote core's AccountService, and an account set before the core is connected is
 * parked until saveAccountInfo forwards it. In the core process this instance holds the account
 * and keeps it in preferences across restarts; the account key of a new sign-in goes to the
 * account's settings.
 */
public class AccountManager {
    private static final String PREF_FILE_NAME = "account";
    private static final String KEY_ACCOUNT_INFO = "account_info";
    private Logger mLogger;

    private static volatile AccountManager _instance;
    public static AccountManager getInstance() {
        if (_instance == null) {
            synchronized (AccountManager.class) {
                if (_instance == null) {
                    _instance = new AccountManager();
                }
            }
        }

        return _instance;
    }

    private AccountManager() {
        mLogger = Logger.getLogger(getClass());
    }

    private RemoteCoreManager.AccountService mAccountService = null;
    // Held in the UI process until the remote core service is connected
    private AccountInfo mTempAccountInfo = null;
    private RemoteCallbackList<AccountChangeListener> mCallbackList = null;
    private SharedPrefs mSharedPrefs;
    private AccountInfo mAccountInfo = null;
    /**
     * Fixed when the instance is built, so the branch every method takes never changes afterwards.
     */
    private boolean mIsInUIProcess = APShareApplication.getInstance().isInUIProcess();

    public void init(Context context) {
        if (mIsInUIProcess) {
            mAccountService = RemoteCoreManager.getInstance().getService(RemoteCoreManager.AccountService.class);
        } else {
            mCallbackList = new RemoteCallbackList<AccountChangeListener>();
            mSharedPrefs = new SharedPrefs(context, PREF_FILE_NAME, Context.MODE_PRIVATE);
            String json = mSharedPrefs.getString(KEY_ACCOUNT_INFO, null);
            if (!TextUtils.isEmpty(json)) {
                mAccountInfo = JsonConvert.fromJson(json, AccountInfo.class);
            }
        }
    }

    public AccountInfo getAccountInfo() {
        if (mIsInUIProcess) {
            if (mTempAccountInfo != null) {
                return mTempAccountInfo;
            }
            return mAccountService.getAccountInfo();
        } else {
            return mAccountInfo;
        }
    }

    /**
     * In the UI process, without a core connection, the account is parked until saveAccountInfo.
     */
    public void setAccountInfo(AccountInfo accountInfo) {
        if (mIsInUIProcess) {
            if (RemoteCoreManager.getInstance().isConnectedToRemoteService()) {
                mAccountService.setAccountInfo(accountInfo);
            } else {
                mTempAccountInfo = accountInfo;
            }
        } else {
            mLogger.debug("set account:" + (accountInfo != null ? accountInfo.getAccountId() : null));
            String key = accountInfo != null ? accountInfo.getAccountKey() : null;
            if (key != null) {
                accountInfo.setAccountKey(null);
            }
            mAccountInfo = accountInfo;
            mSharedPrefs.setString(KEY_ACCOUNT_INFO, accountInfo != null ? JsonConvert.toJson(accountInfo) : null);
            if (key != null) {
                // Kept in this account's settings, opened anew for it.
                SettingManager.getInstance().stop();
                SettingManager.getInstance().setAccountKey(Base64.decode(key, Base64.DEFAULT));
            }
        }
    }

    /**
     * UI process only. Forwards an account parked while the core service was disconnected, then
     * drops the local copy.
     */
    public void saveAccountInfo() {
        if (!mIsInUIProcess) {
            throw new UnsupportedOperationException();
        }

        if (mTempAccountInfo != null) {
            mAccountService.setAccountInfo(mTempAccountInfo);
            mTempAccountInfo = null;
        }
    }

    public void clear() {
        if (mIsInUIProcess) {
            mTempAccountInfo = null;
            mAccountService.clearAccount();
        } else {
            mSharedPrefs.clear();
            mAccountInfo = null;
        }
    }

    public void registerAccountChangeListener(AccountChangeListener listener, boolean reportNow) {
        if (mIsInUIProcess) {
            mAccountService.registerAccountChangeListener(listener, reportNow);
        } else if (listener != null) {
            synchronized (this) {
                mCallbackList.register(listener);
            }
        }
    }

    public void unregisterAccountChangeListener(AccountChangeListener listener) {
        if (mIsInUIProcess) {
            mAccountService.unregisterAccountChangeListener(listener);
        } else if (listener != null) {
            synchronized (this) {
                mCallbackList.unregister(listener);
            }
        }
    }

    public String getAccountId() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo != null ? accountInfo.getAccountId() : null;
    }

    public String getAccessToken() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo != null ? accountInfo.getAccessToken() : null;
    }

    public String getRemoteAuthorization() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo != null ? accountInfo.getRemoteAuthorization() : null;
    }

    public String getEmail() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo != null ? accountInfo.getEmail() : null;
    }

    public String getNickname() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo != null ? accountInfo.getNickname() : null;
    }

    public String getAvatar() {
        AccountInfo accountInfo = getAccountInfo();
        return accountInfo != null ? accountInfo.getAvatar() : null;
    }

    /**
     * Sends the profile fields that are not null to the web API and returns its answer, whose
     * result is the new profile.
     */
    public static NetRequestResult changeProfile(String nickname, String avatar) {
        Map<String, String> profile = new HashMap<>();
        if (nickname != null) {
            profile.put("nickname", nickname);
        }
        if (avatar != null) {
            profile.put("avatar", avatar);
        }
        return APShareWebServer.changeProfile(JsonConvert.toJson(profile));
    }
}
