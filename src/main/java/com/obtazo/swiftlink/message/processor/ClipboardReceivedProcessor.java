/*
 * Parses the package content as a ClipboardEntity and hands its text to MessageManager. It then
 * answers the package's own id with a feedback whose error tells the outcome.
 */
package com.obtazo.swiftlink.message.processor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.message.MessageManager;
import com.obtazo.swiftlink.message.entity.MessageProto.ClipboardEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ToClientPackageEntity;
import com.obtazo.swiftlink.socket.SocketType;
import com.obtazo.swiftlink.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;
import com.obtazo.swiftlink.socket.processor.FeedbackRequestProcessor;

/**
 * Puts the paired computer's clipboard text on the phone's clipboard; refused (InvalidOperation)
 * while clipboard sync is off.
 */
public class ClipboardReceivedProcessor implements ReceivedProcessor {

    @Override
    public RequestProcessor onReceived(ToClientPackageEntity entity, SocketType socketType) {
        FeedbackError errorCode;
        try {
            // receiveClipboard's boolean picks the answer: true gives Ok, false gives
            // InvalidOperation.
            errorCode = MessageManager.getInstance().receiveClipboard(ClipboardEntity.parseFrom(entity.getContent()).getContent())
                    ? FeedbackError.Ok : FeedbackError.InvalidOperation;
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            // Malformed content never reaches MessageManager and is answered with ParseProtoFailed
            // instead.
            errorCode = FeedbackError.ParseProtoFailed;
        }
        // Reusing the incoming package id lets the computer match this feedback to what it sent.
        return new FeedbackRequestProcessor(false, entity.getId(), errorCode);
    }
}
