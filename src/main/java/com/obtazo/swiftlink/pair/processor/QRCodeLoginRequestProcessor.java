package com.obtazo.swiftlink.pair.processor;

import android.os.RemoteException;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.httpclient.NetRequestError;
import com.obtazo.swiftlink.httpclient.NetRequestResult;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.pair.entity.ClientInfo;
import com.obtazo.swiftlink.server.APShareWebServer;
import com.obtazo.swiftlink.service.CommonResultListener;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;
import com.obtazo.swiftlink.util.CommonUtil;
import com.obtazo.swiftlink.util.JsonConvert;

import org.apache.log4j.Logger;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Signs the computer shown in a scanned QR code in with this account. Targets the QR's unique id;
 * the content is the QR's timestamp (8 bytes, big-endian). Once the computer accepts, its
 * ClientInfo is read from the account's paired devices (web API) and becomes the paired client,
 * and the local socket goes to its address. The result code goes to the listener: 0 on success,
 * else the feedback's code (101: the QR code expired; 201 if it has none, or the web API failed),
 * 200 when nothing was answered.
 */
public class QRCodeLoginRequestProcessor extends RequestProcessor {
    private static final int ERROR_NO_ANSWER = 200;
    private static final int ERROR_REFUSED = 201;
    private Logger mLogger = Logger.getLogger(QRCodeLoginRequestProcessor.class);
    private final String mUniqueId;
    private final long mTimestamp;
    private final CommonResultListener mListener;

    public QRCodeLoginRequestProcessor(String uniqueId, long timestamp, CommonResultListener listener) {
        super(ServerEntityType.QRCodeLogin, true);
        mUniqueId = uniqueId;
        mTimestamp = timestamp;
        mListener = listener;
    }

    @Override
    protected ByteString getContent() {
        return ByteString.copyFrom(ByteBuffer.allocate(8).putLong(mTimestamp).array());
    }

    @Override
    protected ByteString getTarget() {
        try {
            return ByteString.copyFrom(CommonUtil.getUUIDBytes(UUID.fromString(mUniqueId)));
        } catch (RuntimeException e) {
            mLogger.warn("invalid unique id: " + mUniqueId);
            return null;
        }
    }

    @Override
    public void onResponse(FeedbackEntity feedback) {
        if (feedback.getError() != FeedbackError.Ok) {
            notifyResult(feedback.getCode() != 0 ? feedback.getCode() : ERROR_REFUSED);
            return;
        }
        ClientInfo computer = findComputer();
        if (computer == null) {
            notifyResult(ERROR_REFUSED);
            return;
        }
        PairManager.getInstance().setClientInfo(computer);
        SocketManager.getInstance().setLocalIpsAndPort(computer.getIps(), computer.getPort(), true);
        notifyResult(0);
    }

    private ClientInfo findComputer() {
        NetRequestResult result = APShareWebServer.getPairedDevices();
        if (result.mNetErrorCode == NetRequestError.Ok && result.mServerResponse != null && result.mServerResponse.mCode == 0) {
            try {
                for (ClientInfo clientInfo : JsonConvert.fromJsonArray(result.mServerResponse.mJsonResult, ClientInfo.class)) {
                    if (mUniqueId.equals(clientInfo.getUniqueId())) {
                        return clientInfo;
                    }
                }
            } catch (RuntimeException e) {
                mLogger.warn("paired devices unreadable: " + e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void onFailed() {
        notifyResult(ERROR_NO_ANSWER);
    }

    private void notifyResult(int code) {
        if (mListener != null) {
            try {
                mListener.onResult(code);
            } catch (RemoteException e) {
                mLogger.warn("result listener gone: " + e.getMessage());
            }
        }
    }
}
