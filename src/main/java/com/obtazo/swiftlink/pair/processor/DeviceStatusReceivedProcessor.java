package com.obtazo.swiftlink.pair.processor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.pair.entity.ClientInfo;
import com.obtazo.swiftlink.socket.PackageProto.DeviceStatusEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ToClientPackageEntity;
import com.obtazo.swiftlink.socket.SocketType;
import com.obtazo.swiftlink.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;
import com.obtazo.swiftlink.socket.processor.FeedbackRequestProcessor;
import com.obtazo.swiftlink.util.JsonConvert;

/**
 * The relay tells that a computer of the account came online or went offline; for the paired
 * computer PairManager gets a copy of its ClientInfo with the new online flag, so every
 * DeviceChangeListener hears it.
 */
public class DeviceStatusReceivedProcessor implements ReceivedProcessor {

    @Override
    public RequestProcessor onReceived(ToClientPackageEntity entity, SocketType socketType) {
        FeedbackError error = FeedbackError.Ok;
        try {
            DeviceStatusEntity status = DeviceStatusEntity.parseFrom(entity.getContent());
            ClientInfo paired = PairManager.getInstance().getClientInfo();
            if (paired != null && status.getUniqueId().equals(paired.getUniqueId()) && paired.isOnline() != status.getOnline()) {
                ClientInfo changed = JsonConvert.fromJson(JsonConvert.toJson(paired), ClientInfo.class);
                changed.setOnline(status.getOnline());
                PairManager.getInstance().setClientInfo(changed);
            }
        } catch (InvalidProtocolBufferException e) {
            error = FeedbackError.ParseProtoFailed;
        }
        return new FeedbackRequestProcessor(false, entity.getId(), error);
    }
}
