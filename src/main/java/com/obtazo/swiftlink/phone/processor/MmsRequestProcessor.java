/*
 * Wraps one received MMS as a socket request of type Mms, handed to SocketManager; the protobuf
 * payload is built from the message only when getContent is called, not when the processor is
 * created.
 */
package com.obtazo.swiftlink.phone.processor;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.sms.entity.SimpleMmsMessage;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;

/**
 * Sends one received MMS to the paired computer as an MmsEntity.
 */
public class MmsRequestProcessor extends RequestProcessor {
    private final SimpleMmsMessage mMessage;

    public MmsRequestProcessor(SimpleMmsMessage message) {
        super(ServerEntityType.Mms, true);
        mMessage = message;
    }

    @Override
    protected ByteString getContent() {
        // Builds a new MmsEntity from the message's builder on every call.
        return mMessage.toEntity().toByteString();
    }
}
