/*
 * Keeps the single paired client device and routes each call by process. In the UI process each
 * public call is forwarded to the remote core PairService. In the other process the paired
 * ClientInfo lives in memory, is saved as JSON in a private preference file, and changes are
 * broadcast to registered DeviceChangeListeners. init must run before any other call, because it
 * creates the service proxy or the preference store and callback list that later methods use
 * without null checks. getPairedDevices fetches devices from the web server and passes the first
 * one to setPairedClient, which forwards it or parks it in mTempClientInfo until saveClient runs.
 */
package com.obtazo.swiftlink.pair;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.APShareException;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.coreprocess.RemoteCoreManager;
import com.obtazo.swiftlink.httpclient.NetRequestError;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.pair.entity.ClientInfo;
import com.obtazo.swiftlink.pair.processor.QRCodeLoginRequestProcessor;
import com.obtazo.swiftlink.server.APShareWebServer;
import com.obtazo.swiftlink.service.CommonResultListener;
import com.obtazo.swiftlink.settings.SharedPrefs;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.util.CommonUtil;
import com.obtazo.swiftlink.util.JsonConvert;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PairManager {
    private static final String PREF_FILE_NAME = "client";
    private static final String KEY_PAIRED_CLIENT = "paired_client";
    private Logger mLogger;

    private static volatile PairManager _instance;
    /**
     * Lazy singleton with double-checked locking; the volatile field makes other threads see a
     * fully constructed instance.
     */
    public static PairManager getInstance() {
        if (_instance == null) {
            synchronized (AccountManager.class) {
                if (_instance == null) {
                    _instance = new PairManager();
                }
            }
        }

        return _instance;
    }

    private PairManager() {
        mLogger = Logger.getLogger(getClass());
    }

    private RemoteCoreManager.PairService mPairService = null;
    // Held in the UI process until the remote core service is connected
    private ClientInfo mTempClientInfo = null;
    private RemoteCallbackList<DeviceChangeListener> mCallbackList = null;
    private SharedPrefs mSharedPrefs;
    private ClientInfo mPairedClientInfo = null;
    /**
     * Fixed at construction, this flag picks which branch every method runs. It is read from the
     * application singleton, so that must exist before the first getInstance call.
     */
    private boolean mIsInUIProcess = APShareApplication.getInstance().isInUIProcess();

    /**
     * The UI process only obtains the service proxy. The other process restores the last saved
     * client from JSON, so getClientInfo survives restarts; a missing or empty string leaves
     * mPairedClientInfo null, meaning unpaired.
     */
    public void init(Context context) {
        if (mIsInUIProcess) {
            mPairService = RemoteCoreManager.getInstance().getService(RemoteCoreManager.PairService.class);
        } else {
            mCallbackList = new RemoteCallbackList<DeviceChangeListener>();
            mSharedPrefs = new SharedPrefs(context, PREF_FILE_NAME, Context.MODE_PRIVATE);
            String json = mSharedPrefs.getString(KEY_PAIRED_CLIENT, null);
            if (!TextUtils.isEmpty(json)) {
                mPairedClientInfo = JsonConvert.fromJson(json, ClientInfo.class);
            }
        }
    }

    /**
     * On the core side, null input, input failing ClientInfo.isValid and input equal to the
     * current client are all ignored, so listeners fire only on a real change. An existing object
     * is updated in place rather than replaced, so references already handed out see the new
     * fields.
     */
    public void setClientInfo(ClientInfo clientInfo) {
        if (mIsInUIProcess) {
            mPairService.setClientInfo(clientInfo);
        } else {
            mLogger.debug("set client info:" + (clientInfo != null ? JsonConvert.toJson(clientInfo) : null));
            mLogger.debug("prev client info:" + (mPairedClientInfo != null ? JsonConvert.toJson(mPairedClientInfo) : null));
            boolean reportChanged = false;
            if (clientInfo != null && clientInfo.isValid() && !clientInfo.equals(mPairedClientInfo)) {
                reportChanged = true;
                if (mPairedClientInfo != null) {
                    mPairedClientInfo.update(clientInfo);
                } else {
                    mPairedClientInfo = clientInfo;
                }

                // The incoming object, not the merged mPairedClientInfo, is what gets written to
                // preferences.
                String json = JsonConvert.toJson(clientInfo);
                mSharedPrefs.setString(KEY_PAIRED_CLIENT, json);
            }

            if (reportChanged) {
                reportDeviceChanged(clientInfo);
            }
        }
    }

    /**
     * The UI process first returns a client parked before the service connected, and only then
     * asks the service.
     */
    public ClientInfo getClientInfo() {
        if (mIsInUIProcess) {
            if (mTempClientInfo != null) {
                return mTempClientInfo;
            }

            return mPairService.getClientInfo();
        } else {
            return mPairedClientInfo;
        }
    }

    /**
     * Registration and the optional immediate report share the lock used by reportDeviceChanged,
     * so a new listener never interleaves with a broadcast. With reportNow set, the listener
     * receives the current client, which may be null.
     */
    public void registerDeviceChangeListener(DeviceChangeListener listener, boolean reportNow) {
        if (mIsInUIProcess) {
            mPairService.registerDeviceChangeListener(listener, reportNow);
        } else {
            if (listener != null) {
                synchronized (this) {
                    mCallbackList.register(listener);
                    if (reportNow) {
                        try {
                            listener.onDeviceChanged(mPairedClientInfo);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }

    public void unregisterDeviceChangeListener(DeviceChangeListener listener) {
        if (mIsInUIProcess) {
            mPairService.unregisterDeviceChangeListener(listener);
        } else {
            if (listener != null) {
                synchronized (this) {
                    mCallbackList.unregister(listener);
                }
            }
        }
    }

    /**
     * On the core side the arguments are wrapped in a request processor and queued on the socket
     * manager; the outcome arrives later through resultListener.
     */
    public void loginByQRCode(String uniqueId, long timestamp, final CommonResultListener resultListener) {
        if (mIsInUIProcess) {
            mPairService.loginByQRCode(uniqueId, timestamp, resultListener);
        } else {
            QRCodeLoginRequestProcessor processor = new QRCodeLoginRequestProcessor(uniqueId, timestamp, resultListener);
            SocketManager.getInstance().sendRequest(processor);
        }
    }

    /**
     * Allowed only in the UI process. It pushes a parked client to the service and drops the local
     * copy, so later reads come from the service.
     */
    public void saveClient() {
        if (!mIsInUIProcess) {
            throw new UnsupportedOperationException();
        }

        if (mTempClientInfo != null) {
            setClientInfo(mTempClientInfo);
            mTempClientInfo = null;
        }
    }

    /**
     * The core side clears the whole preference file, not just the paired-client key, along with
     * the in-memory client.
     */
    public void clear() {
        if (mIsInUIProcess) {
            mTempClientInfo = null;
            mPairService.clearClient();
        } else {
            mSharedPrefs.clear();
            mPairedClientInfo = null;
        }
    }

    /**
     * Paired just means getClientInfo is non-null, so in the UI process a parked, unsaved client
     * already counts.
     */
    public boolean isPaired() {
        return getClientInfo() != null;
    }

    public String getClientName() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getClientName() : null;
    }

    public boolean isOnline() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null && clientInfo.isOnline();
    }

    public String getClientId() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getUniqueId() : null;
    }

    /**
     * The client id must be a UUID string; UUID.fromString throws IllegalArgumentException for any
     * other non-empty text.
     */
    public byte[] getClientIdBytes() {
        String clientId = getClientId();
        return !TextUtils.isEmpty(clientId) ? CommonUtil.getUUIDBytes(UUID.fromString(clientId)) : null;
    }

    public String getClientIps() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getIps() : null;
    }

    /**
     * -1 stands for no paired client.
     */
    public int getClientPort() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getPort() : -1;
    }

    public String getAvailableIp() {
        ClientInfo clientInfo = getClientInfo();
        return clientInfo != null ? clientInfo.getAvailableIp() : null;
    }

    /**
     * beginBroadcast is always matched by finishBroadcast, which is why that call sits outside the
     * count check. A RemoteException from one listener is printed and the loop goes on to the
     * rest.
     */
    private void reportDeviceChanged(ClientInfo clientInfo) {
        if (!mIsInUIProcess) {
            synchronized (this) {
                int cnt = mCallbackList.beginBroadcast();
                if (cnt > 0) {
                    for (int i = 0; i < cnt; i++) {
                        try {
                            mCallbackList.getBroadcastItem(i).onDeviceChanged(clientInfo);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                mCallbackList.finishBroadcast();
            }
        }
    }

    /**
     * UI process only. Before the core service connects, the client is parked in mTempClientInfo
     * so getClientInfo can return it in the meantime.
     */
    private void setPairedClient(ClientInfo clientInfo) {
        if (!mIsInUIProcess) {
            throw new UnsupportedOperationException();
        }

        if (RemoteCoreManager.getInstance().isConnectedToRemoteService()) {
            setClientInfo(clientInfo);
        } else {
            mTempClientInfo = clientInfo;
        }
    }

    /**
     * Server code 0 parses the JSON array and takes the first device as the paired one. Errors
     * from setPairedClient, such as its UnsupportedOperationException outside the UI process, are
     * swallowed and the device is still returned. Server code 105 raises APShareException 105, and
     * a non-Ok request or missing response raises 201. An empty list, a parse failure or any other
     * server code returns null.
     */
    public static ClientInfo getPairedDevices() throws APShareException {
        NetRequestResult result = APShareWebServer.getPairedDevices();
        if (result.mNetErrorCode == NetRequestError.Ok && result.mServerResponse != null) {
            if (result.mServerResponse.mCode == 0) {
                try {
                    List<ClientInfo> list = JsonConvert.fromJsonArray(result.mServerResponse.mJsonResult, ClientInfo.class);
                    if (list != null && !list.isEmpty() && list.size() > 0) {
                        ClientInfo clientInfo = list.get(0);

                        try {
                            PairManager.getInstance().setPairedClient(clientInfo);
                        } catch (Exception ex) {
                        }

                        return clientInfo;
                    }
                } catch (Exception e) {
                }
            } else if (result.mServerResponse.mCode == 105) {
                throw new APShareException(105, "");
            }
        } else {
            throw new APShareException(201, "");
        }

        return null;
    }
}
