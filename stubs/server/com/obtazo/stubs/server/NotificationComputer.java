/*
 * Stand-in for the computer app's notification window: shows (keeps) each
 * phone notification that the app mirrors to the stand-in Computer, and lets its user reply to one
 * (ClientNotificationReply) or dismiss one (ClientNotificationDismiss), which the app then does on
 * the phone. Tests install it on host.computer().
 */
package com.obtazo.stubs.server;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.notification.entity.NotificationProto.NotificationEntity;
import com.obtazo.swiftlink.notification.entity.NotificationProto.ReplyEntity;
import com.obtazo.swiftlink.socket.PackageProto.ClientEntityType;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NotificationComputer {
    private final Computer mComputer;
    private final List<NotificationEntity> mShown = new CopyOnWriteArrayList<>();

    private NotificationComputer(Computer computer) {
        mComputer = computer;
    }

    /** Shows the notifications the app sends to this computer from now on. */
    public static NotificationComputer install(Computer computer) {
        NotificationComputer window = new NotificationComputer(computer);
        computer.on(ServerEntityType.Notification, pkg -> {
            try {
                window.mShown.add(NotificationEntity.parseFrom(pkg.getContent()));
                return null;
            } catch (InvalidProtocolBufferException e) {
                return FeedbackEntity.newBuilder().setError(FeedbackError.ParseProtoFailed).build();
            }
        });
        return window;
    }

    /** The notifications shown, oldest first. */
    public List<NotificationEntity> shown() {
        return mShown;
    }

    /** Replies to the notification; returns the package's id (see Computer.feedback). */
    public ByteString reply(NotificationEntity notification, String message) {
        return mComputer.push(ClientEntityType.ClientNotificationReply, toReply(notification).setMessage(message).build().toByteString());
    }

    /** Dismisses the notification here and asks the app to dismiss it on the phone. */
    public ByteString dismiss(NotificationEntity notification) {
        mShown.remove(notification);
        return mComputer.push(ClientEntityType.ClientNotificationDismiss, toReply(notification).build().toByteString());
    }

    private static ReplyEntity.Builder toReply(NotificationEntity notification) {
        return ReplyEntity.newBuilder().setKey(notification.getKey()).setPackage(notification.getPackage())
                .setTitle(notification.getTitle());
    }
}
