/*
 * Runs as an Android service that keeps a foreground notification showing whether the paired
 * computer is reachable over the local or the remote socket. It also drives a heartbeat to the
 * server and pushes clipboard changes to the paired computer. It exposes an AIDL binder that
 * forwards almost every call to process-wide manager singletons. onCreate fetches those
 * singletons, creates the notification channel, posts the first notification, registers socket and
 * device listeners, and starts the business layer only when an access token already exists.
 * onStartCommand handles commands sent as intent extras by alarms and notification buttons.
 * onDestroy stops the managers and then kills its own process.
 */
package com.obtazo.swiftlink.coreprocess;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.account.AccountChangeListener;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.account.entity.AccountInfo;
import com.obtazo.swiftlink.message.MessageFileTransferListener;
import com.obtazo.swiftlink.message.MessageListener;
import com.obtazo.swiftlink.message.MessageManager;
import com.obtazo.swiftlink.message.MessageQueryListener;
import com.obtazo.swiftlink.message.entity.Message;
import com.obtazo.swiftlink.message.entity.MessageError;
import com.obtazo.swiftlink.message.entity.MessageProto;
import com.obtazo.swiftlink.mirror.ScreenMirrorManager;
import com.obtazo.swiftlink.notification.entity.NotificationAppFilter;
import com.obtazo.swiftlink.pair.DeviceChangeListener;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.pair.entity.ClientInfo;
import com.obtazo.swiftlink.phone.PhoneManager;
import com.obtazo.swiftlink.service.CommonResultListener;
import com.obtazo.swiftlink.service.RemoteCoreServiceInterface;
import com.obtazo.swiftlink.settings.SettingManager;
import com.obtazo.swiftlink.settings.entity.NewVersionInfo;
import com.obtazo.swiftlink.sms.receive.MmsObserverManager;
import com.obtazo.swiftlink.socket.PackageProto;
import com.obtazo.swiftlink.socket.SocketCipher;
import com.obtazo.swiftlink.socket.SocketError;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.SocketStatus;
import com.obtazo.swiftlink.socket.SocketStatusListener;
import com.obtazo.swiftlink.socket.impl.IgnoreResultToServerRequestProcessor;
import com.obtazo.swiftlink.util.AppUtil;
import com.obtazo.swiftlink.util.NetStateUtil;
import com.obtazo.swiftlink.util.ToastUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Socket and device callbacks all end in checkConnectionForService, which rebuilds the one
 * foreground notification; remote socket callbacks also start or stop the heartbeat alarm chain.
 */
public class RemoteCoreService extends Service {
    private final Logger Log4j = Logger.getLogger(RemoteCoreService.class);
    /**
     * Both the heartbeat PendingIntent and the clipboard PendingIntent target this service with no
     * action, so only their request codes tell them apart; with one shared code,
     * FLAG_UPDATE_CURRENT would make them the same PendingIntent and overwrite its extras.
     */
    private static final int REQUEST_CODE_HEARTBEAT = 1;
    private static final int REQUEST_CODE_CLIPBOARD = 2;
    /**
     * Boolean and string extras read by onStartCommand; one intent may carry several of them, and
     * each is handled in turn.
     */
    public static final String COMMAND_SEND_HEARTBEAT = "command_send_heartbeat";
    public static final String COMMAND_SEND_TO_CLIPBOARD = "command_send_to_clipboard";
    public static final String COMMAND_FOREGROUND_SERVICE_CONTENT = "command_foreground_service_content";

    private AlarmManager mAlarmManager;
    /**
     * 1000 * 60 * 9 = 540000 ms, a nine-minute delay between heartbeats on non-cellular networks.
     */
    private static final int HEARTBEAT_INTERVAL_WIFI = 1000 * 60 * 9;
    /**
     * 1000 * 60 * 7 / 2 = 420000 / 2 = 210000 ms, three and a half minutes; the division is exact,
     * so no integer rounding occurs.
     */
    private static final int HEARTBEAT_INTERVAL_CELLULAR = 1000 * 60 * 7 / 2;
    /**
     * Null until the first setHeartbeatAlarm call; onDestroy and the remote status listener use it
     * only to cancel the pending heartbeat.
     */
    private PendingIntent mHeartbeatPendingIntent;
    private AccountManager mAccountManager;
    private PairManager mPairManager;
    private SocketManager mSocketManager;
    private MessageManager mMessageManager;
    private SettingManager mSettingManager;
    private ScreenMirrorManager mScreenMirrorManager;
    private ClipboardManager mClipboardManager;
    /**
     * Time of the last automatic clipboard send, used to debounce the listener below; it changes
     * only when a send really happens.
     */
    private long mLastClipboardTime = 0;

    /**
     * Sends automatically only while clipboard sync is enabled, a computer is paired and the
     * socket manager is running. Changes within one second of the last send are dropped. For
     * example, sends at 5000 ms, skips 5800 ms because 800 is not more than 1000, then sends at
     * 6100 ms.
     */
    private ClipboardManager.OnPrimaryClipChangedListener mOnPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            if (mSettingManager.isEnableSyncClipboard() && mPairManager.isPaired() && mSocketManager.isRunning()) {
                MessageProto.ClipboardEntity clipboardEntity = AppUtil.getClipboardContent(mClipboardManager, true);
                if (clipboardEntity != null) {
                    long now = System.currentTimeMillis();
                    if (now - mLastClipboardTime > 1000L) {
                        mMessageManager.sendToClipboard(clipboardEntity, false);
                        mLastClipboardTime = now;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log4j.debug("Service onCreate");
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The async runner is started before any manager is fetched and stopped in onDestroy after
        // the socket manager.
        AsyncWorkRunner.getInstance().start();
        mAccountManager = AccountManager.getInstance();
        mPairManager = PairManager.getInstance();
        mSocketManager = SocketManager.getInstance();
        mMessageManager = MessageManager.getInstance();
        mSettingManager = SettingManager.getInstance();
        mScreenMirrorManager = ScreenMirrorManager.getInstance();
        // The returned instance is discarded, so this call only makes sure the MMS observer
        // singleton exists from the start.
        MmsObserverManager.getInstance();

        // On API 26 and later a notification needs a channel, and this one must exist before the
        // first startForeground. Its id must match the one set in startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_channel_foreground", getString(R.string.notification_name), NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(notificationChannel);
        }

        // The socket has not started yet, so a paired device is first shown as disconnected from
        // its client. The status listeners replace this text once they report.
        if (mPairManager.isPaired()) {
            startForegroundService(getString(R.string.disconnected_with_whose_computer, mPairManager.getClientName()));
        } else {
            startForegroundService(getString(R.string.do_not_paired));
        }

        // The second argument picks the local (true) or remote (false) socket. The third matches
        // the binder's "now" parameter.
        mSocketManager.registerStatusListener(mLocalSocketStatusListener, true, true);
        mSocketManager.registerStatusListener(mRemoteSocketStatusListener, false, true);
        mPairManager.registerDeviceChangeListener(mDeviceChangeListener, true);

        // Without an access token, the business layer waits for a client to call startBusiness
        // through the binder. The direct call here still has to catch the RemoteException that the
        // AIDL signature declares.
        if (!TextUtils.isEmpty(mAccountManager.getAccessToken())) {
            try {
                mBinder.startBusiness();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        com.obtazo.swiftlink.notification.NotificationManager.toggleNotificationListenerService(this);

        // The clipboard listener is added last and removed in onDestroy. It therefore never runs
        // before mSettingManager and the other managers are set.
        mClipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        mClipboardManager.addPrimaryClipChangedListener(mOnPrimaryClipChangedListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log4j.debug("Service onStartCommand");
        if (intent != null) {
            if (intent.hasExtra(COMMAND_FOREGROUND_SERVICE_CONTENT)) {
                String content = intent.getStringExtra(COMMAND_FOREGROUND_SERVICE_CONTENT);
                startForegroundService(content);
            }
            // The heartbeat request is sent whatever the state, but the next alarm is scheduled
            // only while the remote socket is connected. The chain therefore stops on disconnect,
            // and the remote status listener restarts it on reconnect.
            if (intent.getBooleanExtra(COMMAND_SEND_HEARTBEAT, false)) {
                mSocketManager.sendRequest(new IgnoreResultToServerRequestProcessor(PackageProto.ServerEntityType.Heartbeat, null));
                if (mSocketManager.getStatus(false) == SocketStatus.Connected) {
                    setHeartbeatAlarm();
                }
            }
            // Handles the notification's send button. It pushes the current clipboard once, or
            // shows a toast if nothing is paired or the clipboard has no usable content, and then
            // collapses the status bar that held the button.
            if (intent.getBooleanExtra(COMMAND_SEND_TO_CLIPBOARD, false)) {
                if (mPairManager.isPaired()) {
                    MessageProto.ClipboardEntity clipboardEntity = AppUtil.getClipboardContent(mClipboardManager, false);
                    if (clipboardEntity != null) {
                        mMessageManager.sendToClipboard(clipboardEntity, true);
                    } else {
                        ToastUtil.getInstance().showShortToast(R.string.error_no_text_in_clipboard);
                    }
                } else {
                    ToastUtil.getInstance().showShortToast(R.string.do_not_paired);
                }
                AppUtil.collapseStatusBar(this);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Overloads Context.startForegroundService(Intent) with a String parameter. Each call rebuilds
     * the whole notification and posts it under the same id, so it updates the single ongoing
     * notification in place.
     */
    private void startForegroundService(String content) {
        android.app.Notification.Builder builder = new android.app.Notification.Builder(this);

        // Tapping the body broadcasts a launch action to CrossProcessReceiver. The exit button
        // below also uses request code 0, but its action differs, so the two PendingIntents stay
        // distinct.
        Intent intent = new Intent("com.obtazo.a2pshare.action.LAUNCH_MAIN_ACTIVITY");
        intent.setComponent(new ComponentName("com.obtazo.swiftlink", CrossProcessReceiver.class.getName()));

        builder.setContentIntent(PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setTicker(getString(R.string.app_name));
        builder.setSmallIcon(R.mipmap.icon_app_notification);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.remote_view_service);

        Intent exit = new Intent("com.obtazo.a2pshare.action.EXIT");
        exit.setComponent(new ComponentName("com.obtazo.swiftlink", CrossProcessReceiver.class.getName()));
        contentView.setOnClickPendingIntent(R.id.exit, PendingIntent.getBroadcast(this, 0, exit, PendingIntent.FLAG_UPDATE_CURRENT));

        // The send button restarts this service with the clipboard extra, and onStartCommand then
        // performs the send. It uses REQUEST_CODE_CLIPBOARD so it does not clash with the
        // heartbeat intent.
        Intent send = new Intent(this, getClass());
        send.setComponent(new ComponentName("com.obtazo.swiftlink", RemoteCoreService.class.getName()));
        send.putExtra(COMMAND_SEND_TO_CLIPBOARD, true);
        contentView.setOnClickPendingIntent(R.id.send, PendingIntent.getService(this, REQUEST_CODE_CLIPBOARD, send, PendingIntent.FLAG_UPDATE_CURRENT));

        // A null or empty content leaves whatever text the layout defines for R.id.content.
        if (!TextUtils.isEmpty(content)) {
            contentView.setTextViewText(R.id.content, content);
        }
        builder.setContent(contentView);
        builder.setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("notification_channel_foreground");
        }
        // The id is fixed at 2, so every status change replaces the notification rather than
        // adding another.
        startForeground(2, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log4j.debug("Service onDestroy start");
        if (mHeartbeatPendingIntent != null) {
            mAlarmManager.cancel(mHeartbeatPendingIntent);
        }
        mClipboardManager.removePrimaryClipChangedListener(mOnPrimaryClipChangedListener);

        mSocketManager.stop();
        AsyncWorkRunner.getInstance().stop();
        PhoneManager.getInstance().stop();
        mMessageManager.stop();
        mSettingManager.stop();
        Log4j.debug("Service onDestroy end");
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder instance is returned to every client.
        Log4j.debug("onBind:" + (mBinder != null));
        return mBinder;
    }

    /**
     * Picks the interval from the current network at scheduling time; on cellular the alarm fires
     * 210000 ms from now, otherwise 540000 ms. FLAG_UPDATE_CURRENT returns the same PendingIntent
     * each time, so the cancel removes any earlier heartbeat alarm before the new exact RTC_WAKEUP
     * alarm is set, and that alarm can wake the device.
     */
    private void setHeartbeatAlarm() {
        int interval = NetStateUtil.getInstance().isCellular() ? HEARTBEAT_INTERVAL_CELLULAR : HEARTBEAT_INTERVAL_WIFI;
        Intent intent = new Intent(this, RemoteCoreService.class);
        intent.putExtra(COMMAND_SEND_HEARTBEAT, true);
        mHeartbeatPendingIntent = PendingIntent.getService(this, REQUEST_CODE_HEARTBEAT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager.cancel(mHeartbeatPendingIntent);
        mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, mHeartbeatPendingIntent);
        Log4j.debug("Set heart beat alarm after " + interval);
    }

    /**
     * Refreshes the notification on local socket changes, but only while the socket manager runs
     * and a computer is paired.
     */
    private SocketStatusListener.Stub mLocalSocketStatusListener = new SocketStatusListener.Stub() {
        @Override
        public void onStatusChanged(SocketStatus socketStatus, SocketError socketError) throws RemoteException {
            if (mSocketManager.isRunning() && mPairManager.isPaired()) {
                checkConnectionForService();
            }
        }
    };

    /**
     * Besides refreshing the notification, this starts the heartbeat chain on Connected and
     * cancels any pending heartbeat on every other status.
     */
    private SocketStatusListener.Stub mRemoteSocketStatusListener = new SocketStatusListener.Stub() {
        @Override
        public void onStatusChanged(SocketStatus socketStatus, SocketError socketError) throws RemoteException {
            if (mSocketManager.isRunning() && mPairManager.isPaired()) {
                checkConnectionForService();
            }
            if (SocketStatus.Connected == socketStatus) {
                setHeartbeatAlarm();
            } else if (mHeartbeatPendingIntent != null) {
                mAlarmManager.cancel(mHeartbeatPendingIntent);

            }
        }
    };

    /**
     * A null ClientInfo is ignored, and so is any change while the socket manager is stopped; the
     * notification then keeps its previous text.
     */
    private DeviceChangeListener.Stub mDeviceChangeListener = new DeviceChangeListener.Stub() {
        @Override
        public void onDeviceChanged(ClientInfo clientInfo) throws RemoteException {
            if (clientInfo != null && mSocketManager.isRunning()) {
                checkConnectionForService();
            }
        }
    };

    /**
     * A local connection takes priority over a remote one, and a remote connection counts only if
     * the client reports itself online. For example, a disconnected local socket, a connected
     * remote socket and an offline client give the disconnected text.
     */
    private void checkConnectionForService() {
        if (mSocketManager.getStatus(true) == SocketStatus.Connected) {
            startForegroundService(getString(R.string.connected_to_whose_computer_local, mPairManager.getClientName()));
        } else if (mSocketManager.getStatus(false) == SocketStatus.Connected && mPairManager.getClientInfo().isOnline()) {
            startForegroundService(getString(R.string.connected_to_whose_computer_remote, mPairManager.getClientName()));
        } else {
            startForegroundService(getString(R.string.disconnected_with_whose_computer, mPairManager.getClientName()));
        }
    }

    /**
     * Calls from other processes arrive on binder threads, so each delegated manager method runs
     * off the main thread. Apart from startBusiness, the methods forward their arguments unchanged
     * and return the manager's result.
     */
    private RemoteCoreServiceInterface.Stub mBinder = new RemoteCoreServiceInterface.Stub() {
        @Override
        public void startBusiness() throws RemoteException {
            Log4j.debug("prepare business");
            mSettingManager.start(RemoteCoreService.this, mAccountManager.getAccountId());
            mMessageManager.start(RemoteCoreService.this, mAccountManager.getAccountId());
            SocketCipher.getInstance().setAccountKey(mSettingManager.getAccountKey());
            mSocketManager.setLocalIpsAndPort(mPairManager.getClientIps(), mPairManager.getClientPort(), false);
            mSocketManager.start();
            PhoneManager.getInstance().start();
        }

        @Override
        public SocketStatus getStatus(boolean local) throws RemoteException {
            return mSocketManager.getStatus(local);
        }

        @Override
        public SocketError getError(boolean local) throws RemoteException {
            return mSocketManager.getError(local);
        }

        // Lets clients observe the local (true) or remote (false) socket through the same manager
        // the service itself listens to.
        @Override
        public void registerStatusListener(SocketStatusListener listener, boolean local, boolean now) throws RemoteException {
            mSocketManager.registerStatusListener(listener, local, now);
        }

        @Override
        public void unregisterStatusListener(SocketStatusListener listener, boolean local) throws RemoteException {
            mSocketManager.unregisterStatusListener(listener, local);
        }

        @Override
        public void notifySocket() throws RemoteException {
            mSocketManager.notifySocket();
        }

        // Unlike startBusiness, the caller chooses here whether the new addresses force a
        // reconnect.
        @Override
        public void setLocalIpsAndPort(String ips, int port, boolean reconnect) throws RemoteException {
            mSocketManager.setLocalIpsAndPort(ips, port, reconnect);
        }

        @Override
        public void registerMessageListener(MessageListener listener) throws RemoteException {
            mMessageManager.registerMessageListener(listener);
        }

        @Override
        public void unregisterMessageListener(MessageListener listener) throws RemoteException {
            mMessageManager.unregisterMessageListener(listener);
        }

        @Override
        public void registerMessageFileTransferListener(MessageFileTransferListener listener) throws RemoteException {
            mMessageManager.registerMessageFileTransferListener(listener);
        }

        @Override
        public void unregisterMessageFileTransferListener(MessageFileTransferListener listener) throws RemoteException {
            mMessageManager.unregisterMessageFileTransferListener(listener);
        }

        @Override
        public MessageError sendTextMessage(String text) throws RemoteException {
            return mMessageManager.sendTextMessage(text);
        }

        @Override
        public MessageError sendFileMessage(String accountId, String filePath) throws RemoteException {
            return mMessageManager.sendFileMessage(accountId, filePath);
        }

        @Override
        public MessageError sendPictureMessage(String accountId, String filePath) throws RemoteException {
            return mMessageManager.sendPictureMessage(accountId, filePath);
        }

        @Override
        public MessageError resendMessage(Message message) throws RemoteException {
            return mMessageManager.resendMessage(message);
        }

        @Override
        public void deleteMessage(List<Message> messages) throws RemoteException {
            mMessageManager.deleteMessage(messages);
        }

        // The listener passed in goes only to the message manager's download call, separate from
        // any registered file transfer listener.
        @Override
        public void downloadMessage(Message message, MessageFileTransferListener MessageFileTransferListener) throws RemoteException {
            mMessageManager.downloadMessage(message, MessageFileTransferListener);
        }

        @Override
        public void cancelTransferMessage(Message message) throws RemoteException {
            mMessageManager.cancelTransferMessage(message);
        }

        @Override
        public void queryMessage(Message message, int count, MessageQueryListener messageQueryListener) throws RemoteException {
            mMessageManager.queryMessage(message, count, messageQueryListener);
        }

        @Override
        public void setChatVisibility(String accountId, boolean visible) throws RemoteException {
            mMessageManager.setChatVisibility(accountId, visible);
        }

        @Override
        public AccountInfo getAccountInfo() throws RemoteException {
            return mAccountManager.getAccountInfo();
        }

        @Override
        public void setAccountInfo(AccountInfo accountInfo) throws RemoteException {
            mAccountManager.setAccountInfo(accountInfo);
        }

        @Override
        public void clearAccount() throws RemoteException {
            mAccountManager.clear();
        }

        @Override
        public void registerAccountChangeListener(AccountChangeListener accountChangeListener, boolean now) throws RemoteException {
            mAccountManager.registerAccountChangeListener(accountChangeListener, now);
        }

        @Override
        public void unregisterAccountChangeListener(AccountChangeListener accountChangeListener) throws RemoteException {
            mAccountManager.unregisterAccountChangeListener(accountChangeListener);
        }

        @Override
        public ClientInfo getClientInfo() throws RemoteException {
            return mPairManager.getClientInfo();
        }

        @Override
        public void setClientInfo(ClientInfo clientInfo) throws RemoteException {
            mPairManager.setClientInfo(clientInfo);
        }

        @Override
        public void registerDeviceChangeListener(DeviceChangeListener deviceChangeListener, boolean now) throws RemoteException {
            mPairManager.registerDeviceChangeListener(deviceChangeListener, now);
        }

        @Override
        public void unregisterDeviceChangeListener(DeviceChangeListener deviceChangeListener) throws RemoteException {
            mPairManager.unregisterDeviceChangeListener(deviceChangeListener);
        }

        @Override
        public void loginByQRCode(String uniqueId, long timestamp, CommonResultListener commonResultListener) throws RemoteException {
            mPairManager.loginByQRCode(uniqueId, timestamp, commonResultListener);
        }

        @Override
        public void clearClient() throws RemoteException {
            mPairManager.clear();
        }

        @Override
        public boolean isEnableAutoDownload() throws RemoteException {
            return mSettingManager.isEnableAutoDownload();
        }

        @Override
        public void setEnableAutoDownload(boolean enable) throws RemoteException {
            mSettingManager.setEnableAutoDownload(enable);
        }

        @Override
        public String getDownloadPath() throws RemoteException {
            return mSettingManager.getDownloadPath();
        }

        @Override
        public void setDownloadPath(String downloadPath) throws RemoteException {
            mSettingManager.setDownloadPath(downloadPath);
        }

        @Override
        public boolean isEnableSyncClipboard() throws RemoteException {
            return mSettingManager.isEnableSyncClipboard();
        }

        @Override
        public void setEnableSyncClipboard(boolean enableSyncClipboard) throws RemoteException {
            mSettingManager.setEnableSyncClipboard(enableSyncClipboard);
        }

        @Override
        public boolean isEnableNotificationMirror() throws RemoteException {
            return mSettingManager.isEnableNotificationMirror();
        }

        @Override
        public void setEnableNotificationMirror(boolean enableNotificationMirror) throws RemoteException {
            mSettingManager.setEnableNotificationMirror(enableNotificationMirror);
        }

        @Override
        public boolean isNotificationOnlyWifi() throws RemoteException {
            return mSettingManager.isNotificationOnlyWifi();
        }

        @Override
        public void setNotificationOnlyWifi(boolean notificationOnlyWifi) throws RemoteException {
            mSettingManager.setNotificationOnlyWifi(notificationOnlyWifi);
        }

        @Override
        public boolean isEnableSMSNotification() throws RemoteException {
            return mSettingManager.isEnableSMSNotification();
        }

        @Override
        public void setEnableSMSNotification(boolean enableSMSNotification) throws RemoteException {
            mSettingManager.setEnableSMSNotification(enableSMSNotification);
        }

        @Override
        public boolean isEnablePhoneCallNotification() throws RemoteException {
            return mSettingManager.isEnablePhoneCallNotification();
        }

        @Override
        public void setEnablePhoneCallNotification(boolean enablePhoneCallNotification) throws RemoteException {
            mSettingManager.setEnablePhoneCallNotification(enablePhoneCallNotification);
        }

        @Override
        public List<NotificationAppFilter> getNotificationAppFilters() throws RemoteException {
            return mSettingManager.getNotificationAppFilters();
        }

        @Override
        public void filterAppNotification(String pkgName, boolean enable) throws RemoteException {
            mSettingManager.filterAppNotification(pkgName, enable);
        }

        @Override
        public byte[] getAccountKey() throws RemoteException {
            return mSettingManager.getAccountKey();
        }

        // Stores the key in settings only. SocketCipher receives the key only in startBusiness, so
        // a key set here reaches the cipher on the next startBusiness.
        @Override
        public void setAccountKey(byte[] accountKey) throws RemoteException {
            mSettingManager.setAccountKey(accountKey);
        }

        @Override
        public NewVersionInfo getNewVersionInfo() throws RemoteException {
            return mSettingManager.getNewVersionInfo();
        }

        @Override
        public void setNewVersionInfo(NewVersionInfo newVersionInfo) throws RemoteException {
            mSettingManager.setNewVersionInfo(newVersionInfo);
        }

        @Override
        public void setDisplayMetrics(int width, int height, int dpi) throws RemoteException {
            mScreenMirrorManager.setDisplayMetrics(width, height, dpi);
        }

        // Forwards the result of the screen capture permission request to the mirror manager.
        @Override
        public void onPermissionResult(int resultCode, Intent resultData) throws RemoteException {
            mScreenMirrorManager.onPermissionResult(resultCode, resultData);
        }

        @Override
        public void setMms() {
            MmsObserverManager.getInstance().setCurrentMmsCount();
        }
    };
}
