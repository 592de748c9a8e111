/*
 * The stand-in computer's MMS side: as the desktop app shows each MMS the phone received,
 * it keeps each MmsEntity that the app sends (ServerEntityType.Mms) and answers Ok, or
 * ParseProtoFailed for content that is no MmsEntity.
 */
package com.obtazo.stubs.server;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.notification.entity.NotificationProto.MmsEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.PackageProto.ToServerPackageEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MmsComputer {
    private final List<MmsEntity> mReceived = new CopyOnWriteArrayList<>();

    /** Makes the computer keep the MMS it receives; tests call it after Host.computer(). */
    public static MmsComputer install(Computer computer) {
        final MmsComputer mms = new MmsComputer();
        computer.on(ServerEntityType.Mms, new Computer.Handler() {
            @Override
            public FeedbackEntity handle(ToServerPackageEntity pkg) {
                try {
                    mms.mReceived.add(MmsEntity.parseFrom(pkg.getContent()));
                    return null;
                } catch (InvalidProtocolBufferException e) {
                    return FeedbackEntity.newBuilder().setError(FeedbackError.ParseProtoFailed).build();
                }
            }
        });
        return mms;
    }

    /** The MMS received so far, in order. */
    public List<MmsEntity> received() {
        return mReceived;
    }
}
