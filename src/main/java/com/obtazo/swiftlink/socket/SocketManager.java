package com.obtazo.swiftlink.socket;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.coreprocess.RemoteCoreManager;
import com.obtazo.swiftlink.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * The two sockets to the paired computer (local and remote), split across two processes like
 * PairManager. In the UI process every call goes to the remote core's SocketService. In the core
 * process the link is a placeholder for now (issue 5): both sockets stay Disconnected, a request
 * fails at once, and status listeners are kept and told the current state.
 */
public class SocketManager {
    private Logger mLogger;

    private static volatile SocketManager _instance;
    public static SocketManager getInstance() {
        if (_instance == null) {
            synchronized (SocketManager.class) {
                if (_instance == null) {
                    _instance = new SocketManager();
                }
            }
        }

        return _instance;
    }

    private SocketManager() {
        mLogger = Logger.getLogger(getClass());
    }

    private RemoteCoreManager.SocketService mSocketService = null;
    private RemoteCallbackList<SocketStatusListener> mLocalListeners = null;
    private RemoteCallbackList<SocketStatusListener> mRemoteListeners = null;
    /**
     * Fixed when the instance is built, so the branch every method takes never changes afterwards.
     */
    private boolean mIsInUIProcess = APShareApplication.getInstance().isInUIProcess();

    public void init(Context context) {
        if (mIsInUIProcess) {
            mSocketService = RemoteCoreManager.getInstance().getService(RemoteCoreManager.SocketService.class);
        } else {
            mLocalListeners = new RemoteCallbackList<SocketStatusListener>();
            mRemoteListeners = new RemoteCallbackList<SocketStatusListener>();
        }
    }

    private volatile boolean mRunning;

    public void start() {
        mLogger.debug("start");
        mRunning = true;
    }

    public void stop() {
        mLogger.debug("stop");
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }

    public SocketStatus getStatus(boolean local) {
        return mIsInUIProcess ? mSocketService.getStatus(local) : mStatus[local ? 0 : 1];
    }

    public SocketError getError(boolean local) {
        return mIsInUIProcess ? mSocketService.getError(local) : mError[local ? 0 : 1];
    }

    private final SocketStatus[] mStatus = {SocketStatus.Disconnected, SocketStatus.Disconnected};
    private final SocketError[] mError = {SocketError.None, SocketError.None};

    /**
     * Core process: keeps a socket's new status and error and tells its listeners.
     */
    private void setStatus(boolean local, SocketStatus status, SocketError error) {
        synchronized (this) {
            mStatus[local ? 0 : 1] = status;
            mError[local ? 0 : 1] = error;
            RemoteCallbackList<SocketStatusListener> listeners = local ? mLocalListeners : mRemoteListeners;
            int cnt = listeners.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    listeners.getBroadcastItem(i).onStatusChanged(status, error);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            listeners.finishBroadcast();
        }
    }

    public void registerStatusListener(SocketStatusListener listener, boolean local, boolean reportNow) {
        if (mIsInUIProcess) {
            mSocketService.registerStatusListener(listener, local, reportNow);
        } else if (listener != null) {
            synchronized (this) {
                (local ? mLocalListeners : mRemoteListeners).register(listener);
                if (reportNow) {
                    try {
                        listener.onStatusChanged(getStatus(local), getError(local));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void unregisterStatusListener(SocketStatusListener listener, boolean local) {
        if (mIsInUIProcess) {
            mSocketService.unregisterStatusListener(listener, local);
        } else if (listener != null) {
            synchronized (this) {
                (local ? mLocalListeners : mRemoteListeners).unregister(listener);
            }
        }
    }

    public void notifySocket() {
        if (mIsInUIProcess) {
            mSocketService.notifySocket();
        }
    }

    public void setLocalIpsAndPort(String ips, int port, boolean reconnect) {
        if (mIsInUIProcess) {
            mSocketService.setLocalIpsAndPort(ips, port, reconnect);
        } else {
            mLogger.debug("local address:" + ips + " " + port);
        }
    }

    private final Map<PackageProto.ClientEntityType, ReceivedProcessor> mReceivedProcessors = new ConcurrentHashMap<>();

    /**
     * Core process: received packages of this type go to the processor.
     */
    public void registerReceivedProcessor(PackageProto.ClientEntityType type, ReceivedProcessor processor) {
        mReceivedProcessors.put(type, processor);
    }

    /**
     * Core process: sends the request's package. Without a link it fails at once.
     */
    public void sendRequest(RequestProcessor processor) {
        processor.onFailed();
    }

    /**
     * Core process: sends the answer to a received package.
     */
    public void sendResponse(RequestProcessor processor) {
    }
}
