/*
 * Shows the single paired computer as one list row: its name, whether it is reached through the
 * local socket or is online through the remote socket, and its latest message. A message listener
 * and two socket status listeners are registered once the activity exists and removed in
 * onDestroy. Their callbacks are posted to the UI thread with runOnUiThread before they touch the
 * adapter or the warning bar. Tapping the scanner area opens the QR scanner, and its JSON result
 * drives a QR login. Tapping the warning bar asks the socket manager to reconnect, and tapping the
 * row opens the message screen, after which the latest message is queried again.
 */
package com.obtazo.swiftlink.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.adapter.PairedPCAdapter;
import com.obtazo.swiftlink.ga.GAManager;
import com.obtazo.swiftlink.ga.UMengManager;
import com.obtazo.swiftlink.message.MessageListener;
import com.obtazo.swiftlink.message.MessageManager;
import com.obtazo.swiftlink.message.MessageQueryListener;
import com.obtazo.swiftlink.message.activity.MessageActivity;
import com.obtazo.swiftlink.message.entity.Message;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.pair.activity.ScanActivity;
import com.obtazo.swiftlink.pair.entity.ClientInfo;
import com.obtazo.swiftlink.pair.entity.PairedPCInfo;
import com.obtazo.swiftlink.service.CommonResultListener;
import com.obtazo.swiftlink.socket.SocketError;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.SocketStatus;
import com.obtazo.swiftlink.socket.SocketStatusListener;
import com.obtazo.swiftlink.ui.ActivityBase;
import com.obtazo.swiftlink.ui.GuideView;
import com.obtazo.swiftlink.ui.NetworkGuideMaskDialog;
import com.obtazo.swiftlink.util.DialogUtil;
import com.obtazo.swiftlink.util.PermissionUtil;
import com.obtazo.swiftlink.util.ToastUtil;

import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the scanner and warning views, and as the adapter's row-click
 * and status-view listener, so every user action on this screen ends up in one of its methods.
 */
public class PCFragment extends Fragment implements View.OnClickListener, PairedPCAdapter.OnItemClickListener, PairedPCAdapter.OnStatusViewListener {
    private Logger Log4j = Logger.getLogger(PCFragment.class);
    /**
     * Request codes tell the two activities started for a result apart in onActivityResult. The
     * scan code is also used when the scanner is launched from onRequestPermissionsResult.
     */
    private static final int REQUEST_SCAN_QRCODE = 0;
    private static final int REQUEST_SEND_MESSAGE = 1;
    /**
     * Time in milliseconds of the last accepted scanner tap, used to drop taps less than one
     * second after it. The initial 0 lets the first tap through.
     */
    private long mEventRaiseTime = 0;
    private LinearLayout mLayoutScanner;
    private ListView mlstPairedPC;
    private View mLayoutWarning;
    private TextView mTxtWarning;
    private PairedPCAdapter mAdapter;
    /**
     * Both warning texts are built in onStart and shown by the remote socket listener when the
     * connection drops. They stay null until onStart has run while attached.
     */
    private String mDisconnectHint = null;
    private String mNoNetworkHint = null;
    /**
     * The last non-null client passed to updatePCStatus(ClientInfo). Its name fills the row, and
     * it is handed to the message screen, which does not open while this is null.
     */
    private ClientInfo mClientInfo = null;
    private NetworkGuideMaskDialog mNetworkGuideMaskDialog = null;

    /**
     * One callback instance serves every latest-message query, so each answer updates the same
     * adapter row.
     */
    private MessageQueryCallback mQueryCallback = new MessageQueryCallback();
    private NewMessageCallback mMessageListener = new NewMessageCallback();

    public PCFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment PCFragment.
     */
    public static PCFragment newInstance() {
        PCFragment fragment = new PCFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pc, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLayoutScanner = view.findViewById(R.id.layoutScanner);
        mlstPairedPC = view.findViewById(R.id.lstPairedPC);
        mLayoutWarning = view.findViewById(R.id.layoutWarning);
        mTxtWarning = view.findViewById(R.id.txtWarning);

        // Both views route through onClick, which picks the action by view id.
        mLayoutScanner.setOnClickListener(this);
        mLayoutWarning.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter needs the activity as its context, so it is built here. Until then both
        // updatePCStatus variants return early.
        mAdapter = new PairedPCAdapter(getActivity());
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnStatusViewListener(this);

        mlstPairedPC.setAdapter(mAdapter);
        // Fills the row only if a client arrived before the adapter existed; otherwise it returns
        // at once.
        updatePCStatus();

        // Registration happens here and removal in onDestroy, so callbacks can arrive while the
        // fragment is stopped. Each callback checks isAdded before posting work.
        registerStatusListener();
    }

    @Override
    public void onStart() {
        super.onStart();

        // getString needs an attached fragment. Both hints pass ServerClosed to getErrorString but
        // wrap different messages.
        if (isAdded()) {
            mDisconnectHint = ActivityBase.getErrorString(SocketError.ServerClosed, getString(R.string.error_server_connection_unavailable));
            mNoNetworkHint = ActivityBase.getErrorString(SocketError.ServerClosed, getString(R.string.error_network_unavailable));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds row 0 from the stored client. A connected local socket wins and marks the row
     * local. Otherwise a connected remote socket plus a client reporting online marks it online,
     * and anything else leaves both flags false. Example: with both sockets connected the row
     * becomes local=true, online=false. The method then asks for the latest message, which arrives
     * in mQueryCallback.
     */
    public void updatePCStatus() {
        if (mClientInfo == null || mAdapter == null) {
            return;
        }

        PairedPCInfo pcInfo = (PairedPCInfo) mAdapter.getItem(0);
        // The adapter may still be empty on the first fill, so a new row object is created.
        if (pcInfo == null) pcInfo = new PairedPCInfo();
        pcInfo.setClientName(mClientInfo.getClientName());
        // Both flags are reset first, so a row that was local or online before drops back when
        // neither branch below matches.
        pcInfo.setOnline(false);
        pcInfo.setLocal(false);
        if (SocketManager.getInstance().getStatus(true) == SocketStatus.Connected) {
            pcInfo.setLocal(true);
        } else if (SocketManager.getInstance().getStatus(false) == SocketStatus.Connected) {
            if (mClientInfo.isOnline()) {
                pcInfo.setOnline(true);
            }
        }
        mAdapter.setData(pcInfo, false);

        // The first entry of the returned list, or null, becomes the row's message in
        // MessageQueryCallback.
        MessageManager.getInstance().queryMessage(null, 1, mQueryCallback);
    }

    /**
     * Works like updatePCStatus() but is driven by the given client, which is also stored for
     * later refreshes and for the message screen. A null client keeps the stored one and changes
     * nothing. The client is stored before the adapter check, so a client delivered before
     * onActivityCreated is applied by the call made there.
     */
    public void updatePCStatus(ClientInfo clientInfo) {
        if (clientInfo != null) {
            mClientInfo = clientInfo;
        }
        if (clientInfo == null || mAdapter == null) {
            return;
        }

        PairedPCInfo pcInfo = (PairedPCInfo) mAdapter.getItem(0);
        if (pcInfo == null) pcInfo = new PairedPCInfo();
        pcInfo.setClientName(clientInfo.getClientName());
        pcInfo.setOnline(false);
        pcInfo.setLocal(false);
        if (SocketManager.getInstance().getStatus(true) == SocketStatus.Connected) {
            pcInfo.setLocal(true);
        } else if (SocketManager.getInstance().getStatus(false) == SocketStatus.Connected) {
            if (clientInfo.isOnline()) {
                pcInfo.setOnline(true);
            }
        }
        mAdapter.setData(pcInfo, false);

        MessageManager.getInstance().queryMessage(null, 1, mQueryCallback);
    }

    public void registerStatusListener() {
        MessageManager.getInstance().registerMessageListener(mMessageListener);
        // The boolean chooses the local (true) or remote (false) socket, the same pairing that
        // getStatus uses in this class.
        SocketManager.getInstance().registerStatusListener(mLocalSocketStatusListener, true, false);
        SocketManager.getInstance().registerStatusListener(mRemoteSocketStatusListener, false, false);
    }

    public void unregisterStatusListener() {
        MessageManager.getInstance().unregisterMessageListener(mMessageListener);
        SocketManager.getInstance().unregisterStatusListener(mLocalSocketStatusListener, true);
        SocketManager.getInstance().unregisterStatusListener(mRemoteSocketStatusListener, false);
    }

    /**
     * Shows or hides the warning bar. A null or empty message keeps the previous text, which lets
     * the remote listener hide the bar without clearing it.
     */
    public void showAnchorToast(boolean isShow, String msg) {
        mLayoutWarning.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(msg)) {
            mTxtWarning.setText(msg);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes registerStatusListener from onActivityCreated, with the same local and remote
        // flags.
        unregisterStatusListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layoutScanner:
                toQRCodeScanActivity();
                break;
            case R.id.layoutWarning:
                retryConnection();
                break;
        }
    }

    /***
     * 尝试重新连接
     */
    private void retryConnection() {
        // Reconnection itself is left to the socket manager. The warning bar hides again only when
        // the remote listener later reports a status other than Disconnected.
        SocketManager.getInstance().notifySocket();
    }

    private void toQRCodeScanActivity() {
        // Example: taps at 5000 ms and 5600 ms open the scanner once, since 600 is less than 1000;
        // a tap at 6100 ms then passes. The time is recorded before the permission check, so a
        // failed check still starts the one-second window.
        if (System.currentTimeMillis() - mEventRaiseTime < 1000) {
            // 防止连续触发事件
            return;
        }
        mEventRaiseTime = System.currentTimeMillis();

        // The scanner starts here only when the check returns true. Otherwise it starts from
        // onRequestPermissionsResult once a camera grant arrives.
        if (PermissionUtil.checkCameraPermission(this)) {
            Intent intent = new Intent(getActivity(), ScanActivity.class);
            startActivityForResult(intent, REQUEST_SCAN_QRCODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Walks every requested permission without checking requestCode. A denied camera
        // permission shows a dialog. A granted one starts the scanner with the scan request code,
        // so its result still reaches onActivityResult.
        for (int index = 0; index < grantResults.length; ++index) {
            if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                if (permissions[index].equals(Manifest.permission.CAMERA)) {
                    DialogUtil.showDialogWithOK(getActivity(), R.string.error_no_camera_permission, R.string.btn_confirm, null);
                }
            } else {
                if (permissions[index].equals(Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(getActivity(), ScanActivity.class);
                    startActivityForResult(intent, REQUEST_SCAN_QRCODE);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SCAN_QRCODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The scanner returns the QR text under the key "result". It must be JSON with a
                // string unique_id and a numeric timestamp; otherwise a JSONException leads to the
                // rescan toast.
                String loginInfo = data.getExtras().getString("result");
                Log4j.debug(loginInfo);
                if (TextUtils.isEmpty(loginInfo)) {
                    ToastUtil.getInstance().showShortToast(R.string.toast_scan_qr_code_again);
                    return;
                }

                try {
                    JSONObject object = new JSONObject(loginInfo);
                    String uniqueId = object.getString("unique_id");
                    long timestamp = object.getLong("timestamp");

                    // The result arrives through a binder stub, so the toast and analytics work is
                    // posted to the UI thread. It is skipped entirely when the fragment is no
                    // longer added.
                    PairManager.getInstance().loginByQRCode(uniqueId, timestamp, new CommonResultListener.Stub() {
                        @Override
                        public void onResult(final int errorCode) throws RemoteException {
                            if (isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Each known code picks a toast and an analytics label.
                                        // Any other code shows no toast and is reported with the
                                        // default label "OK".
                                        String label = "OK";
                                        switch (errorCode) {
                                            case 0:
                                                //登录成功
                                                ToastUtil.getInstance().showShortToast(R.string.login_qr_code_successful);
                                                label = "OK";
                                                break;
                                            case 200:
                                                ToastUtil.getInstance().showShortToast(R.string.error_network_unavailable);
                                                label = "No_Network_Error";
                                                break;
                                            case 201:
                                                ToastUtil.getInstance().showShortToast(R.string.error_access_service_error);
                                                label = "Access_Service_Error";
                                                break;
                                            case 101:
                                                ToastUtil.getInstance().showShortToast(R.string.qr_code_expired);
                                                label = "QRCode_Expired_Error";
                                                break;
                                        }
                                        UMengManager.sendQRCodeEventData(label);
                                        GAManager.getInstance().sendQRCodeEventData(label);
                                    }
                                });
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.getInstance().showShortToast(R.string.toast_scan_qr_code_again);
                }
            }
        } else if (requestCode == REQUEST_SEND_MESSAGE) {
            // Coming back from the message screen, with any result code, refreshes the row's
            // latest message.
            MessageManager.getInstance().queryMessage(null, 1, mQueryCallback);
        }
    }

    /**
     * Sent and received messages both replace the row's latest message. Status changes are
     * ignored.
     */
    private class NewMessageCallback extends MessageListener.Stub {
        @Override
        public void onMessageSend(Message message) throws RemoteException {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null && mAdapter != null) {
                            mAdapter.setLatestMessage(message, true);
                        }
                    }
                });
            }
        }

        @Override
        public void onMessageReceived(Message message) throws RemoteException {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (message != null && mAdapter != null) {
                            mAdapter.setLatestMessage(message, true);
                        }
                    }
                });
            }
        }

        @Override
        public void onMessageStatusChanged(Message message) throws RemoteException {

        }
    }

    /**
     * Receives the latest-message query. A null or empty list clears the row's message, because
     * null is passed to the adapter.
     */
    private class MessageQueryCallback extends MessageQueryListener.Stub {
        @Override
        public void onResult(final List<Message> messages) throws RemoteException {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Message message = messages != null && messages.size() > 0 ? messages.get(0) : null;
                        if (mAdapter != null) {
                            mAdapter.setLatestMessage(message, true);
                        }
                    }
                });
            }
        }
    }

    /**
     * 当连接状态发生变化时，更新连接状态。
     */
    private SocketStatusListener.Stub mRemoteSocketStatusListener = new SocketStatusListener.Stub() {
        @Override
        public void onStatusChanged(final SocketStatus status, final SocketError error) throws RemoteException {
            // The fragment can be detached between this check and the posted run, so isAdded is
            // checked again inside it.
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            // Any status other than Disconnected hides the warning. On a
                            // disconnect, ClientNetworkDown shows the no-network hint, and
                            // ServerNetworkDown or ServerClosed show the disconnect hint. Any
                            // other error leaves the bar as it was. The row flags are refreshed in
                            // every case.
                            if (status != SocketStatus.Disconnected) {
                                showAnchorToast(false, null);
                            } else {
                                if (error == SocketError.ClientNetworkDown) {
                                    showAnchorToast(true, mNoNetworkHint);
                                } else if (error == SocketError.ServerNetworkDown || error == SocketError.ServerClosed) {
                                    showAnchorToast(true, mDisconnectHint);
                                }
                            }
                            setNetworkStatus();
                        }
                    }
                });
            }
        }
    };

    /**
     * The local socket only refreshes the row flags; it never shows or hides the warning bar.
     */
    private SocketStatusListener.Stub mLocalSocketStatusListener = new SocketStatusListener.Stub() {
        @Override
        public void onStatusChanged(SocketStatus status, SocketError error) {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setNetworkStatus();
                    }
                });
            }
        }
    };

    @Override
    public void onItemClick(PairedPCInfo pcInfo) {
        // The clicked row is ignored. The stored client is passed under "key_client_info", and the
        // result code brings control back to onActivityResult.
        if (mClientInfo != null) {
            Intent intent = new Intent(getActivity(), MessageActivity.class);
            intent.putExtra("key_client_info", mClientInfo);
            startActivityForResult(intent, REQUEST_SEND_MESSAGE);
        } else {
            ToastUtil.getInstance().showShortToast(R.string.error_unknown);
        }
    }

    /**
     * Keeps the same priority as updatePCStatus: local socket connected first, then remote socket
     * connected with PairManager reporting online, otherwise neither. Here online comes from
     * PairManager rather than the stored client, and no message query follows.
     */
    private void setNetworkStatus() {
        if (SocketManager.getInstance().getStatus(true) == SocketStatus.Connected) {
            mAdapter.setIsLocal(null, true, true);
        } else if (SocketManager.getInstance().getStatus(false) == SocketStatus.Connected) {
            if (PairManager.getInstance().isOnline()) {
                mAdapter.setIsOnlineOrLocal(null, true, false, true);
            } else {
                mAdapter.setIsOnlineOrLocal(null, false, false, true);
            }
        } else {
            mAdapter.setIsOnlineOrLocal(null, false, false, true);
        }
    }

    @Override
    public void onStatusChanged(View view) {
        // Called by the adapter with the status view that the guide should point at.
        showGuideMask(view);
    }

    private void showGuideMask(View view) {
        // The flag is cleared before the guide is shown, so the guide appears at most once while
        // the application keeps the flag false.
        if (APShareApplication.getInstance().isShowNetworkStatusGuide()) {
            APShareApplication.getInstance().setShowNetworkStatusGuide(false);

            View guideView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_network_mask_guide, null);

            final GuideView guide = GuideView.Builder
                    .newInstance(getActivity())
                    .setTargetView(view)//设置目标
                    .setCustomGuideView(guideView)
                    .setDirction(GuideView.Direction.BOTTOM)
                    .setShape(GuideView.MyShape.CIRCULAR)   // 设置圆形显示区域，
                    .setRadius(100)
                    .setOnclickExit(false)

                    .build();
            guide.show();

            // The close button is looked up in the same inflated view that was handed to the
            // builder, so hiding works on the guide just shown.
            Button btnClose = guideView.findViewById(R.id.btnClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guide.hide();
                }
            });
        }
    }
}
