/*
 * Both package types carry the same ReplyEntity payload, and the package type alone picks dismiss
 * or reply. The package id is answered with Ok, or with ParseProtoFailed when the content is
 * malformed.
 */
package com.obtazo.swiftlink.notification.processor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.notification.NotificationManager;
import com.obtazo.swiftlink.notification.entity.NotificationProto.ReplyEntity;
import com.obtazo.swiftlink.socket.PackageProto.ClientEntityType;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ToClientPackageEntity;
import com.obtazo.swiftlink.socket.SocketType;
import com.obtazo.swiftlink.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;
import com.obtazo.swiftlink.socket.processor.FeedbackRequestProcessor;

/**
 * Hands the computer's reply to (ClientNotificationReply) or dismissal of
 * (ClientNotificationDismiss) a mirrored notification to NotificationManager.
 */
public class NotificationReceivedProcessor implements ReceivedProcessor {

    @Override
    public RequestProcessor onReceived(ToClientPackageEntity entity, SocketType socketType) {
        // Stays Ok unless parsing fails, because dismissNotification and replyNotification return
        // nothing that this processor could report.
        FeedbackError errorCode = FeedbackError.Ok;
        try {
            // Parsed once before branching, so a malformed payload fails both actions alike.
            ReplyEntity replyEntity = ReplyEntity.parseFrom(entity.getContent());
            // Only ClientNotificationDismiss dismisses; any other type routed here is treated as a
            // reply.
            if (entity.getType() == ClientEntityType.ClientNotificationDismiss) {
                NotificationManager.getInstance().dismissNotification(replyEntity);
            } else {
                NotificationManager.getInstance().replyNotification(replyEntity);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            errorCode = FeedbackError.ParseProtoFailed;
        }
        return new FeedbackRequestProcessor(false, entity.getId(), errorCode);
    }
}
