/*
 * Wraps one NotificationInfo in a Notification request. The payload is built only when getContent
 * is called, by turning the info into its protobuf entity and then into bytes.
 */
package com.obtazo.swiftlink.notification.processor;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.notification.entity.NotificationInfo;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;

/**
 * Sends one phone notification to the paired computer as a NotificationEntity.
 */
public class NotificationRequestProcessor extends RequestProcessor {
    /**
     * Kept by reference until the content is built.
     */
    private final NotificationInfo mNotificationInfo;

    public NotificationRequestProcessor(NotificationInfo notificationInfo) {
        super(ServerEntityType.Notification, true);
        mNotificationInfo = notificationInfo;
    }

    @Override
    protected ByteString getContent() {
        return mNotificationInfo.toEntity().toByteString();
    }
}
