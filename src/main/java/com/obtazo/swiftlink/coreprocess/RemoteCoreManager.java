package com.obtazo.swiftlink.coreprocess;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.account.AccountChangeListener;
import com.obtazo.swiftlink.account.entity.AccountInfo;
import com.obtazo.swiftlink.message.MessageFileTransferListener;
import com.obtazo.swiftlink.message.MessageListener;
import com.obtazo.swiftlink.message.MessageQueryListener;
import com.obtazo.swiftlink.message.entity.Message;
import com.obtazo.swiftlink.message.entity.MessageError;
import com.obtazo.swiftlink.notification.entity.NotificationAppFilter;
import com.obtazo.swiftlink.pair.DeviceChangeListener;
import com.obtazo.swiftlink.pair.entity.ClientInfo;
import com.obtazo.swiftlink.service.CommonResultListener;
import com.obtazo.swiftlink.service.RemoteCoreServiceInterface;
import com.obtazo.swiftlink.settings.entity.NewVersionInfo;
import com.obtazo.swiftlink.socket.SocketError;
import com.obtazo.swiftlink.socket.SocketStatus;
import com.obtazo.swiftlink.socket.SocketStatusListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * UI-process side of the core process: binds RemoteCoreService, tells listeners when the binder
 * comes and goes, and hands out facades (getService) that forward each call to the current
 * binder. A facade call without a connection, or one whose binder call fails, returns a default
 * value (null, false, empty, SocketStatus.Disconnected).
 */
public class RemoteCoreManager {
    private static final Logger sLogger = Logger.getLogger(RemoteCoreManager.class);
    private static volatile RemoteCoreManager _instance;

    public static RemoteCoreManager getInstance() {
        if (_instance == null) {
            synchronized (RemoteCoreManager.class) {
                if (_instance == null) {
                    _instance = new RemoteCoreManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Told true when the core service's binder arrives and false when it is lost.
     */
    public interface OnConnectStatusChangedListener {
        void onConnectStatusChanged(boolean isConnected);
    }

    private final List<OnConnectStatusChangedListener> mListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> mServices = new HashMap<>();
    private volatile RemoteCoreServiceInterface mService;
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            sLogger.debug("Core service connected");
            mService = RemoteCoreServiceInterface.Stub.asInterface(binder);
            notifyListeners(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sLogger.debug("Core service disconnected");
            mService = null;
            notifyListeners(false);
        }
    };

    private RemoteCoreManager() {
        mServices.put(PairService.class, new PairService());
        mServices.put(MmsService.class, new MmsService());
        mServices.put(AccountService.class, new AccountService());
        mServices.put(SettingService.class, new SettingService());
        mServices.put(SocketService.class, new SocketService());
        mServices.put(MessageService.class, new MessageService());
        mServices.put(MirrorService.class, new MirrorService());
    }

    public void registerOnConnectStatusChangedListener(OnConnectStatusChangedListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterOnConnectStatusChangedListener(OnConnectStatusChangedListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Starts and binds the core service. When it is already connected, the listeners are told so
     * at once.
     */
    public synchronized void connectRemoteService() {
        if (mService != null) {
            notifyListeners(true);
            return;
        }
        Context context = APShareApplication.getInstance();
        Intent intent = new Intent(context, RemoteCoreService.class);
        context.startService(intent);
        if (!mBound) {
            mBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds the core service, so that stopping it ends it.
     */
    public synchronized void disconnectRemoteService() {
        if (mBound) {
            APShareApplication.getInstance().unbindService(mConnection);
            mBound = false;
        }
        if (mService != null) {
            mService = null;
            notifyListeners(false);
        }
    }

    public boolean isConnectedToRemoteService() {
        return mService != null;
    }

    public void startBusiness() {
        try {
            service().startBusiness();
        } catch (RemoteException e) {
            fail(e, null);
        }
    }

    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(mServices.get(serviceClass));
    }

    private void notifyListeners(boolean connected) {
        for (OnConnectStatusChangedListener listener : mListeners) {
            listener.onConnectStatusChanged(connected);
        }
    }

    private static RemoteCoreServiceInterface service() throws RemoteException {
        RemoteCoreServiceInterface service = getInstance().mService;
        if (service == null) {
            throw new RemoteException("Not connected to the core service");
        }
        return service;
    }

    private static <T> T fail(RemoteException e, T defaultValue) {
        sLogger.warn("Core service call failed: " + e);
        return defaultValue;
    }

    /**
     * Pairing calls of PairManager.
     */
    public static class PairService {
        PairService() {
        }

        public void setClientInfo(ClientInfo clientInfo) {
            try {
                service().setClientInfo(clientInfo);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public ClientInfo getClientInfo() {
            try {
                return service().getClientInfo();
            } catch (RemoteException e) {
                return fail(e, null);
            }
        }

        public void registerDeviceChangeListener(DeviceChangeListener listener, boolean now) {
            try {
                service().registerDeviceChangeListener(listener, now);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void unregisterDeviceChangeListener(DeviceChangeListener listener) {
            try {
                service().unregisterDeviceChangeListener(listener);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void LoginByQRCode(String uniqueId, long timestamp, CommonResultListener listener) {
            try {
                service().loginByQRCode(uniqueId, timestamp, listener);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void clear() {
            try {
                service().clearClient();
            } catch (RemoteException e) {
                fail(e, null);
            }
        }
    }

    /**
     * MMS observer calls.
     */
    public static class MmsService {
        MmsService() {
        }

        public void setMms() {
            try {
                service().setMms();
            } catch (RemoteException e) {
                fail(e, null);
            }
        }
    }

    /**
     * Screen mirroring calls.
     */
    public static class MirrorService {
        MirrorService() {
        }

        public void setDisplayMetrics(int width, int height, int dpi) {
            try {
                service().setDisplayMetrics(width, height, dpi);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void onPermissionResult(int resultCode, Intent resultData) {
            try {
                service().onPermissionResult(resultCode, resultData);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }
    }

    /**
     * Account calls of AccountManager.
     */
    public static class AccountService {
        AccountService() {
        }

        public AccountInfo getAccountInfo() {
            try {
                return service().getAccountInfo();
            } catch (RemoteException e) {
                return fail(e, null);
            }
        }

        public void setAccountInfo(AccountInfo accountInfo) {
            try {
                service().setAccountInfo(accountInfo);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void clear() {
            try {
                service().clearAccount();
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void registerAccountChangeListener(AccountChangeListener listener, boolean now) {
            try {
                service().registerAccountChangeListener(listener, now);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void unregisterAccountChangeListener(AccountChangeListener listener) {
            try {
                service().unregisterAccountChangeListener(listener);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }
    }

    /**
     * Settings calls of SettingManager.
     */
    public static class SettingService {
        SettingService() {
        }

        public boolean isEnableAutoDownload() {
            try {
                return service().isEnableAutoDownload();
            } catch (RemoteException e) {
                return fail(e, false);
            }
        }

        public void setEnableAutoDownload(boolean enable) {
            try {
                service().setEnableAutoDownload(enable);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public String getDownloadPath() {
            try {
                return service().getDownloadPath();
            } catch (RemoteException e) {
                return fail(e, null);
            }
        }

        public void setDownloadPath(String downloadPath) {
            try {
                service().setDownloadPath(downloadPath);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public boolean isEnableSyncClipboard() {
            try {
                return service().isEnableSyncClipboard();
            } catch (RemoteException e) {
                return fail(e, false);
            }
        }

        public void setEnableSyncClipboard(boolean enable) {
            try {
                service().setEnableSyncClipboard(enable);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public boolean isEnableNotificationMirror() {
            try {
                return service().isEnableNotificationMirror();
            } catch (RemoteException e) {
                return fail(e, false);
            }
        }

        public void setEnableNotificationMirror(boolean enable) {
            try {
                service().setEnableNotificationMirror(enable);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public boolean isNotificationOnlyWifi() {
            try {
                return service().isNotificationOnlyWifi();
            } catch (RemoteException e) {
                return fail(e, false);
            }
        }

        public void setNotificationOnlyWifi(boolean onlyWifi) {
            try {
                service().setNotificationOnlyWifi(onlyWifi);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public boolean isEnableSMSNotification() {
            try {
                return service().isEnableSMSNotification();
            } catch (RemoteException e) {
                return fail(e, false);
            }
        }

        public void setEnableSMSNotification(boolean enable) {
            try {
                service().setEnableSMSNotification(enable);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public boolean isEnablePhoneCallNotification() {
            try {
                return service().isEnablePhoneCallNotification();
            } catch (RemoteException e) {
                return fail(e, false);
            }
        }

        public void setEnablePhoneCallNotification(boolean enable) {
            try {
                service().setEnablePhoneCallNotification(enable);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public List<NotificationAppFilter> getNotificationAppFilters() {
            try {
                return service().getNotificationAppFilters();
            } catch (RemoteException e) {
                return fail(e, new ArrayList<NotificationAppFilter>());
            }
        }

        public void filterAppNotification(String pkgName, boolean enable) {
            try {
                service().filterAppNotification(pkgName, enable);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public byte[] getAccountKey() {
            try {
                return service().getAccountKey();
            } catch (RemoteException e) {
                return fail(e, null);
            }
        }

        public void setAccountKey(byte[] accountKey) {
            try {
                service().setAccountKey(accountKey);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public NewVersionInfo getNewVersionInfo() {
            try {
                return service().getNewVersionInfo();
            } catch (RemoteException e) {
                return fail(e, null);
            }
        }

        public void setNewVersionInfo(NewVersionInfo newVersionInfo) {
            try {
                service().setNewVersionInfo(newVersionInfo);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }
    }

    /**
     * Socket calls of SocketManager.
     */
    public static class SocketService {
        SocketService() {
        }

        public SocketStatus getStatus(boolean local) {
            try {
                return service().getStatus(local);
            } catch (RemoteException e) {
                return fail(e, SocketStatus.Disconnected);
            }
        }

        public SocketError getError(boolean local) {
            try {
                return service().getError(local);
            } catch (RemoteException e) {
                return fail(e, null);
            }
        }

        public void registerStatusListener(SocketStatusListener listener, boolean local, boolean now) {
            try {
                service().registerStatusListener(listener, local, now);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void unregisterStatusListener(SocketStatusListener listener, boolean local) {
            try {
                service().unregisterStatusListener(listener, local);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void notifySocket() {
            try {
                service().notifySocket();
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void setLocalIpsAndPort(String ips, int port, boolean reconnect) {
            try {
                service().setLocalIpsAndPort(ips, port, reconnect);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }
    }

    /**
     * Chat calls of MessageManager.
     */
    public static class MessageService {
        MessageService() {
        }

        public void registerMessageListener(MessageListener listener) {
            try {
                service().registerMessageListener(listener);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void unregisterMessageListener(MessageListener listener) {
            try {
                service().unregisterMessageListener(listener);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void registerMessageFileTransferListener(MessageFileTransferListener listener) {
            try {
                service().registerMessageFileTransferListener(listener);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void unregisterMessageFileTransferListener(MessageFileTransferListener listener) {
            try {
                service().unregisterMessageFileTransferListener(listener);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public MessageError sendTextMessage(String text) {
            try {
                return service().sendTextMessage(text);
            } catch (RemoteException e) {
                return fail(e, null);
            }
        }

        public MessageError sendFileMessage(String accountId, String filePath) {
            try {
                return service().sendFileMessage(accountId, filePath);
            } catch (RemoteException e) {
                return fail(e, null);
            }
        }

        public MessageError sendPictureMessage(String accountId, String filePath) {
            try {
                return service().sendPictureMessage(accountId, filePath);
            } catch (RemoteException e) {
                return fail(e, null);
            }
        }

        public MessageError resendMessage(Message message) {
            try {
                return service().resendMessage(message);
            } catch (RemoteException e) {
                return fail(e, null);
            }
        }

        public void deleteMessage(List<Message> messages) {
            try {
                service().deleteMessage(messages);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void downloadMessage(Message message, MessageFileTransferListener listener) {
            try {
                service().downloadMessage(message, listener);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void cancelTransferMessage(Message message) {
            try {
                service().cancelTransferMessage(message);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void queryMessage(Message message, int count, MessageQueryListener listener) {
            try {
                service().queryMessage(message, count, listener);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }

        public void setChatVisibility(String accountId, boolean visible) {
            try {
                service().setChatVisibility(accountId, visible);
            } catch (RemoteException e) {
                fail(e, null);
            }
        }
    }
}
