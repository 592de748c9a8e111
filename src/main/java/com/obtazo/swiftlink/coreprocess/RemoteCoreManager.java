/*
 * Keeps one process-wide link from the UI process to RemoteCoreService and turns typed calls into
 * calls on its AIDL binder. connectRemoteService starts and binds the service. The
 * ServiceConnection then stores the binder in mService and tells every registered
 * OnConnectStatusChangedListener, and disconnectRemoteService unbinds and clears it again.
 * getService builds a dynamic proxy for one of the nested facade interfaces. Its calls are matched
 * by name and parameter types to RemoteCoreServiceInterface and run on whatever binder mService
 * holds at that moment, so a facade can be made before any connection exists.
 */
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

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * UI-process side of the core process: binds RemoteCoreService, tells listeners when the binder
 * comes and goes, and hands out facades (getService) that forward each call to the binder method
 * of the same name. A facade call without a connection, or one whose binder call fails, returns a
 * default value (null, false, 0, empty list, SocketStatus.Disconnected).
 */
public class RemoteCoreManager {
    private static final Logger Log4j = Logger.getLogger(RemoteCoreManager.class);
    /**
     * volatile, so the unsynchronized first check in getInstance sees a fully built instance; the
     * second check inside the lock stops two threads that both saw null from each creating a
     * manager.
     */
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

    /**
     * CopyOnWriteArrayList lets notifyListeners iterate while a listener registers or unregisters
     * from inside its own callback, without a ConcurrentModificationException.
     */
    private final List<OnConnectStatusChangedListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Null means no connection; it is written by the ServiceConnection callbacks and by
     * disconnectRemoteService and read from any thread by service(), hence volatile.
     */
    private volatile RemoteCoreServiceInterface mService;
    /**
     * True only between a successful bindService and the matching unbindService; it keeps
     * connectRemoteService from binding twice and disconnectRemoteService from unbinding a
     * connection that was never made, which Android rejects with an exception.
     */
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log4j.debug("Core service connected");
            // asInterface turns the raw binder into the generated AIDL interface, so later calls
            // are plain method calls that may throw RemoteException.
            mService = RemoteCoreServiceInterface.Stub.asInterface(binder);
            notifyListeners(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log4j.debug("Core service disconnected");
            // Android calls this when the service's process dies, not on an unbind; the binder in
            // mService would be dead, so it is dropped and facade calls give defaults until a new
            // binder arrives in onServiceConnected.
            mService = null;
            notifyListeners(false);
        }
    };

    public void registerOnConnectStatusChangedListener(OnConnectStatusChangedListener listener) {
        // A listener already in the list is not added again, so it hears each change once; null is
        // ignored.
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
        // Neither starts nor binds again; repeating the true notice lets a listener registered
        // after the first connect still learn the state.
        if (mService != null) {
            notifyListeners(true);
            return;
        }
        Context context = APShareApplication.getInstance();
        Intent intent = new Intent(context, RemoteCoreService.class);
        // Starting before binding keeps the service alive on its own, so it does not end when the
        // last binding goes away; the binder arrives later, asynchronously, in onServiceConnected.
        context.startService(intent);
        if (!mBound) {
            // bindService returns false when the service can't be bound; mBound then stays false
            // and the next call tries again.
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
        // onServiceDisconnected is not called for an unbind the app asks for itself, so the false
        // notice is sent here; the null check keeps listeners from hearing false when no binder
        // was held.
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
            // With no connection, service() throws a RemoteException that fail only logs, so the
            // call is skipped instead of reaching the caller.
            service().startBusiness();
        } catch (RemoteException e) {
            fail(e, null);
        }
    }

    /**
     * Lookup is by name plus exact parameter types, so every facade method must match a
     * RemoteCoreServiceInterface method's signature. Example:
     * getService(SettingService.class).isEnableAutoDownload() runs
     * mService.isEnableAutoDownload(); while disconnected it returns false.
     */
    public <T> T getService(final Class<T> serviceClass) {
        return serviceClass.cast(Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class<?>[]{serviceClass}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return RemoteCoreServiceInterface.class.getMethod(method.getName(), method.getParameterTypes()).invoke(service(), args);
                } catch (RemoteException e) {
                    // Thrown directly by service() when mService is null, before reflection runs.
                    return fail(e, defaultValue(method.getReturnType()));
                } catch (InvocationTargetException e) {
                    // Reflection wraps whatever the binder method threw: a RemoteException turns
                    // into the default value, and anything else is rethrown unwrapped so the
                    // caller sees its real type.
                    if (e.getCause() instanceof RemoteException) {
                        return fail((RemoteException) e.getCause(), defaultValue(method.getReturnType()));
                    }
                    throw e.getCause();
                }
            }
        }));
    }

    /**
     * Chosen by the facade method's declared return type; a void or object return gets null, and
     * List gets a new empty ArrayList so callers can iterate it without a null check.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == SocketStatus.class) {
            return SocketStatus.Disconnected;
        }
        return type == List.class ? new ArrayList<>() : null;
    }

    private void notifyListeners(boolean connected) {
        // Listeners run on the thread that reports the change; for the ServiceConnection callbacks
        // that is the main thread.
        for (OnConnectStatusChangedListener listener : mListeners) {
            listener.onConnectStatusChanged(connected);
        }
    }

    private static RemoteCoreServiceInterface service() throws RemoteException {
        // Read once into a local, so a disconnect between the check and the return can't make it
        // return null.
        RemoteCoreServiceInterface service = getInstance().mService;
        if (service == null) {
            throw new RemoteException("Not connected to the core service");
        }
        return service;
    }

    /**
     * Generic so it can hand back the caller's default with the right type after logging; the
     * exception is not rethrown.
     */
    private static <T> T fail(RemoteException e, T defaultValue) {
        Log4j.warn("Core service call failed: " + e);
        return defaultValue;
    }

    /** Pairing calls of PairManager. */
    public interface PairService {
        void setClientInfo(ClientInfo clientInfo);
        ClientInfo getClientInfo();
        void registerDeviceChangeListener(DeviceChangeListener listener, boolean now);
        void unregisterDeviceChangeListener(DeviceChangeListener listener);
        void loginByQRCode(String uniqueId, long timestamp, CommonResultListener listener);
        void clearClient();
    }

    /** MMS calls of MainActivity. */
    public interface MmsService {
        void setMms();
    }

    /** Screen-mirror calls. */
    public interface MirrorService {
        void setDisplayMetrics(int width, int height, int dpi);
        void onPermissionResult(int resultCode, Intent resultData);
    }

    /** Account calls of AccountManager. */
    public interface AccountService {
        AccountInfo getAccountInfo();
        void setAccountInfo(AccountInfo accountInfo);
        void clearAccount();
        void registerAccountChangeListener(AccountChangeListener listener, boolean now);
        void unregisterAccountChangeListener(AccountChangeListener listener);
    }

    /** Settings calls of SettingManager. */
    public interface SettingService {
        boolean isEnableAutoDownload();
        void setEnableAutoDownload(boolean enable);
        String getDownloadPath();
        void setDownloadPath(String downloadPath);
        boolean isEnableSyncClipboard();
        void setEnableSyncClipboard(boolean enable);
        boolean isEnableNotificationMirror();
        void setEnableNotificationMirror(boolean enable);
        boolean isNotificationOnlyWifi();
        void setNotificationOnlyWifi(boolean onlyWifi);
        boolean isEnableSMSNotification();
        void setEnableSMSNotification(boolean enable);
        boolean isEnablePhoneCallNotification();
        void setEnablePhoneCallNotification(boolean enable);
        List<NotificationAppFilter> getNotificationAppFilters();
        void filterAppNotification(String pkgName, boolean enable);
        byte[] getAccountKey();
        void setAccountKey(byte[] accountKey);
        NewVersionInfo getNewVersionInfo();
        void setNewVersionInfo(NewVersionInfo newVersionInfo);
    }

    /** Socket calls of SocketManager. */
    public interface SocketService {
        SocketStatus getStatus(boolean local);
        SocketError getError(boolean local);
        void registerStatusListener(SocketStatusListener listener, boolean local, boolean now);
        void unregisterStatusListener(SocketStatusListener listener, boolean local);
        void notifySocket();
        void setLocalIpsAndPort(String ips, int port, boolean reconnect);
    }

    /** Message calls of MessageManager. */
    public interface MessageService {
        void registerMessageListener(MessageListener listener);
        void unregisterMessageListener(MessageListener listener);
        void registerMessageFileTransferListener(MessageFileTransferListener listener);
        void unregisterMessageFileTransferListener(MessageFileTransferListener listener);
        MessageError sendTextMessage(String text);
        MessageError sendFileMessage(String accountId, String filePath);
        MessageError sendPictureMessage(String accountId, String filePath);
        MessageError resendMessage(Message message);
        void deleteMessage(List<Message> messages);
        void downloadMessage(Message message, MessageFileTransferListener listener);
        void cancelTransferMessage(Message message);
        void queryMessage(Message message, int count, MessageQueryListener listener);
        void setChatVisibility(String accountId, boolean visible);
    }
}
